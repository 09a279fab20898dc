import java.util.Vector;

/**
 * One conference: its id (name), the inviter (owner), the invitation text (note), the number of
 * key 13 (maxUsers), the members as FlaggedTexts (text = id, enabled = joined) and the messages as
 * ListHolders. It is a TextStyle so the conference keeps its own font.
 */
public final class ChatRoom extends TextStyle {
    public String name = "";
    public String owner = "";
    public String note = "";
    public int maxUsers = 0;
    /** Set by a message from another member, cleared when the room is shown. */
    public boolean unread = false;
    public Vector members = new Vector();
    public Vector messages = new Vector();
    public int selectedIndex = 0;
    public int selectedSegment = 0;

    public final int indexOfMember(String id) {
        for (int i = 0; i < members.size(); i++) {
            FlaggedText member = getMember(i);
            if (member != null && member.text.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An out-of-range index yields null instead of an exception.
     */
    public final FlaggedText getMember(int index) {
        try {
            return (FlaggedText) members.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inserts at index, or appends when index is out of range; returns the position.
     */
    public final int addMember(int index, String id, boolean joined) {
        FlaggedText member = new FlaggedText();
        member.text = id;
        member.enabled = joined;
        if (index < 0 || index >= members.size()) {
            index = members.size();
        }
        members.insertElementAt(member, index);
        return index;
    }

    public final void removeMember(int index) {
        if (index >= 0 && index < members.size()) {
            members.removeElementAt(index);
        }
    }

    public final synchronized void addMessage(ListHolder message) {
        messages.addElement(message);
    }

    public final ListHolder messageAt(int index) {
        try {
            return (ListHolder) messages.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public final int messageCount() {
        return messages.size();
    }

    public final synchronized void removeMessage(int index) {
        if (index >= 0 && index < messages.size()) {
            messages.removeElementAt(index);
        }
    }

    public final synchronized void clearMessages() {
        messages.removeAllElements();
        selectedIndex = 0;
        selectedSegment = 0;
    }

    /**
     * Drops members and messages when the room is left.
     */
    public final void clear() {
        members.removeAllElements();
        clearMessages();
    }
}
