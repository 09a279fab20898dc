/*
 * Stand-in for the messenger server, for local runs and tests: a small YMSG server (port 5050, or
 * YMSG_PORT) and, in the same process, the HTTPS sign-in service that hands out the logon token and
 * crumb (/config/pwtoken_get, /config/pwtoken_login on 127.0.0.1:443, or HTTPS_PORT, as
 * login.yahoo.com; certificate in target/stubs/server.p12, made by stubs/start.sh).
 * Accounts, friend groups, ignore and stealth lists start from stubs/accounts.txt (or ACCOUNTS) and
 * are then kept in memory. It routes messages, typing notices, contact requests and conference
 * packets between the clients logged on to it and tells friends of presence changes; only the
 * services the client sends or reads.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import javax.net.ssl.*;

/**
 * main loads the account file into accounts and starts the HTTPS sign-in handler. It then opens
 * the YMSG listener on the loopback address and gives each accepted socket its own Session thread.
 * A client first gets a token and then a crumb from signIn. Its Session answers a 0x57 packet with
 * a fresh challenge and accepts a 0x54 logon only when key 307 equals hash(crumb + challenge).
 * After that the Session registers itself in online and sends the contact list, the visible
 * friends' presence and any contact requests stored for that account. The work in handle, drop and
 * signIn's account lookups runs inside synchronized(LOCK), so only one thread at a time touches
 * the shared maps, and handle passes every packet to logon until acc is set. Account ids are
 * lower-cased when loaded and when read through id or all, so lookups ignore case.
 */
public class YmsgServer {
    static final Charset L1 = StandardCharsets.ISO_8859_1; // byte-transparent for relayed text
    static final String SEP = "\u00c0\u0080";
    static final Object LOCK = new Object(); // guards all state below and every send
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Session> online = new HashMap<>();
    static final Map<String, String> tokens = new HashMap<>(); // sign-in token -> user
    static final Map<String, Room> rooms = new HashMap<>();
    static final SecureRandom RND = new SecureRandom();

    static class Account {
        final String id, password;
        final Map<String, List<String>> groups = new LinkedHashMap<>();
        final Set<String> ignore = new LinkedHashSet<>(), stealth = new LinkedHashSet<>();
        final List<String[]> requests = new ArrayList<>(); // contact requests waiting for logon: asker, text
        String crumb;
        Account(String id, String password) { this.id = id; this.password = password; }
        boolean lists(String f) { return groups.values().stream().anyMatch(g -> g.contains(f)); }
    }

    static class Room { final Set<String> joined = new LinkedHashSet<>(), invited = new LinkedHashSet<>(); }

    /** One YMSG packet: service, status field and the key/value pairs in order. */
    static class Packet {
        final int service, status;
        final List<String[]> kv = new ArrayList<>();
        Packet(int service, int status) { this.service = service; this.status = status; }
        Packet put(String k, Object v) { kv.add(new String[] {k, String.valueOf(v)}); return this; }
        String get(String k) { for (String[] e : kv) if (e[0].equals(k)) return e[1]; return null; }
        String id(String k) { String v = get(k); return v == null ? null : v.toLowerCase(); }
        List<String> all(String k) { // ids in lower case, as the client compares them
            List<String> r = new ArrayList<>();
            for (String[] e : kv) if (e[0].equals(k)) r.add(e[1].toLowerCase());
            return r;
        }
    }

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(env("ACCOUNTS", "stubs/accounts.txt")), L1)) {
            String[] t = line.trim().split("\\s+");
            if (t.length < 2 || t[0].startsWith("#")) continue;
            Account a = new Account(t[0].toLowerCase(), t[1]);
            for (int i = 2; i < t.length; i++) {
                String name = t[i].substring(0, Math.max(0, t[i].indexOf('=')));
                List<String> ids = new ArrayList<>();
                for (String s : t[i].substring(name.length() + 1).toLowerCase().split(",")) if (!s.isEmpty()) ids.add(s);
                if (name.equals("@ignore")) a.ignore.addAll(ids);
                else if (name.equals("@stealth")) a.stealth.addAll(ids);
                else a.groups.put(name, ids);
            }
            accounts.put(a.id, a);
        }
        InetAddress lo = InetAddress.getLoopbackAddress();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/server.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, Integer.parseInt(env("HTTPS_PORT", "443"))), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/config/", YmsgServer::signIn);
        https.start();
        ServerSocket ymsg = new ServerSocket(Integer.parseInt(env("YMSG_PORT", "5050")), 50, lo); // after HTTPS: a test waiting for 5050 finds both up
        System.out.println("stubs ready");
        while (true) {
            Socket s = ymsg.accept();
            s.setTcpNoDelay(true);
            new Session(s).start();
        }
    }

    static String env(String name, String dflt) { String v = System.getenv(name); return v == null || v.isEmpty() ? dflt : v; }

    static String random(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(abc.charAt(RND.nextInt(abc.length())));
        return b.toString();
    }

    /** What the client puts in key 307: MD5 of crumb + challenge in Base64 with '.', '_' and '-' for '+', '/' and '='. */
    static String hash(String crumbAndChallenge) throws GeneralSecurityException {
        byte[] d = MessageDigest.getInstance("MD5").digest(crumbAndChallenge.getBytes(StandardCharsets.US_ASCII));
        return Base64.getEncoder().encodeToString(d).replace('+', '.').replace('/', '_').replace('=', '-');
    }

    /** The sign-in stand-in: a right password gets a token, the token a crumb and cookies; lines end in CRLF. */
    static void signIn(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), L1));
        }
        String body = "100\r\n", path = x.getRequestURI().getPath();
        synchronized (LOCK) {
            Account a = accounts.get(String.valueOf(q.get("login")).toLowerCase());
            if (path.endsWith("/pwtoken_get") && a != null && a.password.equals(q.get("passwd"))) {
                String t = random(32);
                tokens.put(t, a.id);
                body = "0\r\nymsgr=" + t + "\r\npartnerid=" + random(16) + "\r\n";
            } else if (path.endsWith("/pwtoken_login") && tokens.containsKey(q.get("token"))) {
                a = accounts.get(tokens.get(q.get("token")));
                a.crumb = random(16);
                body = "0\r\ncrumb=" + a.crumb + "\r\nY=v=1&n=" + random(20) + "&l=" + a.id + "/o&p=m2l0\r\nT=z="
                        + random(24) + "&a=QAE&sk=" + random(16) + "\r\ncookievalidfor=86400\r\n";
            }
        }
        byte[] b = body.getBytes(L1);
        x.getResponseHeaders().set("Content-Type", "text/plain");
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /** One client's connection: reads its packets and answers or routes them. */
    static class Session extends Thread {
        final Socket socket;
        final int sid = RND.nextInt();
        Account acc;
        String challenge, text = "";
        int status;
        boolean busy, invisible;

        Session(Socket socket) { this.socket = socket; setDaemon(true); }

        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    byte[] h = new byte[20];
                    in.readFully(h);
                    if (!new String(h, 0, 4, L1).equals("YMSG")) break;
                    ByteBuffer hb = ByteBuffer.wrap(h);
                    Packet p = new Packet(hb.getShort(10) & 0xffff, hb.getInt(12));
                    byte[] b = new byte[hb.getShort(8) & 0xffff];
                    in.readFully(b);
                    String s = new String(b, L1);
                    for (int i = 0, j, k; (j = s.indexOf(SEP, i)) >= 0 && (k = s.indexOf(SEP, j + 2)) >= 0; i = k + 2)
                        p.put(s.substring(i, j), s.substring(j + 2, k));
                    synchronized (LOCK) { handle(p); }
                }
            } catch (IOException | GeneralSecurityException e) {
                // the line dropped or the client closed it
            } finally {
                synchronized (LOCK) { drop(); }
                close();
            }
        }

        void close() { try { socket.close(); } catch (IOException e) { } }

        void send(Packet p) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (String[] e : p.kv) b.writeBytes((e[0] + SEP + e[1] + SEP).getBytes(L1));
            ByteBuffer f = ByteBuffer.allocate(20 + b.size()).put("YMSG".getBytes(L1)).putShort((short) 16).putShort((short) 0)
                    .putShort((short) b.size()).putShort((short) p.service).putInt(p.status).putInt(sid).put(b.toByteArray());
            try { socket.getOutputStream().write(f.array()); } catch (IOException e) { close(); }
        }

        /** Presence keys of this user: 7 id, 10 status, 19 custom text, 47 busy, and 13=1 for a logon. */
        Packet presence(Packet p, boolean logon) {
            p.put("7", acc.id).put("10", status);
            if (!text.isEmpty()) p.put("19", text);
            p.put("47", busy ? 1 : 0);
            return logon ? p.put("13", 1) : p;
        }

        boolean visibleTo(String viewer) { return !invisible && !acc.stealth.contains(viewer); }

        /** Sends 0x01 logon, 0x02 logoff or 0xC6 status of this user to the online users listing it who may see it. */
        void tellWatchers(int service) {
            for (Session v : new ArrayList<>(online.values()))
                if (v != this && v.acc.lists(acc.id) && !acc.stealth.contains(v.acc.id)) v.send(tell(service));
        }

        Packet tell(int service) { return service == 2 ? new Packet(2, 0).put("7", acc.id) : presence(new Packet(service, 0), service == 1); }

        /** Sends p to user to when it is online and does not ignore this user. */
        void deliver(String to, Packet p) {
            Session t = to == null ? null : online.get(to);
            if (t != null && !t.acc.ignore.contains(acc.id)) t.send(p);
        }

        Packet request(String asker, String target, String msg) { return new Packet(0xd6, 0).put("4", asker).put("5", target).put("14", msg); }

        void logon(Packet p) throws GeneralSecurityException {
            String u = p.id("1");
            if (p.service == 0x57 && u != null) {
                challenge = random(24);
                send(new Packet(0x57, 0).put("1", u).put("94", challenge).put("13", 2));
                return;
            }
            if (p.service != 0x54 || challenge == null) return;
            Account a = accounts.get(u);
            String code = a == null ? "3" : a.crumb == null || !hash(a.crumb + challenge).equals(p.get("307")) ? "13" : null;
            if (code != null) {
                send(new Packet(0x54, -1).put("1", u).put("66", code));
                close();
                return;
            }
            Session old = online.put(u, this);
            if (old != null) old.close(); // a second logon of the same account takes over
            acc = a;
            status = p.status & 0xff;
            invisible = status == 12;
            status = invisible ? 0 : status;
            busy = status != 0 && status != 99;
            Packet list = new Packet(0xf1, 0);
            a.groups.forEach((g, ids) -> {
                list.put("302", 318).put("300", 318).put("65", g);
                for (String f : ids) {
                    list.put("302", 319).put("300", 319).put("7", f);
                    if (a.stealth.contains(f)) list.put("317", 2);
                    list.put("301", 319).put("303", 319);
                }
                list.put("301", 318).put("303", 318);
            });
            list.put("302", 320).put("300", 320);
            a.ignore.forEach(i -> list.put("7", i));
            send(list.put("301", 320).put("303", 320));
            Packet st = new Packet(0xf0, 0);
            for (Session f : online.values()) if (f != this && a.lists(f.acc.id) && f.visibleTo(u)) f.presence(st, true);
            if (!st.kv.isEmpty()) send(st);
            a.requests.forEach(r -> send(request(r[0], u, r[1])));
            a.requests.clear();
            if (!invisible) tellWatchers(1);
        }

        void handle(Packet p) throws GeneralSecurityException {
            if (acc == null) { logon(p); return; }
            String me = acc.id, id = p.id("7");
            List<String> g;
            switch (p.service) {
                case 0x02 -> close(); // logoff: the reader then fails and drop() tells the friends
                case 0xc5 -> { // 13=2 invisible, 13=1 visible again
                    boolean inv = "2".equals(p.get("13"));
                    if (inv != invisible) { if (inv) tellWatchers(2); invisible = inv; if (!inv) tellWatchers(1); }
                }
                case 0xc6 -> {
                    status = parse(p.get("10"));
                    text = Objects.toString(p.get("19"), "");
                    busy = "1".equals(p.get("47")) || status != 0 && status != 99;
                    if (!invisible) tellWatchers(0xc6);
                }
                case 0x06 -> deliver(p.id("5"), new Packet(0x06, 1).put("4", me).put("5", p.id("5")).put("14", Objects.toString(p.get("14"), "")).put("97", 1));
                case 0x4b -> deliver(p.id("5"), new Packet(0x4b, 0).put("4", me).put("5", p.id("5"))
                        .put("49", Objects.toString(p.get("49"), "TYPING")).put("13", Objects.toString(p.get("13"), "0")));
                case 0x83 -> { // add buddy: 7 id, 65 group, 14 request text
                    String grp = Objects.toString(p.get("65"), "Friends");
                    Account t = id == null ? null : accounts.get(id);
                    int code = t == null ? 3 : id.equals(me) || acc.groups.getOrDefault(grp, List.of()).contains(id) ? 2 : 0;
                    send(new Packet(0x83, 0).put("1", me).put("7", id).put("65", grp).put("66", code));
                    if (code != 0) return;
                    acc.groups.computeIfAbsent(grp, k -> new ArrayList<>()).add(id);
                    Session ts = online.get(id);
                    if (ts != null && ts.visibleTo(me)) send(ts.presence(new Packet(1, 0), true));
                    String msg = Objects.toString(p.get("14"), "");
                    if (t.lists(me) || t.ignore.contains(me)) return;
                    if (ts != null) ts.send(request(me, id, msg));
                    else t.requests.add(new String[] {me, msg});
                }
                case 0x84 -> {
                    g = acc.groups.get(p.get("65"));
                    send(new Packet(0x84, 0).put("7", id).put("65", p.get("65")).put("66", g != null && g.remove(id) ? 0 : 3));
                }
                case 0x85 -> { // 13=1 ignore, 13=2 unignore
                    boolean ok = id != null && !id.equals(me);
                    if (ok && "1".equals(p.get("13"))) acc.ignore.add(id); else if (ok) acc.ignore.remove(id);
                    send(new Packet(0x85, 0).put("0", me).put("7", id).put("13", p.get("13")).put("66", ok ? 0 : 2));
                }
                case 0xb9 -> { // 31=1 appear offline to 7, 31=2 no more
                    boolean on = "1".equals(p.get("31"));
                    boolean changed = id != null && (on ? acc.stealth.add(id) : acc.stealth.remove(id));
                    Packet ack = new Packet(0xb9, 0);
                    p.kv.forEach(e -> ack.put(e[0], e[1]));
                    send(ack.put("66", id == null ? 3 : 0));
                    Session v = id == null ? null : online.get(id);
                    if (changed && v != null && !invisible && v.acc.lists(me)) v.send(tell(on ? 2 : 1));
                }
                case 0xe7 -> { // move buddy 7 from group 224 to 264
                    String from = p.get("224"), to = p.get("264");
                    g = acc.groups.get(from);
                    boolean ok = g != null && to != null && g.remove(id);
                    if (ok && !acc.groups.computeIfAbsent(to, k -> new ArrayList<>()).contains(id)) acc.groups.get(to).add(id);
                    send(new Packet(0xe7, 0).put("7", id).put("224", from).put("264", to).put("66", ok ? 0 : 3));
                }
                case 0x89 -> { // rename group 65 to 67
                    String from = p.get("65"), to = p.get("67");
                    int code = from == null || !acc.groups.containsKey(from) ? 3 : to == null || acc.groups.containsKey(to) ? 2 : 0;
                    if (code == 0) {
                        Map<String, List<String>> copy = new LinkedHashMap<>(acc.groups);
                        acc.groups.clear();
                        copy.forEach((k, v) -> acc.groups.put(k.equals(from) ? to : k, v));
                    }
                    send(new Packet(0x89, 0).put("65", from).put("67", to).put("66", code));
                }
                case 0xd6 -> { // answer to a contact request from 5: 13=1 accept, 13=2 reject with 14
                    Packet a = new Packet(0xd6, 0).put("4", me).put("5", p.id("5")).put("13", Objects.toString(p.get("13"), "1"));
                    deliver(p.id("5"), "2".equals(p.get("13")) ? a.put("14", Objects.toString(p.get("14"), "")) : a);
                }
                case 24, 25, 26, 27, 28, 29 -> conference(p, me, p.get("57"));
                default -> { } // 0x12 ping and anything else: no answer
            }
        }

        /** Conference services, routed by the server's record of each room, or by the client's own addressing for a room it does not know. */
        void conference(Packet p, String me, String name) {
            if (name == null) return;
            Room r = rooms.get(name);
            List<String> to = new ArrayList<>();
            Packet out = new Packet(p.service, 0).put("57", name);
            switch (p.service) {
                case 24, 28 -> { // invite (24 new room, 28 more invitees): 50 inviter, 52 invited, 53 joined, 58 text, 13 number
                    if (p.service == 24 || r == null) rooms.put(name, r = new Room());
                    r.joined.add(me);
                    r.joined.addAll(p.all("53"));
                    List<String> invitees = p.all(p.service == 24 ? "52" : "51");
                    r.invited.addAll(invitees);
                    out.put("50", me).put("58", Objects.toString(p.get("58"), "")).put("13", Objects.toString(p.get("13"), "0"));
                    r.invited.forEach(i -> out.put("52", i));
                    r.joined.forEach(j -> out.put("53", j));
                    to.addAll(invitees);
                }
                case 25 -> { // join: 53 joiner
                    out.put("53", me);
                    if (r == null) to.add(p.id("3"));
                    else if (r.joined.add(me)) { r.invited.remove(me); to.addAll(r.joined); }
                }
                case 26 -> { // decline: 54 decliner, 14 text
                    out.put("54", me).put("14", Objects.toString(p.get("14"), ""));
                    if (r == null) to.add(p.id("3"));
                    else if (r.invited.remove(me)) to.addAll(r.joined);
                }
                case 27 -> { // leave: 56 leaver
                    if (r == null) { out.put("56", me); to.add(p.id("3")); } else leave(name, r, me);
                }
                case 29 -> { // message: 3 sender, 14 text
                    out.put("3", me).put("14", Objects.toString(p.get("14"), ""));
                    if (r != null) to.addAll(r.joined);
                    p.all("53").forEach(m -> { if (!to.contains(m)) to.add(m); });
                }
            }
            to.remove(me);
            to.forEach(t -> deliver(t, out));
        }

        void leave(String name, Room r, String who) {
            r.invited.remove(who);
            if (!r.joined.remove(who)) return;
            for (String m : r.joined) { Session s = online.get(m); if (s != null) s.send(new Packet(27, 0).put("57", name).put("56", who)); }
            if (r.joined.isEmpty()) rooms.remove(name);
        }

        /** The line closed: tell the friends and the rooms, unless another logon of the account took over. */
        void drop() {
            if (acc == null || online.get(acc.id) != this) return;
            online.remove(acc.id);
            if (!invisible) tellWatchers(2);
            new HashMap<>(rooms).forEach((n, r) -> leave(n, r, acc.id));
        }
    }

    static int parse(String s) { try { return Integer.parseInt(s); } catch (RuntimeException e) { return 0; } }
}
