import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SessionTest {
    /** Log on through the stand-ins: the friend list holds alice's groups and friends. An id in no group goes to
     * ":::Not Friend::", listed even offline, and is not counted by Info User. */
    @Test
    public void logOnReadsFriendList() throws Exception {
        FriendCanvas list = Host.logOn("alice");
        BuddyStore store = Main.session.store;
        assertNotNull(store.findBuddy("Friends", "bob"));
        assertNotNull(store.findBuddy("Work", "carol"));
        assertEquals(1, Main.windowStack.count());
        boolean shown = Main.showOffline;
        Main.showOffline = false;
        try {
            assertSame(store.findOrCreate("eve"), store.findBuddy(":::Not Friend::", "eve"));
            list.refreshList(true);
            assertEquals("[Friends, Work, :::Not Friend::, [M90]eve Offline]", Host.rows(list).toString());
            Host.command("Info User");
            assertTrue(Host.rows(Host.awaitScreen(ChatScreen3.class)).containsAll(Arrays.asList("Group: 2", "Friend: 2")));
        } finally {
            Main.showOffline = shown;
        }
    }

    static Object waitTitle() throws Exception {
        java.lang.reflect.Field f = WaitCanvas.class.getDeclaredField("title");
        f.setAccessible(true);
        return f.get(WaitCanvas.instance);
    }

    /** Empty ID or password: the alert, no log on; a wrong password: the sign-in error with Reconnect and Close. */
    @Test
    public void connectRefusals() throws Exception {
        for (String[] t : new String[][] {{"", "secret"}, {"alice", ""}, {"alice", "wrong"}}) {
            Host.loginForm();
            Host.type("Yahoo ID", t[0]);
            Host.type("Yahoo Password", t[1]);
            Host.command("Connect");
            if (t[1].equals("wrong")) break;
            assertEquals("Please enter Yahoo ID and Password!", ((Alert) Host.awaitScreen(Alert.class)).getString());
            assertEquals(2, Main.sessionStep);
            Host.command("OK");
        }
        Host.await("the sign-in error", () -> Host.labels().contains("Reconnect"));
        assertEquals("Sign In Failed", waitTitle());
        assertEquals("[Reconnect, Close]", Host.labels().toString());
        Host.command("Close");
        Host.awaitScreen(LoginForm.class);
    }

    /** Groups, an online friend with icon, state and text, the offline one only with Show Offline (quick setting 2); Info User
     * counts; presence to status: 0 and 99 online, 99 with 47=1 and the away states busy, 999 idle, with 99's or the away text. */
    @Test
    public void friendListShowsPresence() throws Exception {
        try (Peer bob = new Peer("bob", "secret")) {
            bob.send(0xc6, "10", "99", "19", "at lunch", "47", "0");
            FriendCanvas list = Host.logOn("alice");
            Host.await("bob's presence", () -> Host.rows(list).contains("[M88]bob Online at lunch"));
            Host.key(Canvas.KEY_NUM1);
            for (int i = 0; i < 2; i++) {
                Host.key(Canvas.KEY_NUM2);
                Host.settle();
                String offline = Main.showOffline ? ", [M90]carol Offline" : "";
                assertEquals("[Friends, [M88]bob Online at lunch, Work" + offline + "]", Host.rows(list).toString());
            }
            Host.key(Canvas.KEY_NUM1);
            Buddy b = Main.session.store.findFriend("bob");
            String[][] cases = {{"0", "0", "", "1", ""}, {"99", "1", "in a meeting", "5", "in a meeting"},
                    {"1", "1", "", "5", "Be Right Back"}, {"999", "1", "", "4", ""}};
            for (String[] c : cases) {
                bob.send(0xc6, "10", c[0], "47", c[1], "19", c[2]);
                Host.await("status " + c[0], () -> (b.status + b.statusText).equals(c[3] + c[4]));
            }
            Host.command("Info User");
            Vector info = Host.rows(Host.awaitScreen(ChatScreen3.class));
            assertTrue(info.toString(), info.containsAll(Arrays.asList("Group: 2", "Friend: 2", "Idle: 1", "Offline: 1")));
        }
    }

    /** Log Off asks; No keeps the session, Yes logs off (the friends see it) to the login form; with Auto Connect on, leaving
     * the loading screen logs on by itself, or shows the login form when the password was cleared. */
    @Test
    public void logOffAndAutoConnect() throws Exception {
        try (Peer bob = new Peer("bob", "secret")) {
            Host.logOn("alice");
            for (String answer : new String[] {"No", "Yes"}) {
                Host.awaitScreen(FriendCanvas.class);
                Host.command("Log Off");
                Host.await("the question", () -> Host.labels().contains(answer));
                Host.command(answer);
            }
            Host.awaitScreen(LoginForm.class);
            bob.await(0x02, "7", "alice");
        }
        Main.autoConnect = true;
        try {
            Host.type("Yahoo Password", "");
            Host.command("About"); // any command keeps the changed password
            Host.awaitScreen(ChatScreen3.class);
            Main.instance.onFrameExit("FrameLoading", "Exit", "After Continue");
            Host.awaitScreen(LoginForm.class);
            Host.type("Yahoo Password", "secret");
            Host.command("About");
            Main.instance.onFrameExit("FrameLoading", "Exit", "After Continue");
            Host.await("the log on", () -> Main.sessionStep == 4 && Host.current() instanceof FriendCanvas);
        } finally {
            Main.autoConnect = false;
        }
    }

    /** The line drops (a relay to the stand-in closes): the wait screen tells it with Reconnect, which logs on again. */
    @Test
    public void droppedLineShowsDisconnect() throws Exception {
        Vector lines = new Vector();
        ServerSocket relay = new ServerSocket(0);
        run(() -> {
            while (true) {
                Socket a = relay.accept(), b = new Socket("127.0.0.1", 5050);
                lines.add(a);
                lines.add(b);
                run(() -> a.getInputStream().transferTo(b.getOutputStream()));
                run(() -> b.getInputStream().transferTo(a.getOutputStream()));
            }
        });
        String host = Main.serverHost;
        int port = Main.serverPort;
        Main.serverHost = "127.0.0.1";
        Main.serverPort = relay.getLocalPort();
        try {
            Host.logOn("alice");
            relay.close();
            for (Object s : lines) ((Socket) s).close();
            Host.await("the disconnect", () -> Host.labels().contains("Reconnect"));
            assertEquals("Disconnected", waitTitle());
        } finally {
            Main.serverHost = host;
            Main.serverPort = port;
        }
        Host.command("Reconnect");
        Host.await("the log on again", () -> Main.sessionStep == 4 && Host.current() instanceof FriendCanvas);
    }

    interface Job {
        void run() throws Exception;
    }

    static void run(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the line closed
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
