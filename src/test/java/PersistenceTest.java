/*
 * Checks what HockeyProf keeps between runs and how its record store and high-score table behave.
 * Tests that restart use the file store, clear it first, and start a fresh MIDlet through Exit
 * then start. Only what reached the store carries over: options, a game in progress and high
 * scores. The memory store tests check the table's ordering, ties, capacity and painting, and how
 * GameStorage treats records 1 to 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PersistenceTest
{
  /** Exits through the menu and starts the MIDlet again on the same record store. */
  static HockeyProf restart(HockeyProf app) throws Exception
  {
    // The returned instance replaces the caller's reference, because the old MIDlet has ended
    // after Exit.
    Emulator.select(app, "Exit");
    return Emulator.start("file");
  }

  @Test
  public void optionsAreKeptBetweenRuns() throws Exception
  {
    // Removing earlier runs' file stores makes the defaults checked below those of a first start.
    Emulator.clearStore();
    HockeyProf app = Emulator.start("file");
    Emulator.select(app, "Options");
    OptionsForm options = (OptionsForm) Emulator.waitFor(app, OptionsForm.class, 2000);
    assertEquals(8, options.size());
    assertEquals("CZE", options.getYourCountry());
    assertEquals("SVK", options.getOpponentCountry());
    // Each group gets a non-default choice, so that after the restart every getter proves it was
    // stored. Indexes 13 and 12 are expected back as CAN and SWE.
    options.speedGroup.setSelectedIndex(3, true);
    options.modGroup.setSelectedIndex(2, true);
    options.refBlindGroup.setSelectedIndex(1, true);
    options.neverFaulGroup.setSelectedIndex(0, true);
    options.automaticGroup.setSelectedIndex(0, true);
    options.yourCountryGroup.setSelectedIndex(13, true);
    options.opponentGroup.setSelectedIndex(12, true);
    // Closing through closeCommand must bring back the same MenuList instance.
    options.commandAction(app.closeCommand, options);
    assertSame(app.menuScreen, Emulator.waitFor(app, MenuList.class, 2000));

    app = restart(app);
    options = (OptionsForm) app.optionsScreen;
    assertEquals(3, options.getSpeedIndex());
    assertEquals(2, options.getModIndex());
    assertEquals(1, options.getRefBlind());
    assertTrue(options.isNeverFaul());
    assertTrue(options.isAutomatic());
    assertFalse(options.isTrainingOnly());
    assertEquals("CAN", options.getYourCountry());
    assertEquals("SWE", options.getOpponentCountry());

    // training only does not go with the World Cup: it comes back as an exhibition
    options.trainingGroup.setSelectedIndex(0, true);
    options.modGroup.setSelectedIndex(1, true);
    app = restart(app);
    assertTrue(app.optionsScreen instanceof OptionsForm);
    assertEquals(0, ((OptionsForm) app.optionsScreen).getModIndex());
    assertTrue(((OptionsForm) app.optionsScreen).isTrainingOnly());
  }

  @Test
  public void gameInProgressIsContinuedAfterRestart() throws Exception
  {
    Emulator.clearStore();
    HockeyProf app = Emulator.start("file");
    Emulator.select(app, "New game");
    MatchCanvas canvas = (MatchCanvas) Emulator.waitFor(app, MatchCanvas.class, 2000);
    // After key -6 the test waits for the menu, keeping the same canvas and game so their fields
    // can be changed before Exit.
    canvas.keyPressed(-6);
    Emulator.waitFor(app, MenuList.class, 2000);
    HockeyGame game = canvas.game;
    // These values are set after leaving the match, so the restart can only show them if they are
    // saved on Exit. The logs follow the pattern MatchTest checks.
    game.leftScore = 2;
    game.rightScore = 1;
    game.leftScoreLog = " 3 : 05.15 : 40.";
    game.rightScoreLog = "12 : 01.";
    game.setNumber = 2;
    game.elapsedSeconds = 7;

    app = restart(app);
    // With a saved game in progress, the first menu item is "Continue" rather than "New game".
    assertEquals("Continue", app.menuScreen.getString(0));
    Emulator.select(app, "Continue");
    canvas = (MatchCanvas) Emulator.waitFor(app, MatchCanvas.class, 2000);
    game = canvas.game;
    assertEquals("CZE", game.leftTeamName);
    assertEquals("SVK", game.rightTeamName);
    assertEquals(2, game.leftScore);
    assertEquals(1, game.rightScore);
    assertEquals(" 3 : 05.15 : 40.", game.leftScoreLog);
    assertEquals("12 : 01.", game.rightScoreLog);
    assertEquals(2, game.setNumber);
    // the match goes on from where it stopped
    Thread.sleep(500);
    assertTrue(game.running);
    assertTrue(game.elapsedSeconds >= 7);
  }

  @Test
  public void highScoresAreKeptAndAFinishedGameIsNotOffered() throws Exception
  {
    Emulator.clearStore();
    HockeyProf app = Emulator.start("file");
    Emulator.select(app, "New game");
    Emulator.waitFor(app, MatchCanvas.class, 2000);
    // The scores are recorded out of order, and the table read after the restart must list them
    // 700, 500, 300.
    app.recordScore(300, "A");
    app.recordScore(700, "C");
    app.recordScore(500, "B");
    assertSame(app.highScores, Emulator.waitFor(app, HighScoresCanvas.class, 2000));
    app.highScores.keyPressed(Canvas.KEY_NUM0);
    assertSame(app.menuScreen, Emulator.waitFor(app, MenuList.class, 2000));
    // After scores have been recorded, the menu offers "New game" again instead of "Continue".
    assertEquals("New game", app.menuScreen.getString(0));

    app = restart(app);
    assertEquals("New game", app.menuScreen.getString(0));
    Emulator.select(app, "High scores");
    assertSame(app.highScores, Emulator.waitFor(app, HighScoresCanvas.class, 2000));
    assertEquals("700 C;500 B;300 A;", Emulator.table(app.highScores));
  }

  /** Loads a one-row table with the given score and returns the pixels it paints. */
  static int[] paintRow(HighScoresCanvas scores, long score) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Writes the same layout that Emulator.table reads: a count of 1, the long score and the UTF
    // name "CZE". It then paints into an off-screen image the size of the canvas and returns its
    // ARGB pixels.
    out.writeInt(1);
    out.writeLong(score);
    out.writeUTF("CZE");
    scores.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    Image image = Image.createImage(scores.getWidth(), scores.getHeight());
    scores.paint(image.getGraphics());
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return rgb;
  }

  @Test
  public void highScoreTableShowsEachScore() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    // If the score itself is drawn, rows for 5 and 9000 must give different pixels.
    assertFalse(Arrays.equals(paintRow(app.highScores, 5), paintRow(app.highScores, 9000)));
  }

  @Test
  public void highScoreTableKeepsOrderTiesAndItsSize() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    HighScoresCanvas scores = app.highScores;
    // The second 200 goes below the first, and selectedRow 1 marks the new row. The later 300
    // takes row 0.
    scores.addScore(200, "first");
    scores.addScore(200, "second");
    assertEquals(1, scores.selectedRow);
    scores.addScore(300, "top");
    assertEquals(0, scores.selectedRow);
    assertEquals("300 top;200 first;200 second;", Emulator.table(scores));

    // Twenty more rows at 100 fill the table to its capacity. The count from split must lie
    // between 4 and 22.
    for (int i = 0; i < 20; ++i)
    {
      scores.addScore(100, "low" + i);
    }
    int rows = Emulator.table(scores).split(";").length;
    assertTrue(rows > 3 && rows < 23);
    // full: a lower score is dropped, an equal one replaces the last row
    scores.addScore(50, "lower");
    // -1 means the score was not entered.
    assertEquals(-1, scores.selectedRow);
    scores.addScore(100, "equal");
    // On a full table an equal score takes the last index, rows - 1, so the row count does not
    // change.
    assertEquals(rows - 1, scores.selectedRow);
    assertTrue(Emulator.table(scores).endsWith(";100 equal;"));
    assertEquals(rows, Emulator.table(scores).split(";").length);
  }

  @Test
  public void storageTreatsEmptyRecordsAsNothingSaved() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    // an empty store gets empty records 1 to 3, which load nothing
    assertEquals(4, RecordStore.openRecordStore("game", false).getNumRecords());
    for (int id = 1; id <= 3; ++id)
    {
      assertFalse(app.storage.loadRecord(id, app.highScores));
    }
    assertFalse(app.gameInProgress);
    // Saving a null object is refused with false.
    assertFalse(app.storage.saveRecord(2, null));

    ((HockeyGame) app.model).startGame();
    // Once a game has started, record 2 can be saved and loaded. After clearRecord it loads
    // nothing again.
    assertTrue(app.storage.saveRecord(2, app.model));
    assertTrue(app.storage.loadRecord(2, app.model));
    app.storage.clearRecord(2);
    assertFalse(app.storage.loadRecord(2, app.model));

    // a second opening adds no records
    GameStorage storage = new GameStorage(app);
    assertTrue(storage.openStore());
    assertEquals(4, RecordStore.openRecordStore("game", false).getNumRecords());
  }
}
