/*
 * Builds text commands for the server, queues them on one RequestSender, and turns the server's
 * newline-separated reply lines into events for the registered MessageListeners. It tracks which
 * transports are connected, their own statuses, and the transport names the server has announced.
 * The flow starts with login or register sending a request; an Id reply with inst stores the
 * installation id and logs in, and an Id reply with sid switches the connection to "/im" for
 * Login, ChS and Msg commands. On error code 1, the connected transports are saved, all local
 * state is dropped, and the saved transports are logged in again once the next sid arrives.
 */
package net;

import core.Contact;
import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import protocol.Command;

import util.ImageCache;
import util.RecordSettings;

import visual.ErrorForm;
import visual.SettingsForm;

/**
 * This class allows to send any command to server
 */
public class SessionManager {
    /**
     * Returned by getTransportByName when no announced transport has the given name or the name is
     * null.
     */
    public static final Character UNKNOWN = new Character('?');

    /**
     * Transport keys, sent as the tr() parameter in commands and stored as Contact.getTransport
     * values.
     */
    public static final Character MSN = new Character('M');
    public static final Character ICQ = new Character('I');
    public static final Character AOL = new Character('A');
    public static final Character JABBER = new Character('J');

    /** Registered message listeners */
    private Vector listeners;

    /** 
     * (((Character)Transport key) to 
     * (String transport value)) mapping 
     * 
     * */
    private Hashtable transportNames;

    /** Contains all connected transports: %type: Character%  */
    private volatile Vector connectedTransports;

    /** Contains (Character, Byte) pairs */
    private Hashtable statuses;

    /**
     * One sender carries all requests; its path and id are switched between the "/register",
     * "/login" and "/im" phases.
     */
    private RequestSender connection;
    /**
     * Set on error code 1. While it is set, login shows the reconnect alert, and the next sid
     * triggers a re-login of savedTransports.
     */
    private boolean sidLost = false;
    /**
     * Becomes true once any sid has been received, and decides whether a transport error shows
     * ErrorForm or an alert.
     */
    private boolean loggedIn = false;
    /**
     * Snapshot of connectedTransports taken when the session is lost; it is used and then set back
     * to null once the new sid arrives.
     */
    private Object[] savedTransports = null;

    public SessionManager() {
        listeners = new Vector();
        transportNames = new Hashtable();
        connectedTransports = new Vector();
        statuses = new Hashtable();
        connection = new RequestSender(new LineListener() {
            public void onData(String data) {
                int start, end;
                String line;
                // Splits data on '\n'. For example, "Auth tr(I) st(ONL)\nCle ..." yields two
                // lines. A final line without a newline is taken up to the end, a trailing newline
                // adds no extra line, and empty data produces no lines at all.
                for (start = 0; start < data.length(); ) {
                    end = data.indexOf('\n', start);
                    if (end < 0) {
                        line = data.substring(start, data.length());
                        start = data.length();
                    }
                    else {
                        line = data.substring(start, end);
                        start = end + 1;
                    }
                    if (null != line) {
                        handleLine(line.trim());
                    }
                }

            }

            public void handleLine(String line) {
                try {
                    // Any exception thrown while parsing or handling a line ends in the Parser
                    // error alert below, and the remaining lines of the same response are still
                    // handled.
                    Command command = new Command(line);
                    String name = command.getName();

                    // An Id reply can carry inst, sid or both; inst is handled first, so that the
                    // login it triggers sends the newly stored id.
                    if ("Id".equals(name)) {
                        if (command.hasParam("inst")) {
                            // startApp reads this stored value on the next start to choose login
                            // over registration.
                            RecordSettings.getInstance().writeStoredValue(command.getInst());
                            ImageCache.startLoading();
                            // Clearing sidLost before login makes the alert show the normal login
                            // text instead of the reconnect text.
                            sidLost = false;
                            SessionManager.this.login();
                        }
                        if (command.hasParam("sid")) {
                            loggedIn = true;
                            // The session id set here is also the key that buildLogin uses to mask
                            // passwords, so logins built from now on depend on it.
                            connection.setId(command.getSid());
                            connection.setPath("/im");
                            if (sidLost) {
                                // log the saved transports in again
                                String log = "";
                                for (int i = 0; i < savedTransports.length; ++i) {
                                    char tr = ((Character) savedTransports[i]).charValue();
                                    log += buildLogin(tr, (byte)-1);
                                    log += '|';
                                    IMLoader.getVisualManager().updateIcon(tr);
                                    // Sets the same retry level, 3, that connect sets.
                                    RetryScheduler.getInstance().setLevel(tr, 3);
                                }
                                try {
                                    if (!"".equals(log)) {
                                        connection.enqueue(log);
                                    }
                                }
                                catch (Exception exc) {
                                    Alert a = new Alert("ReConnecting error", exc.getMessage(), null, AlertType.ERROR);
                                    a.setTimeout(Alert.FOREVER);
                                    IMLoader.getDisplay().setCurrent(a);
                                }
                                // Recovery runs once; a later sid without a new loss skips this
                                // block.
                                sidLost = false;
                                savedTransports = null;
                            }
                        }
                    }
                    else if ("Transp".equals(name)) {
                        // Each Transp line adds or overwrites one key-to-name entry, and every
                        // listener then receives the whole table.
                        Character key = new Character(command.getTr());
                        String transp = command.getDesc();
                        transportNames.put(key, transp);
                        for (int i = 0; i < listeners.size(); ++i) {
                            MessageListener listener = (MessageListener) listeners.elementAt(i);
                            listener.onTransports(transportNames);
                        }
                    }
                    else if ("Auth".equals(name)) {
                        byte status = Contact.parseStatus(command.getSt());
                        // From here on, isConnected is true for this transport, and connect
                        // ignores it.
                        connectedTransports.addElement(new Character(command.getTr()));
                        statuses.put(new Character(command.getTr()), new Byte(status));
                        for (int i = 0; i < listeners.size(); ++i) {
                            MessageListener listener = (MessageListener) listeners.elementAt(i);
                            listener.onConnected(command.getTr(), status);
                        }
                    }
                    else if ("Cle".equals(name)) {
                        // The nickname from the line becomes the name, while status stays at
                        // offline (6) from the two-argument constructor.
                        Contact contact = new Contact(command.getTr(), command.getId());
                        contact.setName(command.getNick());
                        for (int i = 0; i < listeners.size(); ++i) {
                            MessageListener listener = (MessageListener) listeners.elementAt(i);
                            listener.onContact(contact);
                        }
                    }
                    else if ("St".equals(name)) {
                        // A contact built here has its id as its name, which is why ContactList
                        // copies only the status onto the stored entry.
                        Contact contact = new Contact(command.getTr(), command.getId());
                        contact.setStatus(Contact.parseStatus(command.getSt()));
                        for (int i = 0; i < listeners.size(); ++i) {
                            MessageListener listener = (MessageListener) listeners.elementAt(i);
                            listener.onContactStatus(contact);
                        }
                    }
                    else if ("Msg".equals(name)) {
                        // The sender is passed as a new contact with only transport and id set, so
                        // its name is the id and its status offline.
                        Contact contact = new Contact(command.getTr(), command.getId());
                        for (int i = 0; i < listeners.size(); ++i) {
                            MessageListener listener = (MessageListener) listeners.elementAt(i);
                            listener.onMessage(contact, command.getText());
                        }
                    }
                    else if ("Err".equals(name)) {
                        byte errCode = command.getCode();
                        // Codes 20 through 29 show an alert that returns to the service list; code
                        // 1 starts session recovery; every other code goes to the listeners'
                        // onError.
                        switch (errCode) {
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29: {
                                Alert a = new Alert("Error #" + errCode, command.getDesc(), null, AlertType.ERROR);
                                a.setTimeout(Alert.FOREVER);
                                IMLoader.getDisplay().setCurrent(a, IMLoader.getVisualManager());
                            }; break;
                            case 1: {
                                // session id lost: remember connected transports, unless a loss before
                                // has cleared them already, and log in again
                                if (!sidLost) {
                                    savedTransports = new Object[connectedTransports.size()];
                                    connectedTransports.copyInto(savedTransports);
                                }
                                sidLost = true;
                                loggedIn = false;
                                SessionManager.this.login();
                                // Drops all local state without sending ChS commands; this empties
                                // connectedTransports, which is why the snapshot above has to be
                                // taken first.
                                disconnectAllNotify(false);

                            }; break;
                            default: {
                                for (int i = 0; i < listeners.size(); ++i) {
                                    MessageListener listener = (MessageListener) listeners.elementAt(i);
                                    listener.onError(command.getDesc());
                                }
                            }
                        }

                    }
                    else if ("Fail".equals(name)) {
                        String rsn = null;
                        if (command.hasParam("rsn")) {
                            rsn = command.getRsn();
                        }
                        // code stays 0 when the parameter is absent, so only an explicit code 5
                        // takes the first branch.
                        byte code = 0;
                        if (command.hasParam("code")) {
                            code = command.getCode();
                        }
                        if (code == 5) {
                            // Code 5 drops every transport locally and shows ErrorForm; any other
                            // failure is passed to the listeners per transport along with the
                            // reason, which may be null.
                            disconnectAllNotify(false);
                            new ErrorForm((byte)2, rsn);
                        }
                        else {
                            for (int i = 0; i < listeners.size(); ++i) {
                                MessageListener listener = (MessageListener) listeners.elementAt(i);
                                listener.onLoginFailed(command.getTr(), rsn);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    Alert a = new Alert("Parser error", e.getMessage(), null, AlertType.ERROR);
                    a.setTimeout(Alert.FOREVER);
                    IMLoader.getDisplay().setCurrent(a);
                }
            }

            public void onError(String message) {
                // Before any sid has arrived, errors go to ErrorForm. Afterwards, an alert is
                // shown and the retry level is lowered for each known transport that is not
                // connected.
                if (!loggedIn) {
                    new ErrorForm((byte)1, message);
                }
                else {
                    Alert a = new Alert("Http error", message, null, AlertType.ERROR);
                    a.setTimeout(Alert.FOREVER);
                    IMLoader.getDisplay().setCurrent(a, IMLoader.getVisualManager());
                    resetUnconnectedTransports();
                }
            }
        });
    }

    public void addListener(MessageListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Fixed mapping for the four known transport keys; any other key, including UNKNOWN or null,
     * gives "". Unlike getTransportName, it ignores the names announced by the server.
     */
    public static String transportName(Character transp) {
        if (MSN.equals(transp)) {
            return "msn";
        }
        else if (ICQ.equals(transp)) {
            return "icq";
        }
        else if (AOL.equals(transp)) {
            return "aol";
        }
        else if (JABBER.equals(transp)) {
            return "jbr";
        }
        else {
            return "";
        }
    }

    /**
     * Returns the name from a Transp line, or null if that transport was never announced.
     */
    public String getTransportName(char transport) {
        return (String) transportNames.get(new Character(transport));
    }

    /**
     * Scans the announced names one by one; if two keys share a name, the one returned depends on
     * the Hashtable's enumeration order.
     */
    public char getTransportByName(String name) {
        if (null == name) {
            return UNKNOWN.charValue();
        }
        Enumeration keyz = transportNames.keys();
        while (keyz.hasMoreElements()) {
            Object key = keyz.nextElement();
            if (name.equals(transportNames.get(key))) {
                return ((Character) key).charValue();
            }
        }
        return UNKNOWN.charValue();
    }

    public void register(String licenseKey) {
        // This empty Canvas exists only to read the drawable screen size sent in the request.
        Canvas canvas = new Canvas() {
            public void paint(Graphics g) {
            }
        };

        // Each device property is sent as name(value); a null system property becomes the text
        // "null" through string concatenation. pltime gives the poll interval in seconds rather
        // than milliseconds.
        String request =
                "AskGateOpt " +
                "lckey(" + licenseKey + ") " +
                "br(MAINFULL-TRIAL) " +
                "ver(" + IMLoader.getInstance().getAppProperty("MIDlet-Version") + ") " +
                "clrs(" + IMLoader.getDisplay().numColors() + ") " +
                "cnwdt(" + canvas.getWidth() + ") " +
                "cnhgt(" + canvas.getHeight() + ") " +
                "conf(" + System.getProperty("microedition.configuration") + ") " +
                "prf(" + System.getProperty("microedition.profiles") + ") " +
                "plt(" + System.getProperty("microedition.platform") + ") " +
                "loc(" + System.getProperty("microedition.locale") + ") " +
                "enc(" + System.getProperty("microedition.encoding") + ") " +
                "pltime(" + (SettingsForm.pollIntervalMs / 1000) + ")";

        Alert a = new Alert(
                "IM+MIDP v" + IMLoader.getInstance().getAppProperty("MIDlet-Version"),
                "Registering\nPlease wait...\n\n\u00A9 Acme Soft",
                null, AlertType.INFO);
        a.setTimeout(Alert.FOREVER);

        IMLoader.getDisplay().setCurrent(IMLoader.getVisualManager());
        IMLoader.getDisplay().setCurrent(a, IMLoader.getVisualManager());

        try {
            // The path must be set before enqueue so the request goes to "/register".
            connection.setPath("/register");
            connection.enqueue(request);
        }
        catch (Exception exc) {
            Alert a1 = new Alert("Register error", exc.getMessage(), null, AlertType.ERROR);
            a1.setTimeout(Alert.FOREVER);
            IMLoader.getDisplay().setCurrent(a1);
        }
    }

    private String buildLogin(char transport, byte initStatus) {
        // Reads the saved login, password and encoding flag for the transport; enc "1" selects
        // Cp1251, and anything else selects Cp1252.
        Hashtable settings = RecordSettings.getInstance().loadSettings(transport);
        String login = (String)settings.get("login");
        String password = (String)settings.get("password");
        String encoding;
        if ("1".equals(settings.get("enc")))
        	encoding = "Cp1251";
        else
        	encoding = "Cp1252";

        // The password is XORed with the current connection id and hex-encoded, so the result
        // depends on the id set at that moment. An initStatus of -1 omits st(); any other value
        // goes through Contact.statusCode.
        return "Login tr(" + transport + ") "
                + "enc(" + encoding + ") " 
                + "lgn(" + login + ") "
                + "pwd(" + Command.toHex(Command.xor(password, connection.getId())) + ") "
                + (initStatus == -1 ? "" : ("st(" + Contact.statusCode(initStatus) + ")"));
    }

    public void connect(char transport, byte initStatus) {
        // Does nothing for a transport already marked connected; a transport only counts as
        // connected once an Auth line for it arrives.
        if (connectedTransports.contains(new Character(transport))) {
            return;
        }

        try {
            IMLoader.getVisualManager().updateIcon(transport);
            connection.enqueue(buildLogin(transport, initStatus));
            RetryScheduler.getInstance().setLevel(transport, 3);
        }
        catch (Exception exc) {
            Alert a1 = new Alert("Connecting error", exc.getMessage(), null, AlertType.ERROR);
            a1.setTimeout(Alert.FOREVER);
            IMLoader.getDisplay().setCurrent(a1);
        }
    }

    public void disconnect(char transport, boolean immediately) {
        // Local state is cleared afterwards whether or not the ChS command could be queued: the
        // transport leaves connectedTransports, its contacts are removed, and its status becomes
        // offline (6). When immediately is false, no command is sent at all.
        try {
            RetryScheduler.getInstance().setLevel(transport, 1);
            if (immediately) {
                connection.enqueue(
                        "ChS tr(" + transport + ") "
                        + "st(" + Contact.statusCode((byte) 6) + ")");
            }
        }
        catch (Exception exc) {
            Alert a1 = new Alert("Disconnect error", exc.getMessage(), null, AlertType.ERROR);
            a1.setTimeout(Alert.FOREVER);
            IMLoader.getDisplay().setCurrent(a1);
        }
        connectedTransports.removeElement(new Character(transport));
        IMLoader.getContacts().removeByTransport(transport);
        statuses.put(new Character(transport), new Byte((byte) 6));
        IMLoader.getVisualManager().updateStatus(transport, (byte) 6);
    }

    /**
     * Sends a single '|'-joined request that logs in every announced transport with saved settings
     * that is not yet connected; transports never seen in a Transp line are skipped.
     */
    public void connectAll() {
        Enumeration keyz = transportNames.keys();
        String log = "";

        while (keyz.hasMoreElements()) {
            char transport = ((Character)keyz.nextElement()).charValue();
            if (RecordSettings.getInstance().hasSettings(transport) && !isConnected(transport)) {
                log += buildLogin(transport, (byte)-1);
                log += '|';
                IMLoader.getVisualManager().updateIcon(transport);
                RetryScheduler.getInstance().setLevel(transport, 3);
            }
        }
        try {
            if (!"".equals(log)) {
                connection.enqueue(log);
            }
        }
        catch (Exception exc) {
            Alert a1 = new Alert("ConnectAll error", exc.getMessage(), null, AlertType.ERROR);
            a1.setTimeout(Alert.FOREVER);
            IMLoader.getDisplay().setCurrent(a1);
        }
    }

    public void disconnectAll() {
        disconnectAllNotify(true);
    }

    /**
     * Marks each connected transport offline, lowers its retry level to 1, and builds one
     * '|'-joined ChS offline request, which is sent only when notify is true. The error code 1 and
     * Fail code 5 paths pass false.
     */
    public void disconnectAllNotify(boolean notify) {
        String log = "";

        Enumeration keyz = connectedTransports.elements();
        while (keyz.hasMoreElements()) {
            Character transport = (Character)keyz.nextElement();
            log += "ChS tr(" + transport + ") "
                   + "st(" + Contact.statusCode((byte) 6) + ")";
            log += '|';
            statuses.put(transport, new Byte(
                    (byte) 6));
            RetryScheduler.getInstance().setLevel(transport.charValue(), 1);
            IMLoader.getVisualManager().updateStatus(transport.charValue(), (byte) 6);
        }

        try {
            if (!"".equals(log) && notify) {
                connection.enqueue(log);
            }
            // These run only when the enqueue above succeeds or is skipped; if it throws, the
            // statuses already read offline, but the transports stay listed as connected.
            connectedTransports.removeAllElements();
            IMLoader.getContacts().clear();
        }
        catch (Exception exc) {
            Alert a1 = new Alert("DisConnectAll error", exc.getMessage(), null, AlertType.ERROR);
            a1.setTimeout(Alert.FOREVER);
            IMLoader.getDisplay().setCurrent(a1);
        }
    }

    public boolean isConnected(char transport) {
        return connectedTransports.contains(new Character(transport));
    }

    public boolean hasConnections() {
        return !connectedTransports.isEmpty();
    }

    public byte getStatus(char transport) {
        // A transport never seen reports offline (6).
        Byte status = (Byte) statuses.get(new Character(transport));
        if (null == status) {
            return 6;
        }
        return status.byteValue();
    }

    /**
     * The status is stored locally only after the command has been queued, so a failed enqueue
     * leaves the previous status in place.
     */
    public void setStatus(char transport, byte status) {
        String command =
                "ChS tr(" + transport + ") "
                + "st(" + Contact.statusCode(status) + ")";

        try {
            connection.enqueue(command);
            statuses.put(new Character(transport), new Byte(status));
        }
        catch (Exception exc) {
            Alert a1 = new Alert("SetStatus error", exc.getMessage(), null, AlertType.ERROR);
            a1.setTimeout(Alert.FOREVER);
            IMLoader.getDisplay().setCurrent(a1);
        }
    }

    public void sendMessage(Contact contact, String text) {
        // A null contact sends nothing. The text goes through Command.escape before being wrapped
        // in text(), and sending raises the transport's retry level to 3.
        if (null == contact) {
            return;
        }
        String command =
                "Msg tr(" + contact.getTransport() + ") "
                + "id(" + contact.getId() + ") "
                + "text(" + Command.escape(text) + ")";

        try {
            connection.enqueue(command);
            RetryScheduler.getInstance().setLevel(contact.getTransport(), 3);
        }
        catch (Exception exc) {
            Alert a1 = new Alert("SendMessage error", exc.getMessage(), null, AlertType.ERROR);
            a1.setTimeout(Alert.FOREVER);
            IMLoader.getDisplay().setCurrent(a1);
        }
    }

    /**
     * A ping is an empty request body, queued like any other command.
     */
    public void sendPing() {
        sendRaw("");
    }

    /**
     * Called after an HTTP error once logged in; lowers the retry level to 1 for each of the four
     * known transports that is not connected.
     */
    private void resetUnconnectedTransports() {
        if (!isConnected(ICQ.charValue())) {
            RetryScheduler.getInstance().setLevel(ICQ.charValue(), 1);
        }
        if (!isConnected(AOL.charValue())) {
            RetryScheduler.getInstance().setLevel(AOL.charValue(), 1);
        }
        if (!isConnected(MSN.charValue())) {
            RetryScheduler.getInstance().setLevel(MSN.charValue(), 1);
        }
        if (!isConnected(JABBER.charValue())) {
            RetryScheduler.getInstance().setLevel(JABBER.charValue(), 1);
        }
    }

    private final void sendRaw(String command) {
        try {
            connection.enqueue(command);
        }
        catch (Exception exc) {
            Alert a1 = new Alert("Program error", exc.getMessage(), null, AlertType.ERROR);
            a1.setTimeout(Alert.FOREVER);
            IMLoader.getDisplay().setCurrent(a1);
        }
    }

    /**
     * Shows the normal alert or the reconnect alert, depending on sidLost, then sends the stored
     * installation id to "/login". The sid in the reply then switches the connection to "/im".
     */
    public void login() {
        String title = (!sidLost) ?
                ("IM+MIDP v" + IMLoader.getInstance().getAppProperty("MIDlet-Version")) :
                "Invalid SID";
        String body = (!sidLost) ?
                "Logging in to server\nPlease wait...\n\n\u00A9 Acme Soft" :
                "Connection to server lost, reconnecting...";
        Alert a = new Alert(title, body, null, AlertType.INFO);
        a.setTimeout(Alert.FOREVER);
        // The service list becomes current first, then the alert is shown over it with the list as
        // the screen that follows.
        IMLoader.getDisplay().setCurrent(IMLoader.getVisualManager());
        IMLoader.getDisplay().setCurrent(a, IMLoader.getVisualManager());
        connection.setPath("/login");
        sendRaw("Id inst(" + RecordSettings.getInstance().readStoredValue() + ")");
    }

    public RequestSender getConnection() {
        return connection;
    }
}
