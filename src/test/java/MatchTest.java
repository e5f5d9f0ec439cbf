/*
 * Plays parts of a match on an in-memory record store by driving HockeyGame directly. Each test
 * stops or bypasses the game's own timing and sets the puck, fighters, clock or scores itself. It
 * then runs one rally step or finishes a period, and checks scores, score logs, period changes,
 * goal rules and the result sent to the listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest
{
  /** Sends the puck from (x, 22) with horizontal speed dx and plays one rally step. */
  static void shoot(HockeyGame game, int x, int dx)
  {
    // The puck starts at height 22 with no vertical speed. The tests shoot from x 9 with dx -2 at
    // the left-hand mouth, and from x 84 with dx 2 at the right-hand one.
    game.puck.updateState(x, 22, dx, 0);
    game.runRallyStep();
  }

  @Test
  public void newGamePlaysMatchWhoseGoalsCount() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    Emulator.select(app, "New game");
    MatchCanvas canvas = (MatchCanvas) Emulator.waitFor(app, MatchCanvas.class, 2000);
    HockeyGame game = canvas.game;
    // title card, then the serve window, then the clock runs
    long end = System.currentTimeMillis() + 8000;
    // frameCount stays 0 until the title card and serve window have passed. This loop waits up to
    // 8 s for the clock to start counting.
    while (game.frameCount == 0 && System.currentTimeMillis() < end)
    {
      Thread.sleep(50);
    }
    assertTrue(game.running);
    assertTrue(game.frameCount > 0);

    // Stopping and then sleeping 200 ms gives the game's own loop time to halt, so its frames
    // cannot move the puck that shoot places.
    game.stop();
    Thread.sleep(200);
    game.resetPositions();
    shoot(game, 9, -2);
    assertEquals(1, game.leftScore);
    // The pattern expects the minute field to be a space or 1 followed by a digit, then " : ", two
    // seconds digits and a dot, as in " 3 : 05.".
    assertTrue(game.leftScoreLog, game.leftScoreLog.matches("[ 1]\\d : \\d\\d\\."));
    assertTrue(game.serveRequested);
  }

  @Test
  public void periodsEndAtTwentyAndThirdSubmitsResult() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    HockeyGame game = (HockeyGame) app.model;
    // The array lets the anonymous listener hand score and name back, since it can only capture
    // final locals.
    final Object[] result = new Object[2];
    game.setListener(new GameListener()
    {
      public void onUpdate(Object object) {}
      public void onHighScore(long score, String name)
      {
        result[0] = new Long(score);
        result[1] = name;
      }
    });
    game.startGame();
    // These values put the clock just short of the twenty-second period end. The first step must
    // not end the period and the second must.
    game.elapsedSeconds = 19;
    game.frameCount = 59;
    game.runRallyStep();
    assertFalse(game.timeOut);
    game.runRallyStep();
    assertTrue(game.timeOut);

    // Ending period 1 must start period 2 with the sides swapped, the clock at 0 and a serve
    // pending. The next updateState clears serveReady.
    game.finishPoint(false);
    game.stop();
    assertEquals(2, game.setNumber);
    assertFalse(game.facingRight);
    assertEquals(0, game.elapsedSeconds);
    assertTrue(game.serveReady);
    game.updateState();
    game.stop();
    assertFalse(game.serveReady);

    game.setNumber = 3;
    game.leftScore = 2;
    game.rightScore = 1;
    // At 2:1 in period 3 the match ends, and the following updateState passes a score of 600 and
    // the formatted row to onHighScore.
    game.finishPoint(false);
    game.stop();
    assertTrue(game.inMatch);
    game.updateState();
    assertEquals("CZE   0.    2:1", result[1]);
    assertEquals(new Long(600), result[0]);
  }

  @Test
  public void goalGoesToTheTeamThatAttacksThatMouth() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    HockeyGame game = (HockeyGame) app.model;
    game.startGame();
    // facing right, the left team attacks the left-hand mouth
    game.resetPositions();
    shoot(game, 9, -2);
    game.resetPositions();
    shoot(game, 84, 2);
    assertEquals(1, game.leftScore);
    assertEquals(1, game.rightScore);

    // With facingRight false, the same left-hand shot is credited to the right team, taking
    // rightScore from 1 to 2.
    game.facingRight = false;
    game.resetPositions();
    shoot(game, 9, -2);
    assertEquals(2, game.rightScore);

    // an attacker standing in the crease cancels the goal
    game.facingRight = true;
    game.resetPositions();
    // The left fighter placed at (9, 28) stands in the left crease. The shot then leaves leftScore
    // at 1 and sets the referee busy.
    game.fighterLeft.updateState(9, 28, 0, 0);
    shoot(game, 9, -2);
    assertEquals(1, game.leftScore);
    assertTrue(game.referee.busy);
  }

  @Test
  public void automaticPlaysTheIdleLeftTeamAsThePlayersCountry() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    ((OptionsForm) app.optionsScreen).automaticGroup.setSelectedIndex(0, true);
    HockeyGame game = (HockeyGame) app.model;
    game.startGame();
    // CZE's AI falls back fast when the puck passes its fighter towards its own goal
    game.resetPositions();
    // The fighter is at x 40 and the puck at x 60 moving right by 2, both at height 30. After one
    // step the fighter's wins field must read 6.
    game.fighterLeft.updateState(40, 30, 0, 0);
    game.puck.updateState(60, 30, 2, 0);
    game.runRallyStep();
    assertEquals(6, game.fighterLeft.wins);
  }
}
