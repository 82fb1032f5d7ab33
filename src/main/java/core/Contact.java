/*
 * Holds one contact's transport, id, display name and status byte, and converts status bytes to
 * display text and to the three-letter codes used in server commands, and back again. getKey joins
 * transport and id into the string that ContactList uses as its hash key, so two Contact objects
 * with the same transport and id stand for the same entry.
 */
package core;

/**
 * Contains contact information such as transport, id, name and status.
 */
public class Contact {
    /** status code: 1 online, 2 away, 3 DND, 4 N/A, 5 invisible, 6 offline */
    private byte status;

    /**
     * transport identifier, see SessionManager.transportName()
     */
    private char transport;

    private String name;
    private String id;

    /**
     * A contact built from transport and id alone uses the id as its display name and starts
     * offline (6).
     */
    public Contact(char transport, String id) {
        this(transport, id, id, (byte) 6);
    }

    public Contact(char transport, String id, String name, byte status) {
        this.transport = transport;
        this.id = id;
        this.name = name;
        this.status = status;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public char getTransport() {
        return transport;
    }

    /**
     * Builds "tr=<transport>;id=<id>"; for example, transport 'I' with id "123" gives
     * "tr=I;id=123". Name and status are not part of the key, so changing them keeps the entry
     * under the same key.
     */
    public String getKey() {
        StringBuffer result = new StringBuffer();
        result.append("tr=");
        result.append(transport);
        result.append(";id=");
        result.append(id);
        return result.toString();
    }

    /**
     * Any value outside 1..5, including 6, 0 and negatives, falls through to "Offline".
     */
    public static String statusText(int status) {
        switch (status) {
            case 1:
                return "Online";
            case 2:
                return "Away";
            case 3:
                return "DND";
            case 4:
                return "NA";
            case 5:
                return "Invisible";
        }
        return "Offline";
    }

    /**
     * Unknown values map to "OFL", the same as 6, so every byte yields a valid code for ChS and
     * Login commands.
     */
    public static String statusCode(byte status) {
        switch (status) {
            case 1:
                return "ONL";
            case 2:
                return "AWY";
            case 3:
                return "DND";
            case 4:
                return "N/A";
            case 5:
                return "INV";
            case 6:
                return "OFL";
        }
        return "OFL";
    }

    /**
     * Inverse of statusCode. Matching is exact and case-sensitive, and null or an unknown code
     * yields 6. As a result, parseStatus(statusCode(s)) returns s for every s from 1 to 6.
     */
    public static byte parseStatus(String status) {
        if ("ONL".equals(status)) {
            return 1;
        }
        else if ("AWY".equals(status)) {
            return 2;
        }
        else if ("DND".equals(status)) {
            return 3;
        }
        else if ("N/A".equals(status)) {
            return 4;
        }
        else if ("INV".equals(status)) {
            return 5;
        }
        else if ("OFL".equals(status)) {
            return 6;
        }
        return 6;
    }

    /**
     * 'S' is not among SessionManager's transport constants.
     */
    public boolean isSystem() {
        return transport == 'S';
    }
}
