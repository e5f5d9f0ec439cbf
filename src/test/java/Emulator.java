/*
 * Runs the HockeyProf MIDlet inside MicroEmulator with a headless context and gives the tests
 * shared helpers. start wires a context into Common, launches the MIDlet on the record store kind
 * the caller names, and returns once the menu is showing. Tests then drive the app through
 * current, waitFor and select. table and clearStore let them check what the app stores and begin
 * from empty file stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts HockeyProf in MicroEmulator's headless mode, the way the emulator itself starts a
 * MIDlet, and waits for the splash to give way to the menu.
 */
final class Emulator
{
  static HockeyProf start(String rms) throws Exception
  {
    // Display, input and fonts come from MicroEmulator's headless and J2SE classes. Resource
    // lookups go through the current MIDlet's class, so files packaged beside HockeyProf are
    // found.
    EmulatorContext context = new EmulatorContext()
    {
      private final DisplayComponent displayComponent = new NoUiDisplayComponent();
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() { return displayComponent; }
      public InputMethod getDeviceInputMethod() { return inputMethod; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fontManager; }
      public InputStream getResourceAsStream(String name)
      {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      public boolean platformRequest(String url) { return false; }
    };
    Common common = new Common(context);
    // "--rms" takes the caller's store kind ("memory" or "file" in these tests), and the last
    // argument names the MIDlet class to launch.
    common.initParams(new ArrayList(Arrays.asList("--rms", rms, "--usesystemclassloader", "HockeyProf")),
                      new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                      J2SEDevice.class);
    // Once the MIDlet is started, MIDletBridge reports it as the current MIDlet, which the cast
    // below relies on.
    common.initMIDlet(true);
    HockeyProf app = (HockeyProf) MIDletBridge.getCurrentMIDlet();
    // a key press skips the splash
    ((SplashCanvas) waitFor(app, SplashCanvas.class, 2000)).keyPressed(0);
    // If the menu never appears, start still returns the app, and the caller's later checks fail
    // instead.
    waitFor(app, MenuList.class, 5000);
    return app;
  }

  /** Deletes the file record stores that MicroEmulator keeps under user.home. */
  static void clearStore()
  {
    delete(new File(System.getProperty("user.home"), ".microemulator"));
  }

  /**
   * Deletes depth-first, because a directory can only be deleted once it is empty. listFiles gives
   * null for a plain file or a missing path, which ends the recursion there. A failed delete is
   * ignored.
   */
  private static void delete(File file)
  {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; ++i)
    {
      delete(children[i]);
    }
    file.delete();
  }

  static Displayable current(HockeyProf app)
  {
    return Display.getDisplay(app).getCurrent();
  }

  /**
   * Polls every 20 ms, so a 2000 ms wait makes about 100 checks. It returns whatever is current
   * when it stops. After a timeout that may be another type, and a caller's cast then throws
   * ClassCastException.
   */
  static Displayable waitFor(HockeyProf app, Class type, long millis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    while (!type.isInstance(current(app)) && System.currentTimeMillis() < end)
    {
      Thread.sleep(20);
    }
    return current(app);
  }

  /** The rows of the high-score table, as it stores them. */
  static String table(HighScoresCanvas scores) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    scores.writeTo(new DataOutputStream(bytes));
    // Reads back the stored form: an int count, then for each row a long score and a UTF name. Two
    // rows 700 "C" and 500 "B" give "700 C;500 B;", and a count of 0 gives "".
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    String rows = "";
    for (int i = in.readInt(); i > 0; --i)
    {
      rows += in.readLong() + " " + in.readUTF() + ";";
    }
    return rows;
  }

  /** Selects the menu item with the given label, as the IMPLICIT list does. */
  static void select(HockeyProf app, String label)
  {
    MenuList menu = app.menuScreen;
    // Only an exact label match counts. The item is marked selected before SELECT_COMMAND is sent,
    // so the menu's handler sees that row as the chosen one.
    for (int i = 0; i < menu.size(); ++i)
    {
      if (menu.getString(i).equals(label))
      {
        menu.setSelectedIndex(i, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
        return;
      }
    }
    throw new AssertionError("no menu item " + label);
  }
}
