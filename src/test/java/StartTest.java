/*
 * Checks the startup path on an in-memory store. After the splash, the menu must list its six
 * items in a fixed order. Instructions and About must each open a titled form with more than 40
 * characters of text, and closing the form must return to the same menu. Exit must leave
 * HockeyProf no longer the current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
  @Test
  public void splashGivesWayToMenuWhoseFormsReturnToIt() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    MenuList menu = app.menuScreen;
    assertSame(menu, Emulator.current(app));
    String[] items = {"New game", "Options", "High scores", "Instructions", "About", "Exit"};
    assertEquals(items.length, menu.size());
    for (int i = 0; i < items.length; ++i)
    {
      assertEquals(items[i], menu.getString(i));
    }

    String[] forms = {"Instructions", "About"};
    for (int i = 0; i < forms.length; ++i)
    {
      Emulator.select(app, forms[i]);
      Form form = (Form) Emulator.waitFor(app, Form.class, 2000);
      assertEquals(forms[i], form.getTitle());
      assertTrue(((StringItem) form.get(0)).getText().length() > 40);
      // Closing goes through HockeyProf's own commandAction, and the same MenuList instance must
      // come back.
      app.commandAction(app.closeCommand, form);
      assertSame(menu, Emulator.waitFor(app, MenuList.class, 2000));
    }
  }

  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    HockeyProf app = Emulator.start("memory");
    Emulator.select(app, "Exit");
    // After Exit, MIDletBridge must report a different MIDlet than this one.
    assertNotSame(app, MIDletBridge.getCurrentMIDlet());
  }
}
