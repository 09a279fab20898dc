import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Objects;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Friend management and contact requests: fay on the friend list's menu, gus (fay's friend) and
 * hal (no friends) as Peers. Each test puts the lists back; groups stay (the server keeps empty
 * ones), so the only new group is always NEW (fay) and hal's is "Friends".
 */
public class FriendsTest {
    static final String NEW = "Pals";

    @Before
    public void fay() throws Exception {
        if (Main.sessionStep != 4 || !"fay".equals(Main.session.encoder.username)) Host.logOn("fay");
        Host.settle(); // screen changes still queued go first
        Main.windowStack.selectIndex(Main.windowStack.findIndex("system-friendlist", false));
        Host.awaitScreen(FriendCanvas.class);
    }

    static BuddyStore store() { return Main.session.store; }

    /** Selects the friend list row of that label ("group#id", "group#" for a header). */
    static void select(String label) throws Exception {
        Host.await("row " + label, () -> row(label) >= 0);
        FriendCanvas.instance.chatList.selectEntry(row(label));
    }

    static int row(String label) {
        T9ListBox list = FriendCanvas.instance.chatList;
        for (int i = 0; i < list.getEntryCount(); i++) if (list.getEntry(i).label.equals(label)) return i;
        return -1;
    }

    /** Picks the item in the first choice of that label on the current form that has it. */
    static void choose(String label, String item) {
        Form f = (Form) Host.current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup && Objects.equals(label, f.get(i).getLabel())) {
                ChoiceGroup c = (ChoiceGroup) f.get(i);
                for (int j = 0; j < c.size(); j++) {
                    if (c.getString(j).equals(item)) {
                        c.setSelectedIndex(j, true);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no choice " + item);
    }

    /** Types into the text box screen (TextInputScreen) and presses OK. */
    static void input(String text) throws Exception {
        ((TextBox) Host.awaitScreen(TextBox.class)).setString(text);
        Host.command("OK");
    }

    /** Add Friend with a message into a new group: hal gets the request and approves; fay's list shows hal there. */
    @Test
    public void addFriendIntoNewGroup() throws Exception {
        try (Peer hal = new Peer("hal", "secret")) {
            Host.command("Add Friend");
            Host.awaitScreen(AddFriendForm.class);
            Host.type("Friend ID", "Hal");
            choose("Group", "New Group");
            Host.type("New Group", NEW);
            Host.type("Message", "hi hal");
            Host.command("Add");
            hal.await(0xd6, "4", "fay", "14", "hi hal");
            hal.send(0xd6, "1", "hal", "5", "fay", "13", "1");
            select(NEW + "#hal");
            assertEquals(NEW, store().findFriend("hal").group);
        } finally {
            Main.session.removeFriend("hal", NEW);
            Host.await("hal removed", () -> store().findFriend("hal") == null);
        }
    }

    /** hal, with no friends, has no row selected: the commands that read it do nothing, and Add Friend opens with an empty id
     * and adds fay once she approves. */
    @Test
    public void addFirstFriendOnEmptyList() throws Exception {
        Host.logOn("hal");
        try (Peer fay = new Peer("fay", "secret")) {
            for (String c : new String[] {"Chat", "Info Friend", "Remove Friend", "Move Friend", "Stealth Friend", "Rename Group"}) {
                Host.command(c);
                Host.settle();
                assertTrue(c, Host.current() instanceof FriendCanvas);
            }
            Host.command("Add Friend");
            Host.awaitScreen(AddFriendForm.class);
            assertEquals("", ((TextField) ((Form) Host.current()).get(0)).getString());
            Host.type("Friend ID", "fay");
            Host.command("Add");
            fay.await(0xd6, "4", "hal");
            fay.send(0xd6, "1", "fay", "5", "hal", "13", "1");
            select("Friends#fay");
        } finally {
            Main.session.removeFriend("fay", "Friends");
            Host.await("fay removed", () -> store().findFriend("fay") == null);
        }
    }

    /** hal asks to be fay's contact (and takes it back at once): fay's type 2 notification, holding hal's id, is shown. */
    static NotifyData request(Peer hal) throws Exception {
        hal.send(0x83, "1", "hal", "7", "fay", "65", "Friends", "14", "let me in");
        hal.await(0x83, "7", "fay", "66", "0");
        hal.send(0x84, "1", "hal", "7", "fay", "65", "Friends");
        hal.await(0x84, "7", "fay", "66", "0");
        Host.await("contact request", () -> {
            for (int i = Main.windowStack.count() - 1; i >= 0; i--) {
                Object d = Main.windowStack.entryAt(i).data;
                if (d instanceof NotifyData && ((NotifyData) d).type == 2 && ((NotifyData) d).events.contains("hal")) {
                    Main.windowStack.selectIndex(i);
                    return true;
                }
            }
            return false;
        });
        NotifyScreen n = (NotifyScreen) Host.awaitScreen(NotifyScreen.class);
        assertEquals("Contact Request", n.data.title);
        return n.data;
    }

    static void closed(NotifyData n) throws Exception {
        Host.await("notification closed", () -> Main.windowStack.findIndex("notify-" + n.name.toLowerCase(), false) < 0);
    }

    /** Each answer to a contact request: Approve, Reject with a reason, Approve and Add, Ignore, Private Message. */
    @Test
    public void contactRequestAnswers() throws Exception {
        try (Peer hal = new Peer("hal", "secret")) {
            NotifyData n = request(hal);
            assertTrue(Host.labels().containsAll(Arrays.asList("Approve", "Reject", "Private Message", "Approve and Add", "Ignore")));
            // a tap on the notification's own mark selects its window once
            Vector picks = new Vector();
            Main.windowStack.listeners.addIfAbsent((ValueLookup) (name, i) -> picks.add(i) ? 0 : 0);
            int[] mark = (int[]) WindowsTest.marks().elementAt(Main.windowStack.currentIndex());
            Host.display().pointerPressed((mark[0] + mark[1]) / 2, 6);
            Host.settle();
            Main.windowStack.listeners.clearEntries();
            Main.windowStack.listeners.addIfAbsent(Main.instance);
            assertEquals(1, picks.size());
            Host.command("Approve");
            hal.await(0xd6, "4", "fay", "13", "1");
            closed(n);

            n = request(hal);
            Host.command("Reject");
            input("not now");
            hal.await(0xd6, "4", "fay", "13", "2", "14", "not now");
            closed(n);

            n = request(hal);
            Host.command("Approve and Add");
            hal.await(0xd6, "4", "fay", "13", "1");
            assertEquals("hal", ((TextField) ((Form) Host.awaitScreen(AddFriendForm.class)).get(0)).getString());
            Host.command("Add");
            Host.await("hal added", () -> store().findBuddy("Friends", "hal") != null);
            closed(n);
            Main.session.removeFriend("hal", "Friends");
            Host.await("hal removed", () -> store().findFriend("hal") == null);

            n = request(hal);
            Host.command("Ignore");
            hal.await(0xd6, "4", "fay", "13", "2");
            Host.await("hal ignored", () -> store().ignoreList.contains("hal"));
            closed(n);
            Main.session.ignoreFriend("hal", false);
            Host.await("hal no more ignored", () -> !store().ignoreList.contains("hal"));

            request(hal);
            Host.command("Private Message");
            Host.awaitScreen(ChatScreen2.class);
            assertSame(store().findBuddy(":::Not Friend::", "hal"), Main.windowStack.entryAt(Main.windowStack.currentIndex()).data);
        } finally {
            if (store().findBuddy("Friends", "hal") != null) Main.session.removeFriend("hal", "Friends");
            if (store().ignoreList.contains("hal")) Main.session.ignoreFriend("hal", false); // no stray ack for the next test
        }
    }

    /** Move Friend into a group typed new: gus leaves Friends for it. */
    @Test
    public void moveFriend() throws Exception {
        try (Peer gus = new Peer("gus", "secret")) {
            select("Friends#gus");
            Host.command("Move Friend");
            Host.awaitScreen(MoveFriendForm.class);
            choose("Available Group", "New Group");
            Host.type("New Group", NEW);
            Host.command("Move");
            select(NEW + "#gus");
            assertNull(store().findBuddy("Friends", "gus"));
            assertEquals(NEW, store().findFriend("gus").group);
        } finally {
            Main.session.moveFriend("gus", NEW, "Friends");
            Host.await("gus back", () -> store().findBuddy("Friends", "gus") != null);
        }
    }

    /** Rename Group on a group's row: the group and its friends take the new name. */
    @Test
    public void renameGroup() throws Exception {
        try {
            select("Friends#");
            Host.command("Rename Group");
            assertEquals("Friends", ((TextBox) Host.awaitScreen(TextBox.class)).getString());
            input("Close Friends");
            Host.await("renamed", () -> store().findGroup("Close Friends") != null);
            assertNull(store().findGroup("Friends"));
            assertEquals("Close Friends", store().findFriend("gus").group);
        } finally {
            Main.session.renameGroup("Close Friends", "Friends");
            Host.await("renamed back", () -> store().findGroup("Friends") != null);
        }
    }

    /** Stealth Friend, Permanently Offline: gus sees fay log off; fay's lists mark gus. */
    @Test
    public void stealthFriend() throws Exception {
        try (Peer gus = new Peer("gus", "secret")) {
            select("Friends#gus");
            Host.command("Stealth Friend");
            Host.awaitScreen(StealthFriendForm.class);
            choose(null, "Permanently Offline");
            Host.command("OK");
            gus.await(0x02, "7", "fay");
            Host.await("gus in stealth", () -> store().stealthList.contains("gus") && store().findFriend("gus").offline);
            Main.session.stealthFriend("gus", false);
            gus.await(0x01, "7", "fay");
            Host.await("gus out of stealth", () -> !store().findFriend("gus").offline); // the ack may come after gus is told
        } finally {
            if (store().stealthList.contains("gus")) Main.session.stealthFriend("gus", false);
        }
    }

    /** Remove Friend asks on a form first, then gus leaves the store and the list. */
    @Test
    public void removeFriend() throws Exception {
        try (Peer gus = new Peer("gus", "secret")) {
            select("Friends#gus");
            Host.command("Remove Friend");
            Host.awaitScreen(RemoveFriendForm.class);
            Host.command("Remove");
            Host.await("gus removed", () -> store().findFriend("gus") == null && row("Friends#gus") < 0);
        } finally {
            if (store().findFriend("gus") == null) Main.session.addFriend("gus", "", "Friends");
            Host.await("gus back", () -> store().findBuddy("Friends", "gus") != null);
        }
    }

    /** Remove Friend on a ":::Not Friend::" entry drops it and its chat at once, with no form. */
    @Test
    public void removeNotFriend() throws Exception {
        FriendCanvas.instance.openChatWith("hal");
        fay();
        select(":::Not Friend::#hal");
        Host.command("Remove Friend");
        assertNull(RemoveFriendForm.instance);
        assertNull(store().findFriend("hal"));
        assertTrue(row(":::Not Friend::#hal") < 0);
        assertTrue(Main.windowStack.findIndex("chat-hal", false) < 0);
    }

    /** Ignore Friend: Add a typed id, then Remove it from the ignore list. */
    @Test
    public void ignoreFriend() throws Exception {
        try {
            Host.command("Ignore Friend");
            Host.awaitScreen(IgnoreListScreen.class);
            Host.command("Add");
            input("hal");
            Host.await("hal ignored", () -> store().ignoreList.contains("hal"));
            Host.awaitScreen(FriendCanvas.class);
            store().ignoreList.insertElementAt("", 0); // a name with no row, before hal's
            Host.command("Ignore Friend");
            Host.awaitScreen(IgnoreListScreen.class);
            assertEquals(1, store().ignoreList.indexOf("hal")); // hal's row, the first, starts selected
            Host.command("Remove");
            Host.await("hal no more ignored", () -> !store().ignoreList.contains("hal"));
        } finally {
            store().ignoreList.removeElement("");
            if (store().ignoreList.contains("hal")) Main.session.ignoreFriend("hal", false);
        }
    }

    /** Status: a custom message marked Busy reaches gus; gus's own busy message shows in fay's list. */
    @Test
    public void statusBusyWithMessage() throws Exception {
        int status = Main.defaultStatus;
        String text = Main.defaultStatusText;
        boolean busy = Main.defaultBusy;
        try (Peer gus = new Peer("gus", "secret")) {
            Host.command("Status");
            Host.awaitScreen(StatusScreen.class);
            choose(null, "Custom Message");
            choose(null, "Busy");
            Host.type("Custom Message", "in a meeting");
            Host.command("OK");
            gus.await(0xc6, "7", "fay", "10", "99", "19", "in a meeting", "47", "1");
            gus.send(0xc6, "10", "99", "19", "at lunch", "47", "1");
            Host.await("gus busy", () -> store().findFriend("gus").status == 5 && "at lunch".equals(store().findFriend("gus").statusText));
        } finally {
            Main.defaultStatus = status;
            Main.defaultStatusText = text;
            Main.defaultBusy = busy;
            Main.session.sendPresence();
        }
    }
}
