/*
 * Persists per-transport key/value settings in RMS record stores named "im_tr_settings" plus the
 * transport char, one UTF-encoded "key\nvalue" string per record. It also keeps one extra string
 * at record id 3 of the "ImMIDPSettings" store. saveSettings reconciles a store with a table,
 * loadSettings reads every record back, and hasSettings checks that login and password are present
 * and non-empty. Most failures are swallowed: loading then yields an empty or partial table, and
 * reading the stored value yields null.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordSettings {

  /**
   * Created lazily on first getInstance call; the class keeps no other state.
   */
  private static volatile RecordSettings instance = null;

  private RecordSettings() {
  }

  public static RecordSettings getInstance() {
    if (null == instance) {
      instance = new RecordSettings();
    }
    return instance;
  }

  // Each record holds one "key\nvalue" pair; matching records are kept,
  // stale ones deleted and the remaining new pairs appended.
  public void saveSettings(char transport, Hashtable settings) {
    RecordStore rs = null;
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    RecordEnumeration re = null;
    String row = null;
    String value = null;
    String newRow = null;
    int recordId;
    String key;
    Object newKey;
    try {
      // Opened with create set to true, so the first save for a transport creates its store.
      rs = RecordStore.openRecordStore("im_tr_settings" + transport, true);

      re = rs.enumerateRecords(null, null, false);

      // An empty table means wipe: every record in the store is deleted.
      if (settings.size() > 0) {
        while (re.hasNextElement()) {
          recordId = re.nextRecordId();
          byte[] b = rs.getRecord(recordId);
          bais = new ByteArrayInputStream(b);
          dis = new DataInputStream(bais);
          row = dis.readUTF();
          // The split is at the first newline, so a value may contain newlines but a key may not.
          // A record with no newline makes substring throw, which ends the save through the catch
          // block.
          key = row.substring(0, row.indexOf("\n"));
          value = row.substring(row.indexOf("\n") + 1);
          // For example, a stored "login\nbob" with login=bob in the table keeps the record; with
          // login=alice the record is deleted and the new row is appended below. After the first
          // match removes the key, a second identical record no longer matches and is deleted.
          if (settings.containsKey(key) &&
              settings.get(key).equals(value)) {
            // This removes entries from the caller's table. Only changed or new pairs are left to
            // append.
            settings.remove(key);
          } else {
            rs.deleteRecord(recordId);
          }
        }

        Enumeration keys = settings.keys();
        while (keys.hasMoreElements()) {
          baos = new ByteArrayOutputStream();
          dos = new DataOutputStream(baos);
          newKey = keys.nextElement();
          // Keys and values are joined through string concatenation, so non-String values are
          // stored by their toString and come back from loadSettings as Strings.
          newRow = newKey + "\n" + settings.get(newKey);
          dos.writeUTF(newRow);
          rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
        }
      } else {
        while (re.hasNextElement()) {
          rs.deleteRecord(re.nextRecordId());
        }
      }

      // Any failure is swallowed; the store is closed either way.
      rs.closeRecordStore();
    } catch (Exception ignored) {
      if (null != rs) try { rs.closeRecordStore(); } catch (Exception e) { }
    }
  }


  public Hashtable loadSettings(char transport) {
    Hashtable ht = new Hashtable();
    RecordStore rs = null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    RecordEnumeration re = null;
    String row = null;
    String key = null;

    try {
      // Opened with create set to false; a missing store throws RecordStoreException, and the
      // caller gets an empty table.
      rs = RecordStore.openRecordStore("im_tr_settings" + transport, false);

      re = rs.enumerateRecords(null, null, false);
      if (re.numRecords() > 0) {
        while (re.hasNextElement()) {
          byte[] b = re.nextRecord();
          bais = new ByteArrayInputStream(b);
          dis = new DataInputStream(bais);
          row = dis.readUTF();
          key = row.substring(0, row.indexOf("\n"));
          // If two records share a key, whichever the enumeration returns later wins.
          ht.put(key, row.substring(row.indexOf("\n") + 1));
        }
      }

      rs.closeRecordStore();
    } catch (RecordStoreException not_found) {
    } catch (Exception ignored) {
    }

    return ht;
  }


  public boolean hasSettings(char transport) {
    RecordStore rs = null;
    RecordEnumeration re = null;
    try {
      rs = RecordStore.openRecordStore("im_tr_settings" + transport, false);
      re = rs.enumerateRecords(null, null, false);

      if (re.numRecords() <= 0) {
        rs.closeRecordStore();
        return false;
      } else {
        rs.closeRecordStore();
        // loadSettings reopens the same store itself, so this copy is closed first.
        Hashtable ht = loadSettings(transport);
        // A transport counts as configured only when both password and login exist and are not
        // empty.
        if ("".equals(ht.get("password")) || null == ht.get("password")) {
          return false;
        }
        if ("".equals(ht.get("login")) || null == ht.get("login")) {
          return false;
        }
      }

    } catch (RecordStoreException not_found) {
      // Reached when the store does not exist yet, meaning the transport was never saved.
      return false;
    }

    return true;
  }

  public String readStoredValue() {
    RecordStore rs = null;
    String res = null;
    DataInputStream dis = null;
    ByteArrayInputStream bais = null;

    try {
      // The value lives in the fixed slot with record id 3; a missing store or record yields null.
      rs = RecordStore.openRecordStore("ImMIDPSettings", false);
      byte[] b = rs.getRecord(3);
      bais = new ByteArrayInputStream(b);
      dis = new DataInputStream(bais);
      res = dis.readUTF();
      rs.closeRecordStore();
    } catch (Exception ignored) {
      res = null;
    }
    return res;
  }

  public void writeStoredValue(String value) {
    RecordStore rs = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      rs = RecordStore.openRecordStore("ImMIDPSettings", true);
      dos.writeUTF(value);
      // setRecord throws InvalidRecordIDException when record 3 does not exist yet, which leads to
      // the branch below.
      rs.setRecord(3, baos.toByteArray(), 0, baos.toByteArray().length);
      rs.closeRecordStore();
    } catch (InvalidRecordIDException e) {
      int curRec = 0;
      try {
        // add placeholder records until record id 3 exists
        while (curRec != 3) {
          // In a fresh store the ids come back as 1, 2 and 3, so two filler records are added,
          // then a third that the value overwrites.
          curRec = rs.addRecord(new byte[1], 0, 1);
        }
        rs.setRecord(3, baos.toByteArray(), 0, baos.toByteArray().length);
        rs.closeRecordStore();
      } catch (Exception ignored) {
      }
    } catch (Exception ignored) {
    }
  }
}
