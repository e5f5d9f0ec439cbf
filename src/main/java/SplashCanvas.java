/*
 * Splash screen whose run method waits up to 3 seconds, in 30 sleeps of 100 ms, or until a key is
 * pressed. It then drops the image and calls initGame on its own thread. skipped is volatile
 * because the key handler sets it on a different thread from the one polling it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends BaseCanvas
    implements Runnable
{
  private Image splashImage = null;
  private String label = "";
  private volatile boolean skipped = false;

  public SplashCanvas(AppMidlet app)
  {
    super(app);
    splashImage = app.loadImageByKey("splash.screen");
  }

  public void paint(Graphics g)
  {
    if  (splashImage != null)
      g.drawImage(splashImage,
                  getWidth() / 2,
                  getHeight() / 2,
                  Graphics.VCENTER | Graphics.HCENTER);
  }

  public void keyPressed(int keyCode)
  {
    skipped = true;
  }

  public void run()
  {
    for (int i = 0; i < 30 && !skipped; ++i)
    {
      try
      {
        Thread.sleep(100);
      } catch (InterruptedException ex)
      {
      }
    }

    splashImage = null;
    System.gc();

    app.initGame();
  }
}
