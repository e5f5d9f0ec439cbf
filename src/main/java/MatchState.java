/**
 * One moving figure of the match (puck, player, referee or flyer): its bounds, size, position,
 * previous position, velocity and animation state.
 */
public class MatchState
{
  protected int level = 1;

  public String name;
  public int width = 0;
  public int height = 0;
  public boolean active = false;
  public boolean finished = false;
  int walkStep = 0;

  protected int minX;
  protected int minY;
  protected int maxX;
  protected int maxY;

  public int startX;
  public int startY;
  public int x;
  public int y;
  public int prevX;
  public int prevY;
  public int dx;
  public int dy;

  public int wins = 0;
  public int losses = 0;

  public int bonusA = 1;
  public int walkFrame = 1;
  public int strikeStep = 1;
  public int stride = 0;
  public int bob = 0;
  public int speed = 1;
  public int limit = 1000;
  public boolean enabled = true;
  public boolean busy = false;
  public int pace = 1;
  public int penaltyCount = 0;

  public MatchState(String name,
                    int level,
                    int minX,
                    int minY,
                    int maxX,
                    int maxY,
                    int startX,
                    int startY,
                    int dx,
                    int dy,
                    int width,
                    int height)
  {
    super();
    this.maxX = maxX;
    this.maxY = maxY;
    this.minX = minX;
    this.minY = minY;

    this.startX = startX;
    this.startY = startY;
    // The position starts from the constructor values; the previous position stays 0 until the
    // first update.
    this.x = startX;
    this.y = startY;
    this.dx = dx;
    this.dy = dy;
    this.width = width;
    this.height = height;

    this.name = name;
    this.level = level;
  }

  /**
   * Stores a new position and velocity, keeping the previous position.
   */
  public void updateState(int x, int y, int dx, int dy)
  {
    this.prevX = this.x;
    this.prevY = this.y;
    this.x = x;
    this.y = y;
    this.dx = dx;
    this.dy = dy;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }
}
