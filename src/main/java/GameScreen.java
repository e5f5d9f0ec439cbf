/*
 * Game canvas driven by its model: updates repaint it, a finished score goes to the midlet's high
 * scores, and key presses go through the shared soft-key handling.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends BaseCanvas
  implements GameListener
{
  public abstract void paint(Graphics g);

  public abstract void refresh();

  public GameScreen(AppMidlet app)
  {
    super(app);
  }

  public void onUpdate(Object object)
  {
    repaint();
  }

  public void onHighScore(long score, String name)
  {
    app.recordScore(score, name);
  }

  public void keyPressed(int keyCode)
  {
    if (handleKeyCode(keyCode))
    {
      return;
    }
  }
}
