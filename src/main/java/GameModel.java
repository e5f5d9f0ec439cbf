/*
 * Base for persistable game state that notifies one listener. Subclasses call fireUpdate for
 * redraws and fireScore for a finished score; while no listener is set, both are dropped.
 * AppMidlet sets the game screen as listener after creating it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class GameModel
    implements Persistable
{
  public abstract void readFrom(DataInputStream in)
    throws IOException;

  public abstract void writeTo(DataOutputStream out)
    throws IOException;

  private GameListener listener;

  public void setListener(GameListener listener)
  {
    this.listener = listener;
  }

  protected void fireUpdate(Object object)
  {
    if (listener != null)
    {
      listener.onUpdate(object);
    }
  }

  protected void fireScore(long score, String name)
  {
    if (listener != null)
    {
      listener.onHighScore(score, name);
    }
  }
}
