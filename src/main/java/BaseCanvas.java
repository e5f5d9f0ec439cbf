/*
 * Gives full-screen canvases shared soft-key handling. handleKeyCode maps three key codes to hooks
 * that subclasses can override, and returns whether the key was consumed. By default both soft
 * keys return to the menu and fire does nothing.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas
{
  protected AppMidlet app;

  public BaseCanvas(AppMidlet app)
  {
    super();
    this.app = app;
  }

  protected boolean returnToMenu()
  {
    app.showMenu();
    return true;
  }

  protected boolean onLeftSoftKey()
  {
    return returnToMenu();
  }

  protected boolean onRightSoftKey()
  {
    return returnToMenu();
  }

  protected boolean onFireKey()
  {
    return false;
  }

  protected boolean handleKeyCode(int keyCode)
  {
    switch (keyCode)
    {
      // left soft key
      case -6:
        return onLeftSoftKey();

      // right soft key
      case -7:
        return onRightSoftKey();

      // middle soft key
      case -5:
        return onFireKey();
    }

    return false;
  }
}
