package core;

import java.io.*;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The app as MicroEmulator's headless device runs it, against the gateway stand-in on a loopback port. */
public class Phone {
    static {
        // MicroEmulator keeps its file record stores under user.home
        System.setProperty("user.home", new File("target/phone-home").getAbsolutePath());
    }

    final int port;
    final File installs;
    final File jad;
    Process gateway;
    MIDlet midlet;

    public Phone() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        installs = File.createTempFile("installs", ".txt");
        jad = File.createTempFile("app", ".jad");
        String attributes = new String(Files.readAllBytes(new File("src/main/jad/IMLoader.jad").toPath()));
        // The app reads its gateway address from the JAD, so the copy points GATE-URL at the
        // loopback port.
        Files.write(jad.toPath(), attributes.replaceAll("GATE-URL: .*", "GATE-URL: http://127.0.0.1:" + port).getBytes());
        // Clearing the record stores makes each Phone start with no saved install id or settings.
        deleteAll(new File("target/phone-home"));
        startGateway();
    }

    void startGateway() throws Exception {
        gateway = new ProcessBuilder("java", "stubs/Gateway.java", "" + port, "stubs/accounts.txt", installs.getPath())
                .redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
    }

    void stopGateway() throws Exception {
        gateway.destroy();
        // Waiting for the process to exit frees the port before startGateway binds it again.
        gateway.waitFor();
    }

    void start() {
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "--propertiesjad", jad.getPath(), "core.IMLoader"});
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** waits until the current screen shows the text (title, alert, ticker, rows or items); dismisses other alerts after a second */
    Displayable await(String text) throws Exception {
        // 299 rounds of 50 ms give about 15 s. An alert is dismissed every 20 rounds, which is
        // once a second.
        for (int i = 1; i < 300; i++) {
            Displayable d = current();
            if (d != null && text(d).contains(text)) return d;
            if (d instanceof Alert && i % 20 == 0) listener(d).commandAction(Alert.DISMISS_COMMAND, d);
            Thread.sleep(50);
        }
        throw new AssertionError("no screen with " + text + ", but " + text(current()));
    }

    static String text(Displayable d) {
        if (d == null) return "nothing";
        StringBuffer sb = new StringBuffer(d.getClass().getName() + " " + d.getTitle());
        if (d instanceof Alert) sb.append(" " + ((Alert) d).getString());
        if (d.getTicker() != null) sb.append(" " + d.getTicker().getString());
        if (d instanceof TextBox) sb.append(" " + ((TextBox) d).getString());
        for (int i = 0; d instanceof List && i < ((List) d).size(); i++) sb.append(" | " + ((List) d).getString(i));
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
            Item item = ((Form) d).get(i);
            sb.append(" | " + item.getLabel() + (item instanceof StringItem ? ((StringItem) item).getText() : ""));
            if (item instanceof TextField) sb.append(((TextField) item).getString());
        }
        return sb.toString();
    }

    /** the app's own icon for a transport's status */
    Image icon(char transport, int status) throws Exception {
        Class cache = midlet.getClass().getClassLoader().loadClass("util.ImageCache");
        // The status is cast to byte to match the byte.class parameter of getStatusImage.
        return (Image) cache.getMethod("getStatusImage", char.class, byte.class).invoke(null, transport, (byte) status);
    }

    /** polls the gateway now, as the app's poll timer does */
    void poll() throws Exception {
        Object session = midlet.getClass().getMethod("getSession").invoke(null);
        session.getClass().getMethod("sendPing").invoke(session);
    }

    /** starts the app and waits for the Service List with the gateway's four transports */
    void startAndLogin() throws Exception {
        start();
        // Jabber is the fourth transport row, so once it appears the login has finished.
        await("Jabber");
    }

    /** stores a login and password for a transport through Service List > Configure */
    void configure(String service, String login, String password) throws Exception {
        choose(service);
        fire("Configure");
        Form form = (Form) await("Configuring " + service);
        ((TextField) form.get(0)).setString(login);
        ((TextField) form.get(1)).setString(password);
        fire("Save");
        await("Service List");
    }

    /** configures and connects a transport, and waits for the contact list */
    void connect(String service, String login) throws Exception {
        configure(service, login, "secret");
        select(service);
        await("Contact List");
    }

    static int row(List list, String row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) return i;
        }
        return -1;
    }

    void choose(String row) {
        ((List) current()).setSelectedIndex(row((List) current(), row), true);
    }

    /** selects a row on the current list, as the select key does */
    void select(String row) throws Exception {
        choose(row);
        listener(current()).commandAction(List.SELECT_COMMAND, current());
    }

    /** the commands on a screen */
    static Vector commands(Displayable d) throws Exception {
        // Displayable does not offer getCommands publicly, hence setAccessible.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(d);
    }

    /** hands the command with this label, on the current screen, to the screen's listener */
    void fire(String label) throws Exception {
        // Type -1 matches no command type, so only the label selects the command.
        press(label, -1);
    }

    /** presses the device's back key: the current screen's command of type BACK */
    void back() throws Exception {
        // A null label equals no label, so only the BACK type selects the command.
        press(null, Command.BACK);
    }

    void press(String label, int type) throws Exception {
        Displayable d = current();
        for (Object c : commands(d)) {
            // The first matching command in the screen's order is used.
            if (((Command) c).getLabel().equals(label) || ((Command) c).getCommandType() == type) {
                listener(d).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text(d));
    }

    boolean ended() {
        // The MIDlet's context is gone once the app has ended.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static CommandListener listener(Displayable d) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return (CommandListener) listener.invoke(d);
    }

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    String peerSid;
    StringBuffer peerHeard = new StringBuffer();

    /** logs a second account in to the stand-in over HTTP, as the app does */
    void peer(char transport, String login) throws Exception {
        // The regex keeps what is inside inst(...) of the register answer. The sid comes from the
        // first line of the login answer.
        String inst = post("/register", "AskGateOpt lckey() br(TEST)").replaceAll(".*inst\\((.*)\\)", "$1");
        peerSid = post("/login?id=", "Id inst(" + inst + ")").split("\n")[0].replaceAll(".*sid\\((.*)\\)", "$1");
        // The password is sent as the hex of its xor with the sid, the same encoding the app uses.
        peerSays("Login tr(" + transport + ") enc(Cp1252) lgn(" + login + ") pwd(" + protocol.Command.toHex(protocol.Command.xor("secret", peerSid)) + ")");
    }

    /** sends commands as the peer; what comes back is kept in peerHeard */
    void peerSays(String commands) throws Exception {
        peerHeard.append(post("/im?id=" + peerSid, commands)).append('\n');
    }

    /** polls as the peer until it has heard the line, and gives the line */
    String peerAwaits(String start) throws Exception {
        for (int i = 0; i < 100; i++) {
            String[] lines = peerHeard.toString().split("\n");
            for (int j = 0; j < lines.length; j++) {
                if (lines[j].startsWith(start)) return lines[j];
            }
            Thread.sleep(100);
            peerSays("Nop");
        }
        throw new AssertionError("the peer did not hear " + start + " but " + peerHeard);
    }

    /** posts one request to the stand-in the way the app's RequestSender does */
    String post(String path, String body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // writeUTF prefixes a two-byte length and uses modified UTF-8, which matches readUTF on
        // the answer. This limits a body to 65535 encoded bytes.
        new DataOutputStream(http.getOutputStream()).writeUTF(body);
        return new DataInputStream(http.getInputStream()).readUTF();
    }
}
