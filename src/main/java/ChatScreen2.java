/*
 * Shows one buddy's chat history as a scrolling list on a canvas, with a command menu and key and
 * pointer handling that open the typing and emoticon screens. show() builds or reuses one shared
 * instance. It saves the previous buddy's selection, swaps in the new buddy, rebuilds the menu and
 * reloads every stored entry. Later, refreshChat() adds only the entries not yet marked loaded.
 * sendMessage() stores outgoing text locally, refreshes the view and then hands the text to the
 * session. Both walks over entries lock the Buddy object, and dispose() drops the instance so the
 * next show() builds a new one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ChatScreen2 extends Canvas implements FrameListener, CommandListener {

    private CommandMenu menu;
    private T9ListBox chatView;
    private YahooSession session;
    private Buddy buddy;
    /**
     * Zero matches none of the states refreshMenu computes (1 to 3), so the first call with a
     * buddy always builds the menu.
     */
    private int menuState = 0;
    /**
     * show() empties this list and adds the caller passed in as source each time.
     */
    private CallbackList frame = new CallbackList("FrameChat");
    public static ChatScreen2 instance;

    public ChatScreen2() {
        setTitle("Mobichat Yahoo");
        this.menu = new CommandMenu();
        this.session = Main.session;
        this.chatView = new T9ListBox(this);
        this.chatView.imageStore = Main.imageStore;
        this.chatView.wrapRows = true;
        this.chatView.accentColor = CommonUtils.packRgb(200, 224, 250);
        this.chatView.textEntryEnabled = false;
        refreshMenu();
    }

    public final void refreshMenu() {
        if (this.buddy != null) {
            // Exact, case-sensitive match on the group name, so buddy.group must not be null.
            boolean notFriend = this.buddy.group.equals(":::Not Friend::");
            // State 3 applies whenever sessionStep is not 4 and leaves only Close, Info Friend and
            // Clear. Otherwise state 2 is a buddy in the not-friend group and adds Add Friend;
            // state 1 is a plain friend.
            int state = ((this.buddy == null || Main.sessionStep != 4) ? 3 : notFriend ? 2 : 1);
            // Rebuilding only on a change leaves the menu alone when the same state repeats, for
            // example on each show() of a plain friend while sessionStep stays 4.
            if (state != this.menuState) {
                // Old commands are removed before the new set is added, so going from state 2 to
                // state 1 drops Add Friend instead of stacking commands.
                this.menu.removeCommands(this);
                if (state == 1) {
                    this.menu.addCommand("Close");
                    this.menu.addCommand("Chat");
                    this.menu.addCommand("Emoticon");
                    this.menu.addCommand("Buzz");
                    this.menu.addCommand("Info Friend");
                    this.menu.addCommand("Clear");
                } else if (state == 2) {
                    this.menu.addCommand("Close");
                    this.menu.addCommand("Chat");
                    this.menu.addCommand("Emoticon");
                    this.menu.addCommand("Buzz");
                    this.menu.addCommand("Info Friend");
                    this.menu.addCommand("Add Friend");
                    this.menu.addCommand("Clear");
                } else {
                    this.menu.addCommand("Close");
                    this.menu.addCommand("Info Friend");
                    this.menu.addCommand("Clear");
                }
                this.menu.attach(this, this);
                this.menuState = state;
            }
        }
    }

    /**
     * Stores the current selection on the buddy so show() can restore it with select; it must
     * run before the buddy field is replaced.
     */
    private void syncFromChat() {
        if (this.buddy != null) {
            this.buddy.selectedIndex = this.chatView.getSelectedIndex();
            this.buddy.selectedSegment = this.chatView.getSelectedSegment();
        }
    }

    public final void refreshChat() {
        if (this.buddy != null) {
            synchronized (this.buddy) {
                // This is read before anything is added, so the view jumps to the newest line only
                // if the user was already on the last one.
                boolean selectLast = this.chatView.isLastSelected();
                // Walk back from the newest entry until one already shown is reached; each older
                // entry goes in before the newer ones, at the end the view had.
                int at = this.chatView.getEntryCount();
                // Example: the view holds 3 entries and the buddy has 5 with the last two
                // unloaded. Entry 4 goes in at 3, then entry 3 also goes in at 3 and pushes entry
                // 4 to index 4, and the walk stops at loaded entry 2.
                for (int i = this.buddy.entryCount() - 1; i >= 0; i--) {
                    ListHolder listholder = this.buddy.entryAt(i);
                    if (listholder == null) {
                        continue;
                    }
                    if (listholder.loaded) {
                        break;
                    }
                    // Marking the entry loaded keeps the next refreshChat() from adding it again.
                    listholder.loaded = true;
                    this.chatView.addEntry(at, "", listholder.list);
                }
                // Caps the view at Main.chatMaxMessages entries by dropping the oldest.
                while (this.chatView.getEntryCount() > Main.chatMaxMessages) {
                    // With a cap of 50 and 52 entries, index 0 is removed twice, leaving the
                    // newest 50.
                    this.chatView.removeEntry(0);
                }
                // dirty is cleared before refreshRow, so the row refresh runs once per change.
                if (this.buddy.dirty) {
                    this.buddy.dirty = false;
                    BuddyStore.refreshRow(this.buddy);
                }
                if (selectLast) {
                    this.chatView.selectLast();
                }
                repaint();
            }
        }
    }

    private void openFriendChat() {
        // Needs a non-null buddy. The typing screen opens with a To: title for friendId before the
        // typing notice is sent.
        ChatTypingScreen.show(this, new StringBuffer("To: ").append(this.buddy.friendId).toString(), "", this.buddy);
        this.session.sendTyping(this.buddy.friendId);
    }

    private void sendMessage(String text) {
        if (this.buddy != null) {
            // The line is stored and the view refreshed before sendChatMessage is called.
            Main.session.store.addLine(this.buddy, text, null);
            refreshChat();
            this.session.sendChatMessage(this.buddy.friendId, text);
        }
    }

    @Override
	public final void commandAction(Command command, Displayable screen) {
        // Dispatch is by label text, so these strings must match the labels added in refreshMenu
        // exactly.
        String label = command.getLabel();
        if (label.equals("Chat")) {
            openFriendChat();
        } else if (label.equals("Close")) {
            // With clearChatOnClose the buddy's chat is cleared on close; otherwise only the selection
            // is kept for the next show().
            if (Main.clearChatOnClose) {
                this.buddy.clearChat();
            } else {
                syncFromChat();
            }
            Main.closeChatWindow(this.buddy);
        } else if (label.equals("Emoticon")) {
            EmoticonCanvas.show(this);
        } else if (label.equals("Buzz")) {
            // A buzz is sent as the ordinary message text <ding>, so it also appears in this chat.
            sendMessage("<ding>");
        } else if (label.equals("Clear")) {
            // Both are cleared because the view holds its own entries; clearing only the buddy
            // would leave them on screen until the next show().
            this.buddy.clearChat();
            this.chatView.clear();
            repaint();
        } else if (label.equals("Info Friend")) {
            CallbackList.showFriendInfo(FriendCanvas.instance, this.buddy);
        } else if (label.equals("Add Friend")) {
            FriendCanvas.instance.openAddFriend(this.buddy.friendId);
        }
    }

    @Override
	public final int onFrameExit(String source, String event, String result) {
        // Only Exit events from the emoticon and typing frames are handled. Each one first shows
        // this canvas again, and then the result string decides whether text is sent.
        if (source.equals("FrameEmoticon") && event.equals("Exit")) {
            Main.showCanvas(this);
            // Any other result closes the picker without sending.
            if (result.equals("After OK")) {
                sendMessage(EmoticonCanvas.instance.selectedText);
            }
            // The picker is disposed on every exit, after its selectedText has been read.
            EmoticonCanvas.dispose();
        } else if (source.equals("FrameChatTyping") && event.equals("Exit")) {
            Main.showCanvas(this);
            if (result.equals("After Send")) {
                sendMessage(ChatTypingScreen.instance.getStyledText());
            }
        }
        return 0;
    }

    @Override
	public final void paint(Graphics g) {
        // drawTitle returns the y just below the title bar, and the list fills the rest of the
        // height.
        int y = CanvasUtil.drawTitle(g, null, getWidth());
        this.chatView.paint(g, 0, y, getWidth(), getHeight() - y);
        // The painter is reset and locked to white so the first item of the buddy's row is drawn
        // in white over the title bar; this reads buddy.row, so painting needs a buddy.
        this.chatView.painter.reset();
        this.chatView.painter.setColor(255, 255, 255);
        this.chatView.painter.setColorLocked(true);
        // The clip is limited to the title height so that item cannot spill into the list, and
        // then it is widened back to the full height.
        g.setClip(0, 0, g.getClipWidth(), y);
        this.chatView.paintSegment(0, 0, this.buddy.row.itemAt(0), -1);
        g.setClip(0, 0, g.getClipWidth(), getHeight());
        Main.windowStack.paint(this, g);
    }

    @Override
	protected final void keyPressed(int keycode) {
        // The selection is saved before the key is handled, so the stored position is the one
        // before this key.
        syncFromChat();
        Main.briefBacklightFlash();
        // In MIDP key codes 49 is '1', which opens emoticons. Digits '2' to '9' and FIRE open the
        // typing screen when sessionStep is 4. With Generic Keyboard on QWERTY, other codes from
        // 0 to 255 do the same, except '#', '*' and '0'. All other keys go to the list and the
        // window stack.
        if (keycode == 49) {
            if (Main.sessionStep == 4) {
                EmoticonCanvas.show(this);
            }
        } else if ((keycode < 50 || keycode > 57) && getGameAction(keycode) != 8 && (!Main.genericKeyboard || Main.keyboardLayout != 4 || keycode < 0 || keycode > 255 || keycode == 35 || keycode == 42 || keycode == 48)) {			
			this.chatView.keyPressed(keycode);
			Main.windowStack.handleKey(keycode);
		} else if (Main.sessionStep == 4) {
            openFriendChat();
        }
    }

    @Override
	protected final void keyReleased(int keycode) {
        Main.briefBacklightFlash();
        this.chatView.keyReleased(keycode);
    }

    @Override
	protected final void pointerPressed(int x, int y) {
        Main.briefBacklightFlash();
        // The window stack gets the tap first, and only an unhandled tap reaches the list.
        if (!Main.windowStack.handlePointer(x, y)) {
            this.chatView.pointerPressed(x, y);
			// When sessionStep is 4, any tap the list receives also opens the typing screen.
			if (Main.sessionStep == 4) {
                openFriendChat();
            }
        }
    }

    @Override
	protected final void pointerReleased(int x, int y) {
        Main.briefBacklightFlash();
    }

    @Override
	protected final void showNotify() {
        Main.onCanvasShown(this);
    }

    @Override
	protected final void hideNotify() {
        Main.onCanvasHidden(this);
    }

    public static void show(Object source, Buddy buddy) {
        if (instance == null) {
            instance = new ChatScreen2();
        }
        instance.frame.clearEntries();
        instance.frame.addIfAbsent(source);
        // Saves the outgoing buddy's selection. On the first show, buddy is still null and nothing
        // is saved.
        instance.syncFromChat();
        instance.buddy = buddy;
        instance.refreshMenu();
        // The view is emptied and refilled in full, even when the same buddy is shown again.
        instance.chatView.clear();
        if (instance.buddy != null) {
            synchronized (instance.buddy) {
                int j = instance.buddy.entryCount();
                for (int i = 0; i < j; i++) {
                    ListHolder listholder = instance.buddy.entryAt(i);
                    if (listholder == null) {
                        continue;
                    }
                    // Each entry shown here is marked loaded, so a later refreshChat() adds only
                    // newer ones.
                    listholder.loaded = true;
                    instance.chatView.addEntry(-1, "", listholder.list);
                }
                // Restores the position that syncFromChat() stored on this buddy.
                instance.chatView.select(instance.buddy.selectedIndex, instance.buddy.selectedSegment);
                if (instance.buddy.dirty) {
                    instance.buddy.dirty = false;
                    BuddyStore.refreshRow(instance.buddy);
                }
            }
        }
        instance.repaint();
        Main.showCanvas(instance);
    }

    /**
     * Each part is released and nulled, and instance is always set to null, so the next show()
     * builds a fresh screen.
     */
    public static void dispose() {
        if (instance != null) {
            if (instance.frame != null) {
                instance.frame.clear();
                instance.frame = null;
            }
            if (instance.menu != null) {
                instance.menu.release();
                instance.menu = null;
            }
            if (instance.chatView != null) {
                instance.chatView.dispose();
                instance.chatView = null;
            }
        }
        instance = null;
    }
}
