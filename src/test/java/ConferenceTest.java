import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Conferences, with the MIDlet as ivy (or jon) and Peers as the others. */
public class ConferenceTest {

    static Vector rows() throws Exception {
        return Host.rows(Host.current());
    }

    static Item item(String label) {
        Form f = (Form) Host.current();
        for (int i = 0; i < f.size(); i++) if (label.equals(f.get(i).getLabel())) return f.get(i);
        throw new AssertionError("no item " + label);
    }

    static Vector choices(String label) {
        ChoiceGroup c = (ChoiceGroup) item(label);
        Vector v = new Vector();
        for (int i = 0; i < c.size(); i++) v.addElement(c.getString(i));
        return v;
    }

    static void tick(String label, String value) {
        ChoiceGroup c = (ChoiceGroup) item(label);
        c.setSelectedIndex(choices(label).indexOf(value), true);
    }

    /** Types into the text box on screen and presses the command. */
    static void typeBox(String text, String command) throws Exception {
        ((TextBox) Host.awaitScreen(TextBox.class)).setString(text);
        Host.command(command);
    }

    /** Switches windows with the left key, as the user does, until that window is on screen. */
    static void showWindow(String id) throws Exception {
        NavigatorView w = Main.windowStack;
        Host.await(id + " opened", () -> w.findIndex(id, false) >= 0);
        while (!w.entryAt(w.currentIndex()).id.equals(id)) {
            Host.key(((Canvas) Host.current()).getKeyCode(Canvas.LEFT));
            Host.settle();
        }
        Host.await(id + " on screen", () -> Host.current() == (id.startsWith("conf-") ? ChatScreen.instance : NotifyScreen.instance));
    }

    static void awaitRow(String row) throws Exception {
        Host.await("row " + row, () -> rows().contains(row));
    }

    /** ivy's New Conference with jon ticked and others typed; returns the room id. */
    static String newConference(String typed) throws Exception {
        Host.await("jon online", () -> Main.session.store.findFriend("jon").isOnline());
        Host.command("New Conference");
        Host.awaitScreen(ConferenceForm.class);
        tick("Online Friend", "jon");
        Host.type("Other ID (a,b)", typed);
        Host.type("Message", "Talk with us");
        String room = ((TextField) item("Room")).getString();
        Host.command("OK");
        Host.awaitScreen(FriendCanvas.class);
        return room;
    }

    /** ivy starts a room with jon (and others typed), jon joins, and ivy's room is on screen. */
    static String joinedRoom(Peer jon, String typed) throws Exception {
        String room = newConference(typed);
        jon.await(24, "57", room);
        jon.send(25, "1", "jon", "3", "ivy", "57", room);
        showWindow("conf-" + room);
        awaitRow("Join: jon");
        return room;
    }

    /** Chat on the room screen: types the line and sends it. */
    static void say(String text) throws Exception {
        Host.command("Chat");
        typeBox(text, "Send");
        Host.awaitScreen(ChatScreen.class);
    }

    /** New Conference invites the ticked and the typed ids; A's room shows B's join and C's decline with its reason. */
    @Test
    public void newConferenceShowsJoinAndDecline() throws Exception {
        Host.logOn("ivy");
        try (Peer jon = new Peer("jon", "secret"); Peer kim = new Peer("kim", "secret")) {
            Host.await("kim online", () -> Main.session.store.findFriend("kim").isOnline()); // the invite reaches only those online
            String room = newConference("Kim");
            assertTrue(Main.windowStack.findIndex("conf-" + room, false) >= 0); // the room's window, before anyone answers
            jon.await(24, "57", room, "50", "ivy", "58", "Talk with us");
            kim.await(24, "57", room, "50", "ivy");
            showWindow("conf-" + room);
            jon.send(25, "1", "jon", "3", "ivy", "3", "kim", "57", room);
            kim.send(26, "1", "kim", "3", "ivy", "57", room, "14", "Busy now");
            awaitRow("Join: jon");
            awaitRow("Decline: kim Busy now");
            ChatRoom r = Main.conferenceHandler.chatRooms.getByKey(room);
            assertEquals(1, r.members.size());
            assertTrue(r.getMember(r.indexOfMember("jon")).enabled);
        }
    }

    /** Messages go both ways; one from someone not listed in the room comes after a join line. */
    @Test
    public void roomMessagesGoBothWays() throws Exception {
        Host.logOn("ivy");
        try (Peer jon = new Peer("jon", "secret"); Peer kim = new Peer("kim", "secret")) {
            String room = joinedRoom(jon, "");
            say("hello jon");
            assertTrue(((String) jon.await(29, "57", room, "3", "ivy").get("14")).contains("hello jon"));
            awaitRow("ivy: hello jon");
            jon.send(29, "1", "jon", "57", room, "14", "hi ivy", "53", "ivy");
            awaitRow("jon: hi ivy");
            kim.send(29, "1", "kim", "57", room, "14", "me too", "53", "ivy");
            awaitRow("kim: me too");
            Vector rows = rows();
            assertEquals("Join: kim", rows.elementAt(rows.size() - 2));
            // lines that came in together show oldest first
            ChatRoom r = Main.conferenceHandler.chatRooms.getByKey(room);
            for (String text : new String[] {"one", "two"}) {
                ListHolder line = new ListHolder();
                line.list = Main.chatManager.formatMessage(text);
                r.addMessage(line);
            }
            ChatScreen.instance.flushPending();
            rows = rows();
            assertEquals("[one, two]", rows.subList(rows.size() - 2, rows.size()).toString());
        }
    }

    /** Invite More offers the online friends not yet in the room and invites them with the room's members. */
    @Test
    public void inviteMore() throws Exception {
        Host.logOn("ivy");
        try (Peer jon = new Peer("jon", "secret"); Peer kim = new Peer("kim", "secret")) {
            String room = joinedRoom(jon, "");
            Host.command("Invite More");
            Host.awaitScreen(ConferenceForm.class);
            assertEquals(room, ((TextField) item("Room")).getString());
            assertEquals("[kim]", choices("Online Friend").toString());
            tick("Online Friend", "kim");
            Host.type("Message", "More talk");
            Host.command("OK");
            kim.await(28, "57", room, "50", "ivy", "58", "More talk", "52", "kim");
            Host.awaitScreen(ChatScreen.class);
            ChatRoom r = Main.conferenceHandler.chatRooms.getByKey(room);
            assertFalse(r.getMember(r.indexOfMember("kim")).enabled);
        }
    }

    /** User List shows who joined and who is invited; Private Message on a joined one opens a chat with him. */
    @Test
    public void userListAndPrivateMessage() throws Exception {
        Host.logOn("ivy");
        try (Peer jon = new Peer("jon", "secret")) {
            joinedRoom(jon, "kim");
            Host.command("User List");
            Canvas list = (Canvas) Host.awaitScreen(ChatScreen3.class);
            assertEquals("[Count: 2, User: 1, jon, Invite: 1, kim]", rows().toString());
            Host.key(list.getKeyCode(Canvas.DOWN));
            Host.key(list.getKeyCode(Canvas.DOWN));
            Host.settle();
            Host.command("Private Message");
            Host.awaitScreen(ChatScreen2.class);
            assertEquals("chat-jon", Main.windowStack.entryAt(Main.windowStack.currentIndex()).id);
        }
    }

    /** B leaves: A sees the leave line, and a message with nobody joined gets "- No User -"; Clear empties the room. */
    @Test
    public void leaveLineNoUserAndClear() throws Exception {
        Host.logOn("ivy");
        try (Peer jon = new Peer("jon", "secret")) {
            String room = joinedRoom(jon, "");
            jon.send(27, "1", "jon", "3", "ivy", "57", room);
            awaitRow("Leave: jon");
            say("anyone there");
            awaitRow("ivy: anyone there");
            awaitRow("- No User -");
            Host.command("Clear");
            assertEquals(0, rows().size());
            assertEquals(0, Main.conferenceHandler.chatRooms.getByKey(room).messageCount());
        }
    }

    /** Close leaves the room: the others are told, and the room and its window are gone. */
    @Test
    public void closeLeavesTheRoom() throws Exception {
        Host.logOn("ivy");
        try (Peer jon = new Peer("jon", "secret")) {
            String room = joinedRoom(jon, "");
            Host.command("Close");
            jon.await(27, "57", room, "56", "ivy");
            assertNull(Main.conferenceHandler.chatRooms.getByKey(room));
            assertEquals(-1, Main.windowStack.findIndex("conf-" + room, false));
        }
    }

    /** ivy (a Peer) invites jon, on the MIDlet; jon's notification comes on screen. */
    static String invited(Peer ivy) throws Exception {
        String room = "ivy-" + System.nanoTime() % 1000000;
        ivy.send(24, "1", "ivy", "50", "ivy", "57", room, "58", "Come in", "52", "jon", "13", "0");
        String[] id = new String[1];
        Host.await("the invite", () -> {
            for (int i = 0; i < Main.windowStack.count(); i++) {
                WindowEntry w = Main.windowStack.entryAt(i);
                if (w.type.equals("FrmNotify") && ((ChatRoom) ((NotifyData) w.data).events.elementAt(0)).name.equals(room)) id[0] = w.id;
            }
            return id[0] != null;
        });
        showWindow(id[0]);
        assertEquals("[From: ivy, Room: " + room + ", Max User: 0, Come in, User: 1, ivy, Invite: 0]", rows().toString());
        assertEquals("[Join, Decline, Close]", Host.labels().toString());
        return room;
    }

    /** Join on an invite: the inviter is told, the room's window opens at once to write first, and it shows her messages. */
    @Test
    public void joinAnInvite() throws Exception {
        Host.logOn("jon");
        try (Peer ivy = new Peer("ivy", "secret")) {
            String room = invited(ivy);
            Host.command("Join");
            assertTrue(Main.windowStack.findIndex("conf-" + room, false) >= 0);
            ivy.await(25, "57", room, "53", "jon");
            showWindow("conf-" + room);
            say("hi ivy");
            assertTrue(((String) ivy.await(29, "57", room, "3", "jon").get("14")).contains("hi ivy"));
            ivy.send(29, "1", "ivy", "57", room, "14", "welcome", "53", "jon");
            awaitRow("ivy: welcome");
        }
    }

    /** Decline asks for a reason and sends it to the inviter. */
    @Test
    public void declineAnInvite() throws Exception {
        Host.logOn("jon");
        try (Peer ivy = new Peer("ivy", "secret")) {
            String room = invited(ivy);
            Host.command("Decline");
            typeBox("Not now", "OK");
            ivy.await(26, "57", room, "54", "jon", "14", "Not now");
            Host.awaitScreen(FriendCanvas.class);
            assertEquals(1, Main.windowStack.count());
        }
    }

    /** Close drops an invite without a word; a message for a room the MIDlet is not in is answered by a leave. */
    @Test
    public void closeAnInvite() throws Exception {
        Host.logOn("jon");
        try (Peer ivy = new Peer("ivy", "secret")) {
            String room = invited(ivy);
            Host.command("Close");
            Host.awaitScreen(FriendCanvas.class);
            assertEquals(1, Main.windowStack.count());
            ivy.send(29, "1", "ivy", "57", "ghost-" + room, "14", "hello?", "53", "jon");
            ivy.await(27, "57", "ghost-" + room, "56", "jon");
            assertEquals(1, Main.windowStack.count());
            for (Object p : ivy.received.toArray()) assertNotEquals("26", ((Hashtable) p).get("service"));
        }
    }
}
