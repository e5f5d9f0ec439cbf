/*
 * Hockey midlet that supplies the options form, game model and match canvas. It replaces property
 * lookups with a table read from the /texts.sc resource. startApp fills that table before calling
 * the base startApp, because the base reads every label through getString. Missing keys come back
 * as the key text itself.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class HockeyProf extends AppMidlet
{
  public static final String TEXTS = "/texts.sc";

  private Hashtable strings;
  private StringBuffer buffer;

  public HockeyProf()
  {
  }

  public OptionsScreen initOptions()
  {
    return new OptionsForm(this);
  }

  public GameModel initModel(GameOptions options)
  {
    return new HockeyGame((CountryList)options);
  }

  public GameScreen initGameScreen(GameModel model)
  {
    return new MatchCanvas(this, (HockeyGame)model);
  }

  /**
   * Pausing runs destroyApp, which saves the records, before reporting the paused state.
   */
  public void pauseApp()
  {
    this.destroyApp(true);
    this.notifyPaused();
  }

  /**
   * Reads up to the end character or end of stream, dropping carriage returns; the shared buffer
   * is cleared and reused on each call.
   */
  private String readToken(InputStream in, int end) throws IOException
  {
    buffer.setLength(0);

    for (;;)
    {
      int ch = in.read();

      if (ch == '\r') continue;            
      if (ch < 0 || ch == end) break;

      buffer.append((char)ch);
    }

    return buffer.toString();
  }

  public void startApp()
  {
    strings = new Hashtable();
    buffer = new StringBuffer(256);

    InputStream in = 
      this.getClass().getResourceAsStream(TEXTS);

    try
    {

      // Each line holds a key, ':', one skipped character, then the value up to the newline; for
      // example "fast: Fast" stores "Fast" under "fast". An empty key, as at end of stream, stops
      // the loop.
      for (;;)
      {
        String key = readToken(in, ':');
        if ("".equals(key)) break;

        // skip the character following the ':' separator
        in.read();

        String value = readToken(in, '\n');

        strings.put(key, value);
      }

    } catch (Exception e)
    {
      e.printStackTrace();
    } finally
    {
      try
      {
        in.close();
      } catch (Exception e)
      {
      }
    }

    buffer = null;

    super.startApp();
  }

  public String getString(String key)
  {
    String text = (String)strings.get(key);
  
    if (text == null)
    {
      System.err.println(key + " not found.");
    }
    return text == null ? key : text;
  }
}
