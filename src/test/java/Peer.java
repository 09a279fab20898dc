import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

/**
 * A second messenger user for the tests: a bare YMSG client of its own that signs in through the
 * sign-in stand-in and talks to the YMSG stand-in of stubs/, so the MIDlet has someone to chat with.
 */
public final class Peer implements AutoCloseable {
    public final String user;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final byte[] session = new byte[4];
    /** Every packet received so far: a Hashtable of its keys, with the service under "service". */
    public final Vector received = new Vector();

    public Peer(String user, String password) throws Exception {
        this.user = user;
        socket = new Socket("scs.msg.yahoo.com", 5050);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        send(0x57, "1", user);
        String chal = (String) read().get("94");
        String token = field(get("https://login.yahoo.com/config/pwtoken_get?login=" + user + "&passwd=" + password), "ymsgr=");
        String crumb = field(get("https://login.yahoo.com/config/pwtoken_login?token=" + token), "crumb=");
        byte[] md5 = MessageDigest.getInstance("MD5").digest((crumb + chal).getBytes("ISO-8859-1"));
        send(0x54, "0", user, "1", user, "307", UrlSafeBase64.encode(md5));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Hashtable p = read();
                    synchronized (received) {
                        received.addElement(p);
                    }
                }
            } catch (Exception e) {
                // the line closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static String get(String url) throws Exception {
        try (InputStream s = new URL(url).openStream()) {
            return new Scanner(s, "ISO-8859-1").useDelimiter("\\A").next();
        }
    }

    private static String field(String text, String name) {
        int i = text.indexOf(name);
        return text.substring(i + name.length(), text.indexOf('\r', i));
    }

    /** Sends a packet of that service with the keys and values given in turn. */
    public void send(int service, String... pairs) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String s : pairs) {
            body.write(s.getBytes("ISO-8859-1"));
            body.write(0xc0);
            body.write(0x80);
        }
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write("YMSG".getBytes());
        p.write(new byte[] {0, 16, 0, 0, (byte) (body.size() >> 8), (byte) body.size(), (byte) (service >> 8), (byte) service, 0, 0, 0, 0});
        p.write(session);
        body.writeTo(p);
        synchronized (out) {
            out.write(p.toByteArray());
            out.flush();
        }
    }

    private Hashtable read() throws Exception {
        byte[] h = new byte[20];
        in.readFully(h);
        System.arraycopy(h, 16, session, 0, 4);
        byte[] body = new byte[((h[8] & 0xff) << 8) | (h[9] & 0xff)];
        in.readFully(body);
        Hashtable p = new Hashtable();
        p.put("service", Integer.toString(((h[10] & 0xff) << 8) | (h[11] & 0xff)));
        String[] parts = new String(body, "ISO-8859-1").split("\u00c0\u0080", -1);
        for (int i = 0; i + 1 < parts.length; i += 2) p.put(parts[i], parts[i + 1]);
        return p;
    }

    /** Waits for a packet of that service whose keys hold the values given in turn, and returns it. */
    public Hashtable await(int service, String... pairs) throws Exception {
        Hashtable[] found = new Hashtable[1];
        Host.await("service " + service + " at " + user, () -> {
            synchronized (received) {
                for (Object o : received) {
                    Hashtable p = (Hashtable) o;
                    boolean ok = p.get("service").equals(Integer.toString(service));
                    for (int i = 0; ok && i + 1 < pairs.length; i += 2) ok = pairs[i + 1].equals(p.get(pairs[i]));
                    if (ok) {
                        received.removeElement(p);
                        found[0] = p;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    public void close() throws Exception {
        socket.close();
    }
}
