/*
 * Shows an exclusive list of the six statuses for one transport, with the session's current status
 * preselected. On Change or select, it connects with the chosen status, disconnects, or sets the
 * new status, depending on the connection state. Status 6 acts as disconnect here. The other paths
 * return to the screen passed in.
 */
package visual;

import core.Contact;
import core.IMLoader;

import util.ImageCache;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ChangeStatusForm
    extends List implements CommandListener {

  private Command changeCommand = new Command("Change", Command.SCREEN, 1);
  private Command cancelCommand = new Command("Cancel", Command.BACK, 2);
  private Displayable previous = null;
  private char transport;

  public ChangeStatusForm(Displayable nextScreen, char transport) {
    super("Change Status", EXCLUSIVE);

    this.transport = transport;
    previous = nextScreen;

    // Row i-1 holds status i, so a current status of 3 preselects row 2.
    byte currentStatus = IMLoader.getSession().getStatus(transport);

    for (int i = 1; i <= 6; i++) {
      append(Contact.statusText(i), ImageCache.getStatusImage(transport, (byte) i));
    }

    setSelectedIndex(currentStatus - 1, true);

    addCommand(changeCommand);
    addCommand(cancelCommand);
    setCommandListener(this);
    // The constructor displays the form itself, so callers only need to create it.
    show();
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == changeCommand || command == List.SELECT_COMMAND) {
      // Converts the row index back to a status: row 0 becomes status 1.
      byte newStatus = (byte) (getSelectedIndex() + 1);
      if (!IMLoader.getSession().isConnected(transport)) {
        if (newStatus == 6) {
          // The transport is not connected and offline was chosen, so there is nothing to do but
          // go back.
          IMLoader.getDisplay().setCurrent(previous);
        } else {
          // Connects using the chosen status as the initial one, instead of the -1 that a plain
          // connect passes.
          IMLoader.getVisualManager().connectTransport(transport, newStatus);
        }
      } else {
        if (newStatus == 6) {
          IMLoader.getVisualManager().disconnect(transport);
        } else {
          // Updates the session first and then the transport's icon in the service list.
          IMLoader.getSession().setStatus(transport, newStatus);
          IMLoader.getVisualManager().updateStatus(transport, newStatus);
          IMLoader.getDisplay().setCurrent(previous);
        }
      }
    } else if (command == cancelCommand) {
      IMLoader.getDisplay().setCurrent(previous);
    }

  }

  public void show() {
    IMLoader.getDisplay().setCurrent(this);
  }
}
