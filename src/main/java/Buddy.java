import java.util.Vector;

/**
 * One friend (or a ":::Not Friend::" contact) of the friend list: id, group, presence, the row
 * shown in the list and the private chat lines. It is a TextStyle so each chat keeps its own font.
 */
public final class Buddy extends TextStyle {
    public String friendId = "";
    public String group = "";
    /** 1 online, 2 mobile, 4 idle, 5 busy; 3 and any other value is offline. */
    public int status = 3;
    public String statusText = "";
    /** Stealth: the user stays offline to this friend. */
    public boolean offline = false;
    /** The row painted in the friend list and in the chat header; BuddyStore.refreshRow builds it. */
    public LayoutGroup row;
    /** Chat lines as ListHolders, oldest first. */
    public Vector lines = new Vector();
    /** Set when a chat line is added, cleared by close(). */
    public boolean open = false;
    /** Set when lines were added that the chat screen has not shown yet. */
    public boolean dirty = false;
    public int selectedIndex = 0;
    public int selectedSegment = 0;
    public long messageTime = 0;
    public long typingTime = 0;
    public int currentIn = 0;
    public int currentOut = 0;
    public int allIn = 0;
    public int allOut = 0;

    public final int entryCount() {
        return lines.size();
    }

    /**
     * An out-of-range index yields null instead of an exception.
     */
    public final ListHolder entryAt(int index) {
        try {
            return (ListHolder) lines.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean isOnline() {
        return status == 1 || status == 2 || status == 4 || status == 5;
    }

    public final int currentTotal() {
        return currentIn + currentOut;
    }

    public final synchronized void clearChat() {
        lines.removeAllElements();
        selectedIndex = 0;
        selectedSegment = 0;
    }

    /**
     * Ends the current chat: its lines and counts go, the all-time counts stay.
     */
    public final void close() {
        clearChat();
        currentIn = 0;
        currentOut = 0;
        open = false;
    }
}
