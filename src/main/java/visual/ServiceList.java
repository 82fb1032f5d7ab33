/*
 * Lists the transports with per-transport status icons and offers connect, disconnect, status
 * change, credential setup and connect or disconnect all, plus settings, about and exit. The
 * constructor registers a session listener. onTransports rebuilds the list with status-6 icons and
 * shows it; onConnected updates a row and moves to the main view. Login failures and errors show
 * alerts that must be dismissed and then return here. Rows map to transports by display name
 * through the session, both when commands run and when icons update. setUnreadMarked puts a "*"
 * before this title and the main view's title.
 */
package visual;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

import net.MessageListener;
import util.ImageCache;
import util.RecordSettings;

public class ServiceList
    extends List
    implements CommandListener {

  private Command rosterCommand = new Command("Roster", Command.BACK, 1);
  private Command connectCommand = new Command("Connect", Command.SCREEN, 2);
  private Command disconnectCommand = new Command("Disconnect", Command.SCREEN, 3);
  private Command statusCommand = new Command("Status", Command.SCREEN, 4);
  private Command configureCommand = new Command("Configure", Command.SCREEN, 5);

  private Command connectAllCommand = new Command("Connect All", Command.SCREEN,
      6);

  private Command disconnectAllCommand = new Command("Disconnect All",
      Command.SCREEN, 7);

  private Command settingsCommand = new Command("Settings", Command.SCREEN, 10);
  private Command aboutCommand = new Command("About", Command.SCREEN, 20);
  private Command exitCommand = new Command("Exit", Command.EXIT, 100);
  /**
   * Remembers the current marker so setUnreadMarked retitles only when the value changes.
   */
  private boolean unread = false;

  public ServiceList() {
    super("Service List", List.IMPLICIT);

    addCommand(rosterCommand);

    addCommand(connectCommand);
    addCommand(disconnectCommand);
    addCommand(statusCommand);
    addCommand(configureCommand);
    addCommand(connectAllCommand);
    addCommand(disconnectAllCommand);

    addCommand(settingsCommand);
    addCommand(aboutCommand);
    addCommand(exitCommand);
    setCommandListener(this);

    IMLoader.getSession().addListener(new MessageListener() {
      public void onTransports(Hashtable ht) {
        // Every transport row is rebuilt from the table, and each starts with the status-6 icon.
        clearList();

        Enumeration keys = ht.keys();
        while (keys.hasMoreElements()) {
          Object key = keys.nextElement();
          ServiceList.this.append("" + ht.get(key),
                                  ImageCache.getStatusImage( ( (Character) key).
              charValue(), (byte) 6));
        }
        IMLoader.getDisplay().setCurrent(ServiceList.this);
      }

      public void onConnected(char transport, byte status) {
          ServiceList.this.updateStatus(transport, status);
          IMLoader.getMainView().show();
      }

      public void onLoginFailed(char transport, String text) {
        // The failed transport is disconnected before the alert is shown.
        IMLoader.getSession().disconnect(transport, false);
        String reason = (null == text) ? "" : "\nReason: " + text;
        Alert alert = new Alert("Error",
                                "Connection to " +
                                IMLoader.getSession().getTransportName(
            transport) + " failed." + reason
                                , null, AlertType.INFO);
        // A FOREVER timeout keeps the alert up until the user dismisses it, after which the
        // display goes back to this list.
        alert.setTimeout(Alert.FOREVER);
        IMLoader.getDisplay().setCurrent(alert, ServiceList.this);
      }

      public void onError(String text) {
        Alert alert = new Alert("Error",
                                text
                                , null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        IMLoader.getDisplay().setCurrent(alert, ServiceList.this);
      }
    });
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == settingsCommand) {
      SettingsForm.show(this);
      return;
    }

    if (command == aboutCommand) {
      try {
        Alert about = new Alert("About");
        about.setString(
            IMLoader.getInstance().getAppProperty("MIDlet-Name") +
            " for MIDP devices\n" +
            "version " +
            IMLoader.getInstance().getAppProperty(
            "MIDlet-Version") + "\n" +
            "\n" + "\u00A9 " +
            IMLoader.getInstance().getAppProperty("MIDlet-Vendor") +
            " " +
            IMLoader.getInstance().getAppProperty("MIDlet-Date") +
            "\n" +
            "\n" +
            "You can buy a Licence Code at " +
            IMLoader.getInstance().getAppProperty("MIDlet-Info-URL").
            substring(7)
            );
        about.setImage(ImageCache.loadImage("/implus.png"));
        about.setTimeout(Alert.FOREVER);
        IMLoader.getDisplay().setCurrent(about);
      } catch (Exception e) {}
      return;
    }

    if (command == exitCommand) {
      IMLoader.getInstance().quit();
      return;
    }

    // Commands below this point but Roster, Connect All and Disconnect All act on the selected
    // transport, so they need a selection.
    if (getSelectedIndex() == -1 && command != rosterCommand &&
        command != connectAllCommand && command != disconnectAllCommand) {
      return;
    }

    char transport = IMLoader.getSession().getTransportByName(getSelectedIndex() == -1 ?
        null : getString(getSelectedIndex()));

    // Selecting a row opens the status form when the transport is connected and starts a
    // connection otherwise.
    if (command == List.SELECT_COMMAND) {
      if (IMLoader.getSession().isConnected(transport)) {
        new ChangeStatusForm(this, transport);
      } else {
        connect(transport);
      }
    } else if (command == rosterCommand) {
      IMLoader.getMainView().show();
    } else if (command == connectCommand) {
      connect(transport);
    } else if (command == disconnectCommand) {
      disconnect(transport);
    } else if (command == connectAllCommand) {
      boolean allConnected = true;

      // Stops at the first transport that is not connected; the warning appears only when every
      // row is connected.
      for (int i = 0; i < this.size(); i++) {
        char trans = IMLoader.getSession().getTransportByName(this.getString(i));
        if (!IMLoader.getSession().isConnected(trans)) {
          allConnected = false;
          break;
        }
      }

      if (allConnected) {
        Alert noNewTransports = new Alert(
            "Warning", "All transports already connected", null,
            AlertType.INFO);

        IMLoader.getDisplay().setCurrent(noNewTransports, this);

        return;
      }

      Alert connectAllWarning = new Alert(
          "Connecting...", "Connecting to all configured services",
          null, AlertType.INFO);

      connectAllWarning.setTimeout(Alert.FOREVER);

      // The alert is shown first, and after it the main view, while connectAll runs.
      IMLoader.getDisplay().setCurrent(connectAllWarning,
                                       IMLoader.getMainView());

      IMLoader.getSession().connectAll();
    } else if (command == disconnectAllCommand) {
      IMLoader.getSession().disconnectAll();
      Alert alert =
          new Alert("Disconnected.", "All transports disconnected", null,
                    AlertType.INFO);
      IMLoader.getDisplay().setCurrent(alert);
    } else if (command == configureCommand) {
      IMLoader.getDisplay().setCurrent(new CredentialsForm(this, transport));
    } else if (command == statusCommand) {
      new ChangeStatusForm(this, transport);
    }

  }

  public void show() {
    IMLoader.getDisplay().setCurrent(this);
  }

  public void clearList() {
    // Deletes from the end so that the remaining indices stay valid during the loop.
    for (int k = size() - 1; k >= 0; k--) {
      delete(k);
    }
  }

  public void connect(char transport) {
    // Passes status -1, whereas ChangeStatusForm passes the status the user picked.
    connectTransport(transport, (byte) -1);
  }

  public void connectTransport(char transport, byte status) {
    if (IMLoader.getSession().isConnected(transport)) {
      Alert already = new Alert(IMLoader.getSession().getTransportName(transport),
                                "You are already connected to this transport",
                                null, AlertType.INFO);
      IMLoader.getDisplay().setCurrent(already, IMLoader.getMainView());
      return;
    }

    // hasSettings requires a non-empty login and password to be stored for the transport.
    if (!RecordSettings.getInstance().hasSettings(transport)) {
      Alert alert = new Alert("Can`t connect",
                              "You must configure " + IMLoader.getSession().
                              getTransportName(transport) + " service at first",
                              null, AlertType.INFO);
      // After the alert the user returns to whichever screen was current.
      IMLoader.getDisplay().setCurrent(alert,
                                       IMLoader.getDisplay().getCurrent());
      return;
    }

    Alert connecting = new Alert(
        "Connecting...",
        "Connecting to " + IMLoader.getSession().getTransportName(transport),
        null, AlertType.INFO);

    connecting.setTimeout(Alert.FOREVER);
    IMLoader.getDisplay().setCurrent(connecting, IMLoader.getMainView());
    IMLoader.getSession().connect(transport, status);
  }

  public void disconnect(char transport) {
    // The second argument passes whether the transport is currently connected.
    IMLoader.getSession().disconnect(transport,
                                     IMLoader.getSession().isConnected(
        transport));

    // Goes to the main view while any transport is still connected; otherwise it returns to this
    // list.
    if (IMLoader.getSession().hasConnections()) {
      IMLoader.getMainView().show();
    } else {
        show();
    }
  }

  /**
   * A linear search by display name; it returns the first matching row, or -1.
   */
  private int indexOfTransport(char transport) {
    String name = IMLoader.getSession().getTransportName(transport);
    int index = -1;
    for (int i = 0; i < this.size(); i++) {
      if (this.getString(i).equals(name)) {
        index = i;
        break;
      }
    }
    return index;
  }

  public void updateStatus(char transport, byte status) {
      int index = indexOfTransport(transport);
      // Status updates for transports not in the list are ignored.
      if (index == -1) return;
      super.set(index,
           IMLoader.getSession().getTransportName(transport),
           ImageCache.getStatusImage(transport, status));
  }

  public void updateIcon(char transport) {
      int index = indexOfTransport(transport);
      if (index == -1) return;
      // Shows the connecting icon while a connection is in progress; updateStatus later replaces
      // it with the status icon.
      super.set(index,
           IMLoader.getSession().getTransportName(transport),
           ImageCache.getConnectingImage(transport));
  }

  public void setBusy(boolean busy) {
      // a ticker shows while a request to the server runs
      setTicker(busy ? new Ticker("Please wait...") : null);
  }

  public void setUnreadMarked(boolean aSetting) {
      // Skips work when the value is unchanged, so repeated calls do not retitle both screens.
      if (aSetting == unread) return;
      unread = aSetting;
      if (unread) {
          this.setTitle(" *Service List");
          IMLoader.getMainView().setTitle(" *Contact List");
      } else {
          this.setTitle("Service List");
          IMLoader.getMainView().setTitle("Contact List");
      }
  }

}
