/*
 * Checks the window stack through its strip of marks. marks() reads the painted pixel row at y = 6
 * and pairs grey border pixels into {left, right, fill} spans; color() reads a span's fill, and
 * tap() presses a mark's middle. Each test logs on as lou with the class's peers max and ned and
 * opens chats from the friend list. It then checks the current index, each entry's state and the
 * mark colours: white for the shown window, blue for another, and red after a message the user has
 * not seen.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The window stack, its strip of marks over each canvas, switching and closing windows. */
public class WindowsTest {
    static final int BLUE = 0x0b369d, RED = 0xff0000, WHITE = 0xffffff;
    /**
     * Peers shared by every test in this class.
     */
    static Peer max, ned;

    @BeforeClass
    public static void peers() throws Exception {
        Host.startMidlet();
        max = new Peer("max", "secret");
        ned = new Peer("ned", "secret");
    }

    @AfterClass
    public static void close() throws Exception {
        max.close();
        ned.close();
    }

    /** Paints the current canvas; the strip's marks from the left: {left, right, fill}. */
    static Vector marks() {
        Image img = Host.paint();
        int[] row = new int[img.getWidth()];
        img.getRGB(row, 0, row.length, 0, 6, row.length, 1);
        Vector marks = new Vector();
        // The first grey pixel opens a mark, and the next one closes it with the fill just inside
        // it. With greys at x=2 and x=30, this adds {2, 30, row[29]}, then left resets to -1.
        for (int x = 0, left = -1; x < row.length; x++) {
            if ((row[x] & 0xffffff) != 0x808080) continue;
            if (left >= 0) marks.addElement(new int[] {left, x, row[x - 1] & 0xffffff});
            left = left < 0 ? x : -1;
        }
        return marks;
    }

    static int color(int i) {
        return ((int[]) marks().elementAt(i))[2];
    }

    static WindowEntry shown() {
        return Main.windowStack.entryAt(Main.windowStack.currentIndex());
    }

    static void tap(int i) throws Exception {
        int[] m = (int[]) marks().elementAt(i);
        // Presses the middle of the mark on the same row that marks() reads.
        Host.display().pointerPressed((m[0] + m[1]) / 2, 6);
        Host.await("window " + i, () -> Main.windowStack.currentIndex() == i && color(i) == WHITE);
    }

    static void key(int action, String id) throws Exception {
        Host.key(((Canvas) Host.current()).getKeyCode(action));
        // Waits until the window id matches and the screen is the shared instance for that kind of
        // window.
        Host.await(id, () -> shown().id.equals(id) && Host.current() == (id.startsWith("chat") ? ChatScreen2.instance : FriendCanvas.instance));
    }

    /** Picks the friend's row in the friend list with the keys and presses Chat. */
    static void chat(String id) throws Exception {
        FriendCanvas f = (FriendCanvas) Host.awaitScreen(FriendCanvas.class);
        // At most three DOWN presses, stopping once the selected row's label is "Friends#" plus
        // the id.
        for (int i = 0; i < 3 && !f.chatList.getEntry(f.chatList.getSelectedIndex()).label.equals("Friends#" + id); i++) {
            Host.key(f.getKeyCode(Canvas.DOWN));
            Host.settle();
        }
        Host.command("Chat");
        Host.await("chat with " + id, () -> Host.current() instanceof ChatScreen2 && shown().id.equals("chat-" + id));
    }

    /** Two chats and the friend list (rows with status icons), switched with LEFT/RIGHT (wrapping) and by tapping the marks. */
    @Test
    public void switchWindowsByKeysAndTaps() throws Exception {
        Host.logOn("lou");
        assertEquals(1, marks().size());
        int h = Host.current().getHeight(), online = 0;
        int[] dot = new int[1], column = new int[h];
        Main.contactStore.getImage(88).getRGB(dot, 0, 1, 8, 8, 1, 1);
        Host.paint().getRGB(column, 0, 1, 8, 0, 1, h);
        // Counts the runs in column x=8 that start with the colour of the online icon's pixel
        // (8,8); lou's two online friends give 2.
        for (int y = 1; y < h; y++) if (column[y] == dot[0] && column[y - 1] != dot[0]) online++;
        assertEquals(2, online);
        chat("max");
        // The order is now friend list, chat-max, then chat-ned. From ned, RIGHT wraps to the
        // friend list, RIGHT goes to max, LEFT goes back, and LEFT wraps to ned.
        key(Canvas.LEFT, "system-friendlist");
        chat("ned");
        assertEquals(3, marks().size());
        key(Canvas.RIGHT, "system-friendlist");
        key(Canvas.RIGHT, "chat-max");
        key(Canvas.LEFT, "system-friendlist");
        key(Canvas.LEFT, "chat-ned");
        tap(1);
        assertEquals("chat-max", shown().id);
        tap(0);
        assertTrue(Host.current() instanceof FriendCanvas);
        assertEquals(BLUE, color(1));
        tap(2);
        assertEquals("chat-ned", shown().id);
    }

    /** A message in a chat not on screen marks its window red (state 2) until it is shown. */
    @Test
    public void messageMarksHiddenChat() throws Exception {
        Host.logOn("lou");
        chat("ned");
        key(Canvas.RIGHT, "system-friendlist");
        chat("max");
        ned.send(6, "1", "ned", "5", "lou", "14", "ping");
        // ned's window is index 1 because it was opened first. Its state becomes 2 while max's
        // window is shown.
        Host.await("ned's window marked", () -> Main.windowStack.entryAt(1).state == 2);
        assertEquals(RED, color(1));
        assertEquals(WHITE, color(2));
        tap(1);
        // Showing the window sets its state to 1, and the window left behind turns blue.
        assertEquals(1, Main.windowStack.entryAt(1).state);
        assertEquals(BLUE, color(2));
    }

    /** Clear All Chat keeps the chat windows and empties them; Close All Chat leaves the friend list. */
    @Test
    public void clearAndCloseAllChat() throws Exception {
        Host.logOn("lou");
        max.send(6, "1", "max", "5", "lou", "14", "hello");
        // The incoming message opens max's window by itself.
        Host.await("max's window", () -> Main.windowStack.count() == 2);
        Buddy m = Main.session.store.findFriend("max");
        assertEquals(1, m.entryCount());
        Host.command("Clear All Chat");
        assertEquals(2, Main.windowStack.count());
        assertEquals(0, m.entryCount());
        Host.command("Close All Chat");
        assertEquals(1, Main.windowStack.count());
        Host.awaitScreen(FriendCanvas.class);
        assertEquals(1, marks().size());
    }

    /** Main's window calls: open keeps the current window, one window per id, close selects the next. */
    @Test
    public void mainOpensSwitchesAndClosesWindows() throws Exception {
        Host.logOn("lou");
        NavigatorView w = Main.windowStack;
        Buddy m = Main.session.store.findFriend("max"), n = Main.session.store.findFriend("ned");
        // Opening a chat returns its index but keeps the friend list current, and the new window
        // stays at state 2 until it is shown.
        int i = Main.openChatWindow(m);
        assertEquals(0, w.currentIndex());
        assertEquals(2, w.entryAt(i).state);
        w.selectIndex(i);
        Host.awaitScreen(ChatScreen2.class);
        assertEquals(1, w.entryAt(i).state);
        int j = Main.openChatWindow(n);
        // A second open for the same buddy returns the existing index.
        assertEquals(i, Main.openChatWindow(m));
        assertEquals(2, w.entryAt(j).state);
        // Closing the current max window selects ned's, which shows and moves to state 1.
        Main.closeChatWindow(m);
        assertEquals("chat-ned", shown().id);
        assertEquals(1, shown().state);
        Main.closeChatWindow(n);
        assertEquals(0, w.currentIndex());
        Host.awaitScreen(FriendCanvas.class);
    }
}
