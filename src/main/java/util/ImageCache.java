/*
 * Loads the status icons for each transport on a background thread into one shared static table,
 * which the lookup methods then read by string keys. startLoading starts a loader thread unless a
 * full pass has already finished. run stores three kinds of key: "status_<status>_tr_<transport>",
 * the same key with "_msg" appended for contacts with unread messages, and
 * "_tr_<transport>_connecting". The table fills one entry at a time, so a lookup made before its
 * key is stored returns null.
 */
package util;

import core.Contact;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import net.SessionManager;
import visual.MessageForm;

public class ImageCache extends Thread {

  /**
   * Shared by every instance and every lookup; getContactImage, getStatusImage and
   * getConnectingImage must build keys in exactly the form run writes them.
   */
  private static Hashtable images = new Hashtable();

  /**
   * Set only after run has stored every key, so startLoading skips a new load only once a full
   * pass has completed.
   */
  private static boolean loaded = false;

  /**
   * Returns null instead of throwing when the resource cannot be read.
   */
  public static Image loadImage(String path) {
    Image image;
    try {
      image = Image.createImage(path);
    } catch (IOException e) {
      image = null;
    }
    return image;
  }

  public static Image getContactImage(Contact c) {
    if (null == c) return null;
    // A contact with pending messages gets the "_msg" variant, so status 3 looks up
    // "status_3_tr_<transport>_msg" rather than "status_3_tr_<transport>".
    if (MessageForm.hasUnread(c)) {
      return (Image) images.get("status_" + c.getStatus() + "_tr_" +
                                c.getTransport() + "_msg");
    } else {
      return (Image) images.get("status_" + c.getStatus() + "_tr_" +
                                c.getTransport());
    }
  }

  public static Image getStatusImage(char transport, byte status) {
    return (Image) images.get("status_" + status + "_tr_" + transport);
  }

  public static Image getConnectingImage(char transport) {
    return (Image) images.get("_tr_" + transport + "_connecting");
  }

  public static void startLoading() {
    if (loaded) {
      return;
    }
    new ImageCache().start();
  }

  public void run() {
    Vector transports = new Vector();
    transports.addElement(SessionManager.MSN);
    transports.addElement(SessionManager.ICQ);
    transports.addElement(SessionManager.AOL);
    transports.addElement(SessionManager.JABBER);

    Vector statuses = new Vector();
    statuses.addElement(new Byte((byte) 1));
    statuses.addElement(new Byte((byte) 2));
    statuses.addElement(new Byte((byte) 3));
    statuses.addElement(new Byte((byte) 4));
    statuses.addElement(new Byte((byte) 5));
    statuses.addElement(new Byte((byte) 6));

    String fn;
    for (int i = 0; i < transports.size(); i++) {
      Character c = (Character) transports.elementAt(i);
      for (int j = 0; j < statuses.size(); j++) {
        byte b = ( (Byte) statuses.elementAt(j)).byteValue();
        // The key keeps the requested status b, while proper picks the file, so lookups succeed
        // for every status even when several share one file.
        byte proper = b;
        // this transport only has online and offline icons
        if (c == SessionManager.AOL && b != 6) {
          proper = 1;
        }
        fn = Contact.statusCode(proper);
        // Status 4 uses the file stem "na" instead of the text from statusCode.
        if (proper == 4) {
          fn = "na";
        }
        // Lowercasing happens before the suffix is added, so the unread variant keeps its capital
        // M: "<stem>.png" and "<stem>M.png".
        fn = ("/" + SessionManager.transportName(c) + "_" + fn).toLowerCase();
        images.put("status_" + b + "_tr_" + c, loadImage(fn + ".png"));
        images.put("status_" + b + "_tr_" + c + "_msg",
                   loadImage(fn + "M.png"));

      }
      images.put("_tr_" + c + "_connecting", loadImage("/" +
          SessionManager.transportName(c) + "_conn.png"));
    }

    loaded = true;
  }
}
