/*
 * Shows one conference room as a scrolling list of styled messages and turns menu commands, keys
 * and taps into room actions. A single shared instance is bound to a room by openRoom, which loads
 * every stored message and marks each one as loaded. flushPending later appends only the unloaded
 * tail, and syncRoomState copies the list selection back into the room so that reopening the room
 * restores it. Text from the emoticon and typing screens comes back through onFrameExit and goes
 * out in sendMessage. The user list and invite forms report back through onFrameExit in the same
 * way.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ChatScreen extends Canvas implements FrameListener, CommandListener {
    private CommandMenu menu;
    private ChatRoom room;
    /**
     * List widget that renders the room's messages, one entry per message, oldest first; rows wrap
     * and its own text entry is off, so typing always goes through the separate typing screen.
     */
    private T9ListBox panel;
    /**
     * Callbacks registered by openRoom; each openRoom clears it first, so only the most recent
     * caller is kept.
     */
    private CallbackList frame = new CallbackList("FrameChat");
    /**
     * Shared screen reused for every room; null until the first openRoom and again after release.
     */
    public static ChatScreen instance;

    public ChatScreen() {
        setTitle("Pocket Yahoo");
        menu = new CommandMenu();
        panel = new T9ListBox(this);
        panel.imageStore = Main.imageStore;
        panel.accentColor = CommonUtils.packRgb(200, 224, 250);
        panel.wrapRows = true;
        panel.textEntryEnabled = false;
        refreshMenu();
    }

    public final void refreshMenu() {
        // Existing commands come off before the new set goes on, so calling this again after the
        // session step changes replaces the menu instead of adding to it.
        menu.removeCommands(this);
        // Only when Main.sessionStep is 4 does the menu offer the commands that send or invite;
        // otherwise the room can only be listed, cleared or closed.
        if (Main.sessionStep == 4) {
            menu.addCommand("Chat");
            menu.addCommand("Emoticon");
            menu.addCommand("User List");
            menu.addCommand("Invite More");
            menu.addCommand("Clear");
            menu.addCommand("Close");
        } else {
            menu.addCommand("User List");
            menu.addCommand("Clear");
            menu.addCommand("Close");
        }
        menu.attach(this, this);
    }

    /**
     * Stores the panel's selected entry and the segment within it in the room, so openRoom can put
     * the selection back when the room is shown again; does nothing while no room is bound.
     */
    private void syncRoomState() {
        if (room != null) {
            room.selectedIndex = panel.getSelectedIndex();
            room.selectedSegment = panel.getSelectedSegment();
        }
    }

    /**
     * Adds messages that arrived after the room was shown, holding the room's monitor so the walk
     * does not interleave with other code that also synchronizes on the room.
     */
    public final void flushPending() {
        if (room != null) {
            synchronized (room) {
                // Read before any entry changes: if the last entry was selected, the selection
                // moves to the new last entry afterwards, so a reader at the bottom keeps seeing
                // the newest message.
                boolean selectLast = panel.isLastSelected();
                // The walk runs from the newest message backwards and stops at the first one
                // already loaded. Only the unseen tail is touched: each older message goes in
                // before the newer ones, at the end the panel had.
                int i = room.messageCount() - 1;
                // Example: with 3 entries shown and 5 messages of which the first 3 are loaded,
                // message 4 goes in at index 3, then message 3 also goes in at index 3 and pushes
                // 4 to index 4, giving 0,1,2,3,4.
                int at = panel.getEntryCount();
                while (i >= 0) {
                    ListHolder item = room.messageAt(i);
                    // A null slot is skipped without ending the walk; only a loaded message stops
                    // it.
                    if (item != null) {
                        // messages already shown mark where the new ones end
                        if (item.loaded) break;
                        item.loaded = true;
                        panel.addEntry(at, "", item.list);
                    }
                    i--;
                }
                // The panel keeps at most Main.conferenceMaxMessages entries, dropping the oldest.
                while (panel.getEntryCount() > Main.conferenceMaxMessages) {
                    panel.removeEntry(0);
                }
                // The room is on screen now, so its unread mark is cleared here.
                if (room.unread) room.unread = false;
                if (selectLast) panel.selectLast();
                repaint();
            }
        }
    }

    private void openChatTyping() {
        ChatTypingScreen.show(this, room.name, "", room);
    }

    /**
     * Echoes the user's own message into the room at once, prefixed with their username in blue
     * bold, then builds the conference packet; the echo is queued whether or not a packet goes
     * out.
     */
    private void sendMessage(String message) {
        if (room != null) {
            boolean selectLast = panel.isLastSelected();
            Main.conferenceHandler.chatRooms.queueMessage(room, new StringBuffer().append("<blue><b>").append(Main.session.encoder.username).append(": </b></blue>").append(message).toString());
            byte[] packet = Main.session.encoder.buildConferenceMessage(room, message);
            if (packet != null) {
                Main.session.connection.send(packet);
            } else {
                Main.conferenceHandler.chatRooms.queueAlert(room, "<black><b>- No User -");
            }
            // Same rule as in flushPending: stay on the last entry only if the user was already
            // there.
            if (selectLast) {
                panel.selectLast();
            }
            repaint();
        }
    }

    /**
     * Dispatches on the command's label text, so these strings must match the labels added in
     * refreshMenu exactly.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        String cmd2 = cmd.getLabel();
        if (cmd2.equals("Chat")) {
            openChatTyping();
        } else if (cmd2.equals("Close")) {
            Main.conferenceHandler.leaveRoom(room);
        } else if (cmd2.equals("Emoticon")) {
            EmoticonCanvas.show(this);
        } else if (cmd2.equals("Clear")) {
            // Both the room's stored messages and the panel are emptied, so a later openRoom or
            // flushPending has nothing old to re-add.
            room.clearMessages();
            panel.clear();
            repaint();
        } else if (cmd2.equals("User List")) {
            if (room != null) {
                // lines holds the text shown and names the username behind each row, empty for
                // headings and spacers; names starts one shorter, so names[k] pairs with
                // lines[k+1] and the title line has no name.
                Vector lines = new Vector();
                Vector names = new Vector();
                lines.addElement("Conference User List");
                lines.addElement(new StringBuffer("<blue>Count: ").append(room.members.size()).toString());
                names.addElement("");
                lines.addElement("");
                names.addElement("");
                // header line filled in once the joined members are counted
                int joinedHeader = lines.size() - 1;
                int joinedCount = 0;
                int size = room.members.size();
                for (int i = 0; i < size; i++) {
                    FlaggedText member = room.getMember(i);
                    if (member != null && member.enabled) {
                        lines.addElement(new StringBuffer("<green>").append(member.text).toString());
                        names.addElement(member.text);
                        joinedCount++;
                    }
                }
                // Example: with three members of which two are enabled, this heading reads "User:
                // 2", and the second pass below lists the remaining one under "Invite: 1".
                lines.setElementAt(new StringBuffer("<blue>User: <black>").append(joinedCount).toString(), joinedHeader);
                lines.addElement("");
                names.addElement("");
                int invitedHeader = lines.size() - 1;
                int invitedCount = 0;
                int invitedSize = room.members.size();
                for (int i = 0; i < invitedSize; i++) {
                    FlaggedText member = room.getMember(i);
                    // Members whose flag is off are the ones listed as invited; this second pass
                    // walks all members again rather than reusing the first.
                    if (member != null && !member.enabled) {
                        lines.addElement(new StringBuffer("<green>").append(member.text).toString());
                        names.addElement(member.text);
                        invitedCount++;
                    }
                }
                lines.setElementAt(new StringBuffer("<blue>Invite: <black>").append(invitedCount).toString(), invitedHeader);
                ChatScreen3.show(this, 2, lines, names);
            }
        } else if (cmd2.equals("Invite More")) {
            if (room != null) {
                ConferenceForm.show(this, room);
            }
        }
    }

    /**
     * Receives the exits of the child screens this canvas opened, told apart by frame name, action
     * and context strings; the result is always 0.
     */
    public final int onFrameExit(String frame, String action, String context) {
        if (frame.equals("FrameEmoticon") && action.equals("Exit")) {
            // This canvas is shown again first; the chosen emoticon text is read from the emoticon
            // instance before that instance is disposed, so the order matters.
            Main.showCanvas(this);
            if (context.equals("After OK")) {
                sendMessage(EmoticonCanvas.instance.selectedText);
            }
            EmoticonCanvas.dispose();
        } else if (frame.equals("FrameChatTyping") && action.equals("Exit")) {
            Main.showCanvas(this);
            if (context.equals("After Send")) {
                sendMessage(ChatTypingScreen.instance.getStyledText());
            }
        } else if (frame.equals("FrameInfo")) {
            Main.refreshCurrent(true);
            // Every object in the chain is checked for null before the first selected name is used
            // to open a private chat with that user.
            if (context.equals("After Private Message") && Main.session != null && ChatScreen3.instance != null && FriendCanvas.instance != null && ChatScreen3.instance.selection != null) {
                String selected = (String) ChatScreen3.instance.selection.elementAt(0);
                if (selected != null) {
                    FriendCanvas.instance.openChatWith(selected);
                }
            }
            // The info screen is disposed whatever context it exited with.
            ChatScreen3.dispose();
        } else if (frame.equals("FrameConferenceInvite") && action.equals("Exit")) {
            Main.refreshCurrent(true);
            if (context.equals("After OK")) {
                ServerMessageHandler handler = Main.conferenceHandler;
                String roomId = ConferenceForm.instance.roomName;
                Vector invitees = ConferenceForm.instance.invitees;
                String message = ConferenceForm.instance.message;
                ChatRoom existingRoom = handler.chatRooms.getByKey(roomId);
                // The invite goes out only for a room still registered under that key; if the room
                // is gone, nothing is sent and the form is just disposed.
                if (existingRoom != null) {
                    byte[] packet = Main.session.encoder.buildInviteToConference(existingRoom, invitees, message);
                    if (packet != null) {
                        Main.session.connection.send(packet);
                    }
                    // Each invitee other than the user themself is added to the room with the flag
                    // false, which the User List shows under "Invite".
                    int i = 0;
                    for (int len = invitees.size(); i < len; i++) {
                        String username = (String) invitees.elementAt(i);
                        if (username != null && !username.equals(Main.session.encoder.username)) {
                            ConferenceRegistry.setMember(existingRoom, username, false);
                        }
                    }
                    ServerMessageHandler.refreshRoom(existingRoom);
                }
            }
            ConferenceForm.dispose();
        }
        return 0;
    }

    public final void paint(Graphics g) {
        // The title's height becomes the panel's top edge so the list fills the rest; the window
        // stack is painted last so its windows sit above the list.
        int topMargin = CanvasUtil.drawTitle(g, room.name, getWidth());
        panel.paint(g, 0, topMargin, getWidth(), getHeight() - topMargin);
        Main.windowStack.paint(this, g);
    }

    protected final void keyPressed(int keyCode) {
        Main.briefBacklightFlash();
        // Runs on every key, so the room always holds the selection as it was before the latest
        // key.
        syncRoomState();
        // '1' opens emoticons, '2'..'9' or fire open the typing screen
        if (keyCode == 49) {
            if (Main.sessionStep == 4) {
                EmoticonCanvas.show(this);
            }
        } else if ((keyCode < 50 || keyCode > 57) && getGameAction(keyCode) != FIRE) {
            // Codes 35, 42 and 48 are '#', '*' and '0'; with the generic keyboard in layout 4, any
            // other code from 0 to 255 opens typing instead of scrolling the list.
            if (Main.genericKeyboard && Main.keyboardLayout == 4 && keyCode >= 0 && keyCode <= 255 && keyCode != 35 && keyCode != 42 && keyCode != 48) {
                if (Main.sessionStep == 4) {
                    openChatTyping();
                }
            } else {
                // Keys not taken above scroll the panel and are then passed to the window stack.
                panel.keyPressed(keyCode);
                Main.windowStack.handleKey(keyCode);
            }
        } else {
            if (Main.sessionStep == 4) {
                openChatTyping();
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        Main.briefBacklightFlash();
        panel.keyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        Main.briefBacklightFlash();
        // The window stack gets the tap first; only a tap it does not take reaches the panel, and
        // a tap on an entry opens typing when sending is allowed.
        if (!Main.windowStack.handlePointer(x, y)) {
            panel.pointerPressed(x, y);
            if (Main.sessionStep == 4 && panel.entryAt(x, y) >= 0) {
                openChatTyping();
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        Main.briefBacklightFlash();
    }

    protected final void showNotify() {
        Main.onCanvasShown(this);
    }

    protected final void hideNotify() {
        Main.onCanvasHidden(this);
    }

    public static void openRoom(Object callback, ChatRoom room) {
        if (instance == null) instance = new ChatScreen();
        instance.frame.clearEntries();
        instance.frame.addIfAbsent(callback);
        // Runs before room is replaced, so the selection of the room shown until now is saved into
        // that room.
        instance.syncRoomState();
        instance.room = room;
        instance.panel.clear();
        if (instance.room != null) {
            synchronized (instance.room) {
                int i = 0;
                for (int len = instance.room.messageCount(); i < len; i++) {
                    ListHolder item = instance.room.messageAt(i);
                    if (item != null) {
                        // Marking every message loaded here is what lets flushPending stop at the
                        // first loaded one and add only newer messages.
                        item.loaded = true;
                        instance.panel.addEntry(-1, "", item.list);
                    }
                }
                // Restores the selection last saved into this room by syncRoomState.
                instance.panel.select(instance.room.selectedIndex, instance.room.selectedSegment);
                if (instance.room.unread) instance.room.unread = false;
            }
        }
        instance.repaint();
        Main.showCanvas(instance);
    }

    /**
     * Frees the callback list, menu and panel and clears the instance; the next openRoom builds a
     * fresh screen and must rebind a room.
     */
    public static void release() {
        if (instance != null) {
            if (instance.frame != null) {
                instance.frame.clear();
                instance.frame = null;
            }
            if (instance.menu != null) {
                instance.menu.release();
                instance.menu = null;
            }
            if (instance.panel != null) {
                instance.panel.dispose();
                instance.panel = null;
            }
            instance = null;
        }
    }
}
