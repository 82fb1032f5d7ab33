// Stand-in for the IM gateway server that the MIDlet reaches over HTTP (the real one can't be had).
// It keeps installations, sessions and the accounts of stubs/accounts.txt, and passes logins,
// statuses and messages between the sessions. Start: java stubs/Gateway.java PORT [ACCOUNTS] [INSTALLS]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

public class Gateway {
    static final long TRIAL_MS = 30L * 24 * 60 * 60 * 1000;
    static final String[][] TRANSPORTS = {{"M", "MSN"}, {"I", "ICQ"}, {"A", "AOL"}, {"J", "Jabber"}};

    /** "tr login" to {password, nick}, in file order */
    static final Map<String, String[]> accounts = new LinkedHashMap<>();
    /** installation id to its registration time */
    static final Map<String, Long> installs = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static Path installsFile;

    static class Session {
        String inst;
        /** transport to {login, status} of the account online in this session */
        Map<String, String[]> online = new HashMap<>();
        List<String> queue = new ArrayList<>();
    }

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/accounts.txt"))) {
            String[] f = line.trim().split(" +", 4);
            if (f.length == 4 && !line.startsWith("#")) accounts.put(f[0] + " " + f[1], new String[] {f[2], f[3]});
        }
        installsFile = Paths.get(args.length > 2 ? args[2] : "stubs/installs.txt");
        if (Files.exists(installsFile)) {
            for (String line : Files.readAllLines(installsFile)) {
                String[] f = line.split(" ");
                if (f.length == 2) installs.put(f[0], Long.valueOf(f[1]));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Gateway::handle);
        server.start();
        System.out.println("Gateway stand-in on port " + args[0]);
    }

    static void handle(HttpExchange ex) throws IOException {
        String body = new DataInputStream(ex.getRequestBody()).readUTF();
        String query = ex.getRequestURI().getQuery();
        String sid = query != null && query.startsWith("id=") ? query.substring(3) : "";
        List<String> out = new ArrayList<>();
        synchronized (Gateway.class) {
            answer(ex.getRequestURI().getPath(), sid, parse(body), out);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(String.join("\n", out));
        ex.sendResponseHeaders(200, bytes.size());
        ex.getResponseBody().write(bytes.toByteArray());
        ex.close();
    }

    static void answer(String path, String sid, List<Map<String, String>> commands, List<String> out) throws IOException {
        if (path.endsWith("/register")) {
            // every installation is a trial, whatever licence key it sends
            String inst = "inst_" + UUID.randomUUID().toString().replace("-", "");
            long now = System.currentTimeMillis();
            installs.put(inst, now);
            Files.write(installsFile, (inst + " " + now + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            out.add("Id inst(" + inst + ")");
            return;
        }
        if (path.endsWith("/login") && !commands.isEmpty() && "Id".equals(commands.get(0).get(""))) {
            String inst = commands.get(0).get("inst");
            if (trialOver(inst, out)) return;
            Session session = new Session();
            session.inst = inst;
            sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, session);
            out.add("Id sid(" + sid + ")");
            for (String[] t : TRANSPORTS) out.add("Transp tr(" + t[0] + ") desc(" + t[1] + ")");
            return;
        }
        Session session = sessions.get(sid); // any other request is a session's, whatever its path
        if (session == null) {
            out.add("Err code(1) desc(Unknown session)");
            return;
        }
        if (trialOver(session.inst, out)) return;
        for (Map<String, String> c : commands) {
            String name = c.get(""), tr = c.get("tr");
            if ("Login".equals(name)) {
                String login = c.get("lgn"), st = c.getOrDefault("st", "ONL");
                String[] account = accounts.get(tr + " " + login);
                if (account == null || !account[0].equals(xor(fromHex(c.get("pwd")), sid))) {
                    out.add("Fail tr(" + tr + ") code(2) rsn(Wrong login or password)");
                    continue;
                }
                Session older = sessionOf(tr, login);
                if (older != null) older.online.remove(tr); // an account is online in one session at a time
                session.online.put(tr, new String[] {login, st});
                out.add("Auth tr(" + tr + ") st(" + st + ")");
                for (Map.Entry<String, String[]> a : accounts.entrySet()) {
                    String other = a.getKey().substring(2);
                    if (!a.getKey().startsWith(tr + " ") || other.equals(login)) continue;
                    out.add("Cle tr(" + tr + ") id(" + escape(other) + ") nick(" + escape(a.getValue()[1]) + ")");
                    Session peer = sessionOf(tr, other);
                    if (peer != null) out.add("St tr(" + tr + ") id(" + escape(other) + ") st(" + peer.online.get(tr)[1] + ")");
                }
                tell(session, tr, login, st);
            } else if ("ChS".equals(name) && session.online.containsKey(tr)) {
                String[] me = session.online.get(tr);
                me[1] = c.get("st");
                if ("OFL".equals(me[1])) session.online.remove(tr);
                tell(session, tr, me[0], me[1]);
            } else if ("Msg".equals(name) && session.online.containsKey(tr)) {
                Session peer = sessionOf(tr, c.get("id"));
                if (peer == null) {
                    out.add("Err code(20) desc(" + escape(c.get("id")) + " is not online)");
                } else {
                    peer.queue.add("Msg tr(" + tr + ") id(" + escape(session.online.get(tr)[0]) + ") text(" + escape(c.get("text")) + ")");
                }
            }
        }
        out.addAll(session.queue);
        session.queue.clear();
    }

    /** answers Fail code(5) for an unknown installation or one whose trial is over */
    static boolean trialOver(String inst, List<String> out) {
        Long registered = inst == null ? null : installs.get(inst);
        if (registered != null && System.currentTimeMillis() - registered <= TRIAL_MS) return false;
        out.add("Fail code(5) rsn(" + (registered == null ? "Unknown installation" : "The trial period is over") + ")");
        return true;
    }

    /** queues the status of an account for every other session online on that transport */
    static void tell(Session from, String tr, String login, String st) {
        for (Session s : sessions.values()) {
            if (s != from && s.online.containsKey(tr) && !s.online.get(tr)[0].equals(login)) {
                s.queue.add("St tr(" + tr + ") id(" + escape(login) + ") st(" + st + ")");
            }
        }
    }

    static Session sessionOf(String tr, String login) {
        for (Session s : sessions.values()) {
            if (s.online.containsKey(tr) && s.online.get(tr)[0].equals(login)) return s;
        }
        return null;
    }

    /** splits a body of commands joined with '|' into maps of parameters, the name under "" */
    static List<Map<String, String>> parse(String body) {
        List<Map<String, String>> commands = new ArrayList<>();
        Map<String, String> command = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        String key = null;
        for (int i = 0; i <= body.length(); i++) {
            char ch = i < body.length() ? body.charAt(i) : '|';
            if (key != null) {
                if (ch == '\\') {
                    char next = body.charAt(++i);
                    sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
                } else if (ch == ')') {
                    command.put(key, sb.toString());
                    key = null;
                    sb.setLength(0);
                } else {
                    sb.append(ch);
                }
            } else if (ch == '(') {
                key = sb.toString();
                sb.setLength(0);
            } else if (ch == ' ' || ch == '|') {
                if (!command.containsKey("") && sb.length() > 0) command.put("", sb.toString());
                sb.setLength(0);
                if (ch == '|' && command.containsKey("")) {
                    commands.add(command);
                    command = new HashMap<>();
                }
            } else {
                sb.append(ch);
            }
        }
        return commands;
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("(", "\\(").replace(")", "\\)");
    }

    static String fromHex(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) sb.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
        return sb.toString();
    }

    static String xor(String text, String key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) sb.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        return sb.toString();
    }
}
