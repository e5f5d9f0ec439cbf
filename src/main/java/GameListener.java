/**
 * Receives model notifications: a redraw request and a finished score with its name.
 */
public interface GameListener
{
  void onUpdate(Object object);
  void onHighScore(long score, String name);
}
