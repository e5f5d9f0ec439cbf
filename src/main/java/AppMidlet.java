/*
 * Runs the application shell for a game midlet. startApp reads the menu labels, then either shows
 * a splash screen or calls initGame directly. initGame builds the options, model, game screen,
 * high scores, instructions, about form and menu, loading options, saved game and scores from
 * storage records 1, 2 and 3. Menu choices come back through onMenuSelect, which matches the
 * chosen text against the stored labels and switches screens. The gameInProgress flag decides
 * whether a Continue item is listed and whether destroyApp saves record 2 or empties it;
 * subclasses supply the options screen, model and game screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract class for general midlets.
 * Manages state update and switching between screens.
 */
public abstract class AppMidlet extends MIDlet
  implements CommandListener
{
  public static String defaultText = "";
  public static List menuList = null;

  /**
   * Created in startApp before initGame runs; buildForm and OptionsScreen attach this same
   * instance, so it must exist before any of those screens is built.
   */
  public Command closeCommand;

  /**
   * Resolved once in startApp. rebuildMenu adds these labels and onMenuSelect compares the
   * selected text against them, so if two labels have the same text, the earlier branch in
   * onMenuSelect wins.
   */
  private String continueLabel;
  private String newGameLabel;
  private String optionsLabel;
  private String highScoresLabel;
  private String instructionsLabel;
  private String aboutLabel;
  private String exitLabel;
  private String consoleName = "Console";

  protected GameStorage storage = null;

  protected OptionsScreen optionsScreen = null;
  protected GameModel model = null;
  protected GameScreen gameScreen = null;
  protected HighScoresCanvas highScores = null;
  protected Form instructionsForm = null;
  protected Form aboutForm = null;
  protected MenuList menuScreen = null;
  protected Display display = null;
  /**
   * Set when a saved game loads from record 2 or newGame starts, and cleared when a score is
   * recorded or resetMenu runs; it controls the Continue item and what destroyApp does with record
   * 2.
   */
  protected boolean gameInProgress = false;

  public AppMidlet()
  {
    super();
  }

  /**
   * Looks the name up in the application properties. A missing name becomes a dash plus the text
   * after its first dot, so "menu.new_game" gives "-new_game" and "a.b.c" gives "-b.c"; the result
   * is never null.
   */
  public String getString(String name)
  {
    String text = this.getAppProperty(name);

    // if not found, use key
    if (text == null)
    {
      String key = name;
      int index = key.indexOf('.');

      if (index >= 0)
      {
        key = key.substring(index + 1);
      }

      text = "-" + key + "";
    }

    return text;
  }

  public Image loadImage(String path)
  {
    try
    {
      // Requests a garbage collection before decoding to free heap for the new image; a missing or
      // unreadable resource gives null through the IOException branch.
      System.gc();
      Image image = Image.createImage(path);
      return image;
    } catch (IOException ex)
    {
      return null;
    }
  }

  public Image loadImageByKey(String key)
  {
    String path = getString(key);

    if (path == null)
    {
      return null;
    }
    return loadImage(path);
  }

  public String getAppName()
  {
    return this.getAppProperty("MIDlet-Name");
  }

  private void addMenuItem(String label)
  {
    menuScreen.addItem(label);
  }

  /**
   * Items are added in a fixed order and only for screens that exist, with Exit always last;
   * callers rerun this after each change to gameInProgress so Continue appears or disappears.
   */
  public void rebuildMenu()
  {
    menuScreen.clearItems();

    if (gameInProgress)
    {
      addMenuItem(continueLabel);
    }

    if (gameScreen != null)
    {
      addMenuItem(newGameLabel);
    }

    if (optionsScreen != null)
    {
      addMenuItem(optionsLabel);
    }

    if (highScores != null)
    {
      addMenuItem(highScoresLabel);
    }

    if (instructionsForm != null)
    {
      addMenuItem(instructionsLabel);
    }

    if (aboutForm != null)
    {
      addMenuItem(aboutLabel);
    }

    addMenuItem(exitLabel);
  }

  public SplashCanvas createSplashScreen()
  {
    return new SplashCanvas(this);
  }

  public abstract OptionsScreen initOptions();

  public abstract GameModel initModel(GameOptions options);

  public abstract GameScreen initGameScreen(GameModel model);

  public HighScoresCanvas createHighScores()
  {
    return new HighScoresCanvas(this);
  }

  /**
   * Both arguments are property keys, not display text; the close command lands in commandAction,
   * which returns to the menu.
   */
  private Form buildForm(String title, String text)
  {
    Form form = new Form(getString(title));
    String message = getString(text);
    form.append(message);
    form.addCommand(closeCommand);
    form.setCommandListener(this);

    return form;
  }

  public Form createInstructions()
  {
    return buildForm("instructions.title",
                     "instructions.text");
  }

  public Form createAbout()
  {
    return buildForm("about.title",
      "about.text");
  }

  public MenuList createMenuList()
  {
    return new MenuList(this);
  }

  /**
   * Options load before the model because initModel receives the options screen. The boolean from
   * loadRecord on record 2 becomes gameInProgress, so an empty or unreadable save means no
   * Continue item. The listener is set only once the game screen exists.
   */
  public void initGame()
  {
    try
    {
      aboutForm = createAbout();
      storage = new GameStorage(this);

      storage.openStore();

      // record 1: options
      optionsScreen = initOptions();
      storage.loadRecord(1, optionsScreen);

      // record 2: saved game
      model = initModel(optionsScreen);
      gameInProgress = storage.loadRecord(2, model);

      gameScreen = initGameScreen(model);

      // record 3: high scores
      highScores = createHighScores();
      storage.loadRecord(3, highScores);

      instructionsForm = createInstructions();
      menuScreen = createMenuList();

      rebuildMenu();

      if (model != null)
        model.setListener(gameScreen);
    } catch (Throwable t)
    {
    }
    // A failure in any step above is swallowed and skips the steps after it, but the menu is still
    // shown.
    showMenu();
  }
  /**
   * Skips setCurrent when the screen is already current.
   */
  private void showDisplayable(Displayable screen)
  {
    if (display.getCurrent() == screen)
    {
      return;
    }
    display.setCurrent(screen);
  }

  public void showMenu()
  {
    showDisplayable(menuScreen);
  }

  public void showHighScores()
  {
    showDisplayable(highScores);
  }

  public void startApp()
  {
    // A null display marks the first start; later calls, after a pause, only show the menu again.
    if (display == null)
    {
      display = Display.getDisplay(this);
      closeCommand = new Command(getString("cmd.close"),
                                 Command.BACK,
                                 0);
      continueLabel = getString("menu.continue");
      newGameLabel = getString("menu.new_game");
      optionsLabel = getString("menu.options");
      highScoresLabel = getString("menu.high_scores");
      instructionsLabel = getString("menu.instructions");
      aboutLabel = getString("menu.about");
      exitLabel = getString("menu.exit");

      // With a splash screen, its thread calls initGame after the delay; without one, initGame
      // runs here on the calling thread.
      SplashCanvas splashScreen = createSplashScreen();

      if (splashScreen != null)
      {
        showDisplayable(splashScreen);
        new Thread(splashScreen).start();
      } else
      {
        initGame();
      }
    } else
    {
      showMenu();
    }
  }

  public void pauseApp()
  {
  }

  /**
   * Emptying record 2 when no game is running makes the next loadRecord(2) return false, so the
   * next start lists no Continue item. An exception in any save skips the saves after it.
   */
  public void destroyApp(boolean unconditional)
  {
    try
    {
      if (gameInProgress)
      {
        storage.saveRecord(2, model);
      } else
      {
        storage.clearRecord(2);
      }
      storage.saveRecord(1, optionsScreen);
      storage.saveRecord(3, highScores);
    } catch (Throwable t)
    {
    }
    storage.closeStore();
    this.notifyDestroyed();
  }

  /**
   * Reached from GameScreen.onHighScore; inserting the score ends the current game and removes
   * Continue from the menu.
   */
  public void recordScore(long score, String name)
  {
    if (highScores != null)
    {
      highScores.addScore(score, name);
      showHighScores();
      gameInProgress = false;
      rebuildMenu();
    }
  }

  public void resetMenu()
  {
    gameInProgress = false;
    rebuildMenu();
    showMenu();
  }

  public void continueGame()
  {
    showDisplayable(gameScreen);
  }

  /**
   * Resets the game screen through refresh before showing it, then marks the game running and
   * rebuilds the menu so Continue is listed.
   */
  public void newGame()
  {
    if (gameScreen != null)
    {
      gameScreen.refresh();
    }

    showDisplayable(gameScreen);
    gameInProgress = true;
    rebuildMenu();
  }

  public void handleOther(int labelIndex, String label)
  {
  }

  /**
   * Serves the instructions and about forms; every command, including close, returns to the menu.
   */
  public void commandAction(Command cmd, Displayable screen)
  {
    showMenu();
  }

  /**
   * Matches by label text rather than by index, since item positions shift with gameInProgress and
   * with which screens exist; unmatched labels go to handleOther, which does nothing here.
   */
  public void onMenuSelect(int labelIndex, String label)
  {
    if (label.equals(continueLabel))
    {
      continueGame();
    } else if (label.equals(newGameLabel))
    {
      newGame();
    } else if (label.equals(optionsLabel))
    {
      showDisplayable(optionsScreen);
    } else if (label.equals(highScoresLabel))
    {
      showHighScores();
    } else if (label.equals(instructionsLabel))
    {
      showDisplayable(instructionsForm);
    } else if (label.equals(aboutLabel))
    {
      showDisplayable(aboutForm);
    } else if (label.equals(exitLabel))
    {
      destroyApp(true);
    } else
    {
      handleOther(labelIndex, label);
    }
  }
}
