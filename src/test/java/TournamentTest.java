import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class TournamentTest
{
  /** Chooses the mode in the Options form and starts a new game from the menu. */
  static MatchCanvas newGame(HockeyProf app, int mode) throws Exception
  {
    Emulator.select(app, "Options");
    Form form = (Form) Emulator.waitFor(app, OptionsForm.class, 2000);
    ((OptionsForm) form).modGroup.setSelectedIndex(mode, true);
    app.optionsScreen.commandAction(app.closeCommand, form);
    Emulator.waitFor(app, MenuList.class, 2000);
    Emulator.select(app, "New game");
    return (MatchCanvas) Emulator.waitFor(app, MatchCanvas.class, 2000);
  }

  /** Plays the player's match of this round from the intro screen to its end. */
  static void play(HockeyGame game, int left, int right)
  {
    // The intro screen comes first; the update starts the match and stop freezes it, so the score
    // set below stands.
    assertTrue(game.demoMode);
    game.updateState();
    game.stop();
    game.leftScore = left;
    game.rightScore = right;
    // In the third period finishPoint ends the match instead of starting another period.
    game.setNumber = 3;
    game.finishPoint(false);
  }

  /** Plays the player's match, shows the tables and goes on to the next round. */
  static void playRound(HockeyGame game, int left, int right)
  {
    play(game, left, right);
    // The first update shows the tables, the second starts the next round.
    game.updateState();
    assertTrue(game.ultraReady);
    game.updateState();
  }

  @Test
  public void worldCupWonEndsInHighScoreTable() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    MatchCanvas canvas = newGame(app, 1);
    HockeyGame game = canvas.game;
    // round 0 pairs seeds 1 and 2: the player (CZE) meets FIN
    assertTrue(game.demoMode);
    assertEquals("FIN", game.rightTeamName);
    assertEquals(0, game.opponentTeam);
    // Nine wins by 3:1 take the title; the goals add up to 27:9.
    for (int round = 0; round < 9; ++round)
    {
      assertEquals(round, game.round);
      playRound(game, 3, 1);
    }
    assertTrue(game.showingResult);
    assertEquals(1, game.resultCode);

    canvas.keyPressed(Canvas.KEY_NUM0);
    assertSame(app.highScores, Emulator.waitFor(app, HighScoresCanvas.class, 2000));
    assertEquals("509 CZE   1.    27:9;", Emulator.table(app.highScores));
    assertEquals(0, app.highScores.selectedRow);
  }

  @Test
  public void knockoutLossSwapsPlacesAndFinishesFifth() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    HockeyGame game = newGame(app, 1).game;
    for (int round = 0; round < 6; ++round)
    {
      playRound(game, 3, 1);
    }
    // the quarter-final gave the player the winner's place 1
    byte player = game.playerTeam;
    byte opponent = game.opponentTeam;
    // Column 16 holds the knockout place: 1 for the winner's place, 100 for the other.
    assertEquals(1, game.board[player][16]);
    assertEquals(100, game.board[opponent][16]);
    play(game, 1, 2);
    assertEquals(5, game.resultCode);
    assertEquals(100, game.board[player][16]);
    assertEquals(1, game.board[opponent][16]);
    game.updateState();
    game.updateState();
    assertTrue(game.showingResult);

    game.updateState();
    // Six 3:1 wins and the 1:2 loss add up to 19:8.
    assertEquals("103 CZE   5.    19:8;", Emulator.table(app.highScores));
  }

  @Test
  public void groupRanksByPointsGoalsThenDifferenceAndCutsTheLast() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    HockeyGame game = newGame(app, 1).game;
    game.updateState();
    game.stop();
    // group B is rows 4-7; the better team always has the higher row
    int[][] goals = {{4, 7, 0, 3}, {4, 6, 2, 2}, {4, 5, 1, 1}, {5, 7, 0, 1}, {5, 6, 2, 2}, {6, 7, 0, 1}};
    for (int i = 0; i < goals.length; ++i)
    {
      game.board[goals[i][0]][goals[i][1]] = (byte) goals[i][2];
      game.board[goals[i][1]][goals[i][0]] = (byte) goals[i][3];
    }
    // inMatch with round 2 makes the update close the last group match and rank the group in
    // column 20.
    game.round = 2;
    game.inMatch = true;
    game.updateState();
    assertEquals(1, game.board[7][20]);
    assertEquals(6, game.board[7][19]);
    assertEquals(2, game.board[6][20]);
    assertEquals(3, game.board[5][20]);
    assertEquals(4, game.board[4][20]);

    // the next round's fixtures cut the fourth of each group and reseed the rest
    game.updateState();
    assertEquals(3, game.round);
    // On the diagonal, 100 marks the fourth team as cut; the others get their new seeds.
    assertEquals(100, game.board[4][4]);
    assertEquals(3, game.board[7][7]);
    assertEquals(5, game.board[5][5]);
  }

  @Test
  public void eliminationScoresNothingAndReturnsToMenu() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    MatchCanvas canvas = newGame(app, 1);
    HockeyGame game = canvas.game;
    for (int round = 0; round < 3; ++round)
    {
      playRound(game, 0, 3);
    }
    // Three losses eliminate the player; no score reaches the table.
    assertEquals(110, game.resultCode);
    assertTrue(game.showingResult);
    canvas.keyPressed(Canvas.KEY_NUM0);
    assertSame(app.menuScreen, Emulator.waitFor(app, MenuList.class, 2000));
    assertEquals("", Emulator.table(app.highScores));
  }

  @Test
  public void penaltyModePlaysSequencesWhoseGoalsCount() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    MatchCanvas canvas = newGame(app, 2);
    HockeyGame game = canvas.game;
    // the left team's sequence runs: each frame costs the fighter stamina
    long end = System.currentTimeMillis() + 3000;
    // limit starts at 1000 and falls with every frame of the left team's sequence.
    while (game.fighterLeft.limit == 1000 && System.currentTimeMillis() < end)
    {
      Thread.sleep(20);
    }
    // -2 while the left team's sequence runs, 2 once the right team's does.
    assertEquals(-2, game.matchState);
    assertTrue(game.fighterLeft.limit < 1000);

    game.stop();
    Thread.sleep(200);
    game.puck.updateState(9, 22, -2, 0);
    game.playPoint(-1, true, 0);
    assertEquals(1, game.leftScore);
    assertTrue(game.serveRequested);

    // 0 goes on with the right team's sequence
    canvas.keyPressed(Canvas.KEY_NUM0);
    assertEquals(102, game.speedState);
    // The pause lets the right team's sequence begin.
    Thread.sleep(200);
    assertEquals(2, game.matchState);
  }
}
