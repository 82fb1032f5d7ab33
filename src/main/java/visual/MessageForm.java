/*
 * Queues incoming messages per sender and shows them one at a time, with Next and Prev paging. A
 * static table keyed by contact key tracks which senders have unread messages. registerListener
 * hooks the session: each message goes to the sender's form, which is created on the first
 * message, then raises the unread marker and shows an alert that leads to the form. Closing a
 * message removes it; once the last one is gone, the sender leaves the table, the marker is
 * recomputed and the display returns to the screen captured at construction.
 */
package visual;

import core.Contact;
import core.IMLoader;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

import net.MessageListener;

public class MessageForm extends Form implements CommandListener {

  private Command closeCommand = new Command("Close", Command.STOP, 1);
  private Command replyCommand = new Command("Reply", Command.SCREEN, 2);
  private Command rosterCommand = new Command("Roster", Command.SCREEN, 3);
  private Command nextCommand = new Command("Next", Command.SCREEN, 4);
  private Command prevCommand = new Command("Prev", Command.SCREEN, 5);

  private StringItem messageItem;
  private Vector messages = new Vector();
  /**
   * Stays -1 until the first message arrives; after that it stays within 0 to size-1.
   */
  private int index = -1;
  private Displayable returnTo = null;
  private Contact contact = null;

  /**
   * Shared by all forms; it holds one entry per sender key with unread messages. ImageCache uses
   * hasUnread on it to choose the message icons.
   */
  private static Hashtable pendingMessages = new Hashtable();

  public MessageForm(Contact contact, boolean isUnknown) {
    super("");
    this.contact = contact;

    // The return screen is fixed now: the service list if it is on screen, otherwise the main
    // view.
    if (IMLoader.getDisplay().getCurrent().equals(IMLoader.getVisualManager())) {
      returnTo = IMLoader.getVisualManager();
    } else {
      returnTo = IMLoader.getMainView();
    }

    messageItem = new StringItem("", "");
    this.append(messageItem);
    this.addCommand(closeCommand);
    // System contacts get no Reply command, and senders missing from the contact list get no
    // Roster command.
    if (!this.contact.isSystem()) {
      this.addCommand(replyCommand);
    }

    if (!isUnknown) {
      this.addCommand(rosterCommand);
    }

    this.setCommandListener(this);
  }

  public static void registerListener() {
    IMLoader.getSession().addListener(new MessageListener() {
      public void onMessage(Contact c, String message) {
        boolean isUnknown = false;

        Contact sender = IMLoader.getContacts().getContact(c.getKey());
        // A sender missing from the contact list is represented by the message's own contact
        // object and marked unknown.
        if (null == sender) {
          sender = c;
          isUnknown = true;
        }

        MessageForm m;
        m = (MessageForm) getPendingMessages().get(sender.getKey());
        if (null == m) {
          m = new MessageForm(sender, isUnknown);
          getPendingMessages().put(sender.getKey(), m);
        }
        m.addMessage(message);
        IMLoader.getVisualManager().setUnreadMarked(true);

        IMLoader.getDisplay().setCurrent(
            new Alert(
            "New message",
            "You received message from " + sender.getName(),
            null, AlertType.INFO), m);

        // Runs after the form is registered, so hasUnread is already true and the contact's icon
        // switches to the "_msg" variant.
        IMLoader.getMainView().refreshContact(sender);
      }
    });
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == closeCommand) {
      closeMessage();
    } else if (command == replyCommand) {
      SendMessageBox.open(this, contact);
      SendMessageBox.findBox(contact).setParent(this);
    } else if (command == nextCommand) {
      // Moves forward but stops at the last message; Prev below stops at the first.
      index++;
      if (index >= messages.size()) {
        index = messages.size() - 1;
      }
      updateDisplay();
    } else if (command == prevCommand) {
      index--;
      if (index < 0) {
        index = 0;
      }
      updateDisplay();
    } else if (command == rosterCommand) {
      IMLoader.getMainView().show();
    }
  }

  public void show() {
    IMLoader.getDisplay().setCurrent(this);
  }

  public void addMessage(String message) {
    // Only the first message moves the index. Later ones are appended without changing it, so the
    // message being read stays on screen while the counter grows.
    if (index == -1) {
      index = 0;
    }
    messages.addElement(message);
    updateDisplay();
  }

  private void closeMessage() {
    // Does nothing when no message is shown.
    if (index < 0 || index >= messages.size()) {
      return;
    }

    messages.removeElementAt(index);
    // Removing the last element steps back one; otherwise the next message slides into the same
    // index.
    if (index >= messages.size()) {
      index = messages.size() - 1;
    }
    if (messages.size() > 0) {
      updateDisplay();
    } else {
      pendingMessages.remove(contact.getKey());
      IMLoader.getVisualManager().setUnreadMarked(!pendingMessages.isEmpty());
      // In online-only mode, a known contact whose status is 6 is removed from the main view once
      // its messages are cleared.
      if (SettingsForm.onlineOnly &&
          null != IMLoader.getContacts().getContact(contact.getKey()) &&
          IMLoader.getContacts().getContact(contact.getKey()).getStatus() ==
          6) {
        IMLoader.getMainView().removeContact(contact);
      }
      IMLoader.getMainView().refreshContact(contact);
      IMLoader.getDisplay().setCurrent(returnTo);
    }
  }

  public static boolean hasUnread(Contact c) {
    if (null == c) {
      return false;
    }
    return pendingMessages.containsKey(c.getKey());
  }

  public static void showUnread(Contact c) {
    if (hasUnread(c)) {
      IMLoader.getDisplay().setCurrent( (MessageForm) pendingMessages.get(c.
          getKey()));
    } else {
      IMLoader.getDisplay().setCurrent(
          new Alert("No Messages",
                    "There are no unread messages from this user",
                    null, AlertType.INFO));
    }
  }

  public void updateDisplay() {
    messageItem.setText("" + messages.elementAt(index));

    // For example, index 1 of 4 messages gives the title "1 < mes #2 > 2".
    int nLeft = index;
    int nRight = messages.size() - index - 1;
    String pref = "";
    if (nLeft > 0) {
      pref = pref + nLeft + " < ";
    }
    pref += "mes #" + (index + 1);
    if (nRight > 0) {
      pref += " > " + nRight;
    }
    this.setTitle(pref + "\nFrom: " + contact.getName());
    if (contact.isSystem()) {
      this.setTicker(new Ticker("System message"));
    }

    // Next and Prev are shown only where a move is possible; adding a command that is already
    // present has no effect in lcdui.
    if (messages.size() == 1) {
      this.removeCommand(nextCommand);
      this.removeCommand(prevCommand);
    } else {
      if (index != messages.size() - 1) {
        this.addCommand(nextCommand);
      } else {
        this.removeCommand(nextCommand);
      }
      if (index != 0) {
        this.addCommand(prevCommand);
      } else {
        this.removeCommand(prevCommand);
      }
    }
  }

  public void redisplay() {
    IMLoader.getDisplay().setCurrent(this);
  }

  public void dismissAndContinue() {
    closeMessage();
    // When the last message was closed, closeMessage has already shown returnTo; the main view
    // then replaces it.
    if (messages.size() == 0) {
      IMLoader.getMainView().show();
    } else {
      IMLoader.getDisplay().setCurrent(this);
    }
  }

  static Hashtable getPendingMessages() {
    return pendingMessages;
  }
}
