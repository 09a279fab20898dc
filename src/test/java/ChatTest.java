import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Private chat between the MIDlet, logged on as ann, and a Peer as ben, through the stand-in. */
public class ChatTest {
    /** Logs ann on with ben online and opens ben's chat with Chat on his row. */
    static ChatScreen2 openChat() throws Exception {
        FriendCanvas list = Host.logOn("ann");
        Host.await("ben online", () -> Host.rows(list).indexOf("[M88]ben Online") == 1);
        list.chatList.selectEntry(1);
        Host.command("Chat");
        return (ChatScreen2) Host.awaitScreen(ChatScreen2.class);
    }

    static Buddy ben() {
        return Main.session.store.findFriend("ben");
    }

    /** Chat, type, Send: returns what ben got. */
    static String say(Peer ben, String text) throws Exception {
        Host.command("Chat");
        ((TextBox) Host.awaitScreen(TextBox.class)).setString(text);
        Host.command("Send");
        Host.awaitScreen(ChatScreen2.class);
        return (String) ben.await(0x06, "4", "ann").get("14");
    }

    static void hear(Peer from, String text) throws Exception {
        from.send(0x06, "1", from.user, "5", "ann", "14", text);
    }

    /** Two lines and a buzz each way, typing notices each way, the marked window of an incoming line, Info Friend's counts. */
    @Test
    public void chatBothWays() throws Exception {
        try (Peer ben = new Peer("ben", "secret")) {
            ChatScreen2 chat = openChat();
            assertTrue(say(ben, "hello ben").endsWith("hello ben"));
            ben.await(0x4b, "4", "ann", "13", "1");
            assertTrue(say(ben, "second").endsWith("second"));
            Host.command("Buzz");
            assertEquals("<ding>", ben.await(0x06, "4", "ann").get("14"));
            Host.command("Close");
            Host.awaitScreen(FriendCanvas.class);
            long typed = ben().typingTime;
            ben.send(0x4b, "4", "ben", "5", "ann", "49", "TYPING", "13", "1");
            hear(ben, "hi ann");
            hear(ben, "<ding>");
            Host.await("ben's buzz", () -> ben().currentIn == 2 && ben().typingTime > typed);
            int w = Main.windowStack.findIndex("chat-ben", false);
            assertEquals(2, Main.windowStack.entryAt(w).state);
            Main.windowStack.selectIndex(w);
            Host.awaitScreen(ChatScreen2.class);
            assertEquals("[ann: hello ben, ann: second, ann: BUZZ!!!, ben: hi ann, ben: BUZZ!!!]", Host.rows(chat).toString());
            Host.command("Info Friend");
            String info = Host.rows(Host.awaitScreen(ChatScreen3.class)).toString();
            assertTrue(info, info.contains("Current Chat, In: 2, Out: 3, Total: 5"));
        }
    }

    /** Recent lists the sent lines newest first, OK puts the chosen one in the editor; Preview shows it in the chat's style. */
    @Test
    public void recentAndPreview() throws Exception {
        try (Peer ben = new Peer("ben", "secret")) {
            openChat();
            say(ben, "one");
            say(ben, "two");
            Host.command("Chat");
            Host.awaitScreen(TextBox.class);
            Host.command("Recent");
            assertEquals("[1.two, 2.one]", Host.rows(Host.awaitScreen(PreviewCanvas.class)).subList(0, 2).toString());
            Host.key(-2);
            Host.settle();
            Host.command("OK");
            assertEquals("one", ((TextBox) Host.awaitScreen(TextBox.class)).getString());
            ben().styleIndex = 1;
            ben().bold = true;
            ben().fontSize = 14;
            Host.command("Preview");
            PreviewCanvas preview = (PreviewCanvas) Host.awaitScreen(PreviewCanvas.class);
            assertEquals("[ann: one]", Host.rows(preview).toString());
            Field f = PreviewCanvas.class.getDeclaredField("list");
            f.setAccessible(true);
            Vector items = ((T9ListBox) f.get(preview)).getEntry(0).layout.itemAt(0).items;
            // after the bold sender: black, 14 points, still bold
            assertEquals("[C0, S14, Tone]", items.subList(items.indexOf("Tann: ") + 1, items.size()).toString());
        }
    }

    /** Clear empties the chat; Close empties it with Clear Chat On Close on and keeps it off; Chat Max Message caps the lines. */
    @Test
    public void clearCloseAndMaxLines() throws Exception {
        boolean clearOnClose = Main.clearChatOnClose;
        int max = Main.chatMaxMessages;
        try (Peer ben = new Peer("ben", "secret")) {
            ChatScreen2 chat = openChat();
            say(ben, "x");
            Host.command("Clear");
            assertEquals(0, ben().entryCount() + Host.rows(chat).size());
            for (int on = 0; on < 2; on++) {
                Main.clearChatOnClose = on == 1;
                say(ben, "y");
                Host.command("Close");
                Host.awaitScreen(FriendCanvas.class);
                assertEquals(-1, Main.windowStack.findIndex("chat-ben", false));
                assertEquals(1 - on, ben().entryCount());
                Host.command("Chat");
                Host.awaitScreen(ChatScreen2.class);
            }
            Main.chatMaxMessages = 3;
            for (int i = 0; i < 5; i++) hear(ben, "m" + i);
            Host.await("the last line", () -> Host.rows(chat).contains("ben: m4"));
            assertEquals("[ben: m2, ben: m3, ben: m4]", Host.rows(chat).toString());
            assertEquals(3, ben().entryCount());
            // the line being read stays selected while the cap drops an older one
            Host.key(chat.getKeyCode(Canvas.UP));
            Host.settle();
            hear(ben, "m5");
            Host.await("m5", () -> Host.rows(chat).contains("ben: m5"));
            T9ListBox list = Host.list(chat);
            assertEquals("ben: m3", Host.text(list.getEntry(list.getSelectedIndex()).layout));
            // lines that came in together show oldest first
            Main.session.store.addLine(ben(), "n1", "ben");
            Main.session.store.addLine(ben(), "n2", "ben");
            chat.refreshChat();
            assertEquals("[ben: m5, ben: n1, ben: n2]", Host.rows(chat).toString());
        } finally {
            Main.clearChatOnClose = clearOnClose;
            Main.chatMaxMessages = max;
        }
    }

    /** Ignore not Friend drops a stranger's lines, else they open a chat under ":::Not Friend::"; the ignore list drops a friend's. */
    @Test
    public void ignoreRules() throws Exception {
        boolean notFriend = Main.ignoreNotFriend;
        try (Peer ben = new Peer("ben", "secret"); Peer eve = new Peer("eve", "secret")) {
            openChat();
            BuddyStore store = Main.session.store;
            Main.ignoreNotFriend = true;
            store.ignoreList.addElement("ben");
            hear(eve, "spam");
            hear(ben, "ignored");
            // both have reached ann once eve's next line reached ben and ann has ben's next status
            eve.send(0x06, "1", "eve", "5", "ben", "14", "x");
            ben.await(0x06, "4", "eve");
            ben.send(0xc6, "10", "99", "19", "synced", "47", "0");
            Host.await("ben's status", () -> ben().statusText.equals("synced"));
            assertNull(store.findFriend("eve"));
            assertEquals(0, ben().entryCount());
            Main.ignoreNotFriend = false;
            store.ignoreList.removeElement("ben");
            hear(ben, "seen");
            hear(eve, "hello");
            Host.await("eve's chat", () -> Main.windowStack.findIndex("chat-eve", false) > 0 && ben().entryCount() == 1);
            assertEquals(1, store.findBuddy(":::Not Friend::", "eve").entryCount());
        } finally {
            Main.ignoreNotFriend = notFriend;
        }
    }

    /** An event vibrates for its Vibrate Setting level (buzz 3000 ms; a message 0 unless set) while Vibrate Enabled is on. */
    @Test
    public void soundsFollowSettings() throws Exception {
        Host.startMidlet();
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        Device device = (Device) f.get(null);
        Vector vibrations = new Vector();
        boolean enabled = Main.vibrateEnabled;
        int level = Main.vibrateSettings.level3;
        f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate")) vibrations.add(a[0]);
            return m.invoke(device, a);
        }));
        try (Peer ben = new Peer("ben", "secret")) {
            ChatScreen2 chat = openChat();
            String[][] cases = {{"<ding>", "BUZZ!!!", "[3000]"}, {"m", "m", "[]"}, {"n", "n", "[700]"}, {"<ding>", "BUZZ!!!", "[]"}};
            for (int i = 0; i < cases.length; i++) {
                String[] c = cases[i];
                Main.vibrateSettings.level3 = i == 2 ? 700 : 0;
                Main.vibrateEnabled = i < 3;
                vibrations.clear();
                hear(ben, c[0]);
                Host.await("the line", () -> Host.rows(chat).lastElement().equals("ben: " + c[1]));
                assertEquals(c[0], c[2], vibrations.toString());
            }
        } finally {
            f.set(null, device);
            Main.vibrateEnabled = enabled;
            Main.vibrateSettings.level3 = level;
        }
    }
}
