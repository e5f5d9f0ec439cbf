/*
 * Base form for game options, titled from options.title and persisted like the other records. It
 * attaches the midlet's shared close command, so startApp must create that command first. Any
 * command returns to the menu.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public abstract class OptionsScreen extends Form
  implements CommandListener, Persistable, GameOptions
{
  private AppMidlet owner;

  public abstract void readFrom(DataInputStream in)
    throws IOException;
  public abstract void writeTo(DataOutputStream out)
    throws IOException;

  public OptionsScreen(AppMidlet owner)
  {
    super(owner.getString("options.title"));
    this.owner = owner;
    addCommand(owner.closeCommand);
    setCommandListener(this);
  }

  public void commandAction(Command cmd, Displayable screen)
  {
    owner.showMenu();
  }
}
