/*
 * Main menu list titled with the MIDlet-Name property. Because the list is IMPLICIT, selecting an
 * item fires commandAction, which passes the index and item text to the midlet's onMenuSelect.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * MIDP List for main menu.
 * Forwards menu selection to the midlet instance.
 */
public class MenuList extends List
  implements CommandListener
{
  private AppMidlet owner;

  public MenuList(AppMidlet owner)
  {
    super(owner.getAppName(), List.IMPLICIT);
    this.owner = owner;
    setCommandListener(this);
  }

  public void clearItems()
  {
    // Deletes from the last index down, so the indexes still to be deleted stay valid during the
    // loop.
    for (int i = size() - 1; i >= 0; --i)
    {
      delete(i);
    }
  }

  public void addItem(String text)
  {
    append(text, null);
  }

  public void commandAction(Command cmd, Displayable screen)
  {
    int index = getSelectedIndex();
    owner.onMenuSelect(index, getString(index));
  }
}
