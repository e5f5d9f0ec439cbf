/**
 * Per-team match figures; previous and older values keep two steps of history for rating and
 * strength.
 */
public class MatchState
{
  protected int level = 1;

  public String teamName;
  public int score = 0;
  public int shots = 0;
  public boolean active = false;
  public boolean finished = false;
  int halfMark = 0;

  protected int attackA;
  protected int attackB;
  protected int defenseA;
  protected int defenseB;

  public int rating;
  public int strength;
  public int prevRating;
  public int prevStrength;
  public int olderRating;
  public int olderStrength;
  public int lastA;
  public int lastB;

  public int wins = 0;
  public int losses = 0;

  public int bonusA = 1;
  public int multA = 1;
  public int multB = 1;
  public int passes = 0;
  public int fouls = 0;
  public int speed = 1;
  public int limit = 1000;
  public boolean enabled = true;
  public boolean busy = false;
  public int pace = 1;
  public int penaltyCount = 0;

  public MatchState(String teamName,
                    int level,
                    int attackA,
                    int attackB,
                    int defenseA,
                    int defenseB,
                    int rating,
                    int strength,
                    int lastA,
                    int lastB,
                    int score,
                    int shots)
  {
    super();
    this.defenseA = defenseA;
    this.defenseB = defenseB;
    this.attackA = attackA;
    this.attackB = attackB;

    this.rating = rating;
    this.strength = strength;
    // Both history levels start from the constructor values only for prev; older stays 0 until the
    // first update.
    this.prevRating = rating;
    this.prevStrength = strength;
    this.lastA = lastA;
    this.lastB = lastB;
    this.score = score;
    this.shots = shots;

    this.teamName = teamName;
    this.level = level;
  }

  /**
   * Stores new values, keeping the previous ones.
   */
  public void updateState(int rating, int strength, int lastA, int lastB)
  {
    this.olderRating = prevRating;
    this.olderStrength = prevStrength;
    this.prevRating = rating;
    this.prevStrength = strength;
    this.lastA = lastA;
    this.lastB = lastB;
  }

  public int getScore()
  {
    return score;
  }

  public int getShots()
  {
    return shots;
  }
}
