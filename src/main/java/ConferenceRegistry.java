/*
 * Keeps ChatRoom objects in a Vector and builds or updates rooms from incoming key-value messages.
 * createFromMessage reads room id, owner, title and a numeric field, reuses a stored room of the
 * same name or makes a new one, and fills its members through setMember. The queue methods wrap
 * text in a ListHolder, add it to a room's history and open that room's window. All of this relies
 * on Main for default settings, the session user and the window stack.
 */
import java.util.Vector;

/**
 * Rooms are found by linear search on ChatRoom.name.
 */
public final class ConferenceRegistry {
    public Vector items = new Vector();
    public Vector keys = new Vector();

    /**
     * index is ignored; the room is always appended and its new position returned.
     */
    public final int add(int index, ChatRoom room) {
        items.addElement(room);
        return items.size() - 1;
    }

    /**
     * False when no stored room has that name, including for a null key.
     */
    public final boolean removeByKey(String key) {
        int index = indexOfKey(key);
        if (index >= 0 && index < items.size()) {
            items.removeElementAt(index);
            return true;
        }
        return false;
    }

    public final ChatRoom get(int index) {
        return index >= 0 && index < items.size() ? (ChatRoom) items.elementAt(index) : null;
    }

    public final ChatRoom getByKey(String key) {
        return get(indexOfKey(key));
    }

    private int indexOfKey(String key) {
        if (key == null) {
            return -1;
        }
        int count = items.size();
        for (int i = 0; i < count; i++) {
            ChatRoom room = get(i);
            if (room != null && room.name.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds key as a new member with the flag and returns addMember's result, or sets the flag on
     * an existing entry and returns -1; a null room or key also gives -1.
     */
    public static int setMember(ChatRoom room, String key, boolean value) {
        int result = -1;
        if (room != null && key != null) {
            int existing = room.indexOfMember(key);
            if (existing < 0) {
                result = room.addMember(-1, key, value);
            } else {
                FlaggedText entry = room.getMember(existing);
                if (entry != null) {
                    entry.enabled = value;
                }
            }
        }
        return result;
    }

    /**
     * Returns null if field "57" or "50" is absent; a newly built room is only returned, not added
     * to items here.
     */
    public final ChatRoom createFromMessage(KeyValueMessage message, boolean flag) {
        String owner = message.get("50");
        String id = message.get("57");
        String title = CommonUtils.defaultString(message.get("58"), "");
        int topic = CommonUtils.parseIntOr(message.get("13"), 0);
        if (id == null || owner == null) {
            return null;
        }
        ChatRoom room = getByKey(id);
        if (room == null) {
            room = new ChatRoom();
            TextStyle.copyFrom(room, Main.settings);
        }
        // A true flag rebuilds the member list from this message alone instead of merging.
        if (flag) {
            room.members.removeAllElements();
        }
        room.name = id;
        room.owner = owner.toLowerCase();
        room.note = title;
        room.maxUsers = topic;
        // The owner is enrolled as enabled unless it is the logged-in user.
        if (!room.owner.equals(Main.session.encoder.username)) {
            setMember(room, room.owner, true);
        }
        addMembers(room, "52", false, message);
        addMembers(room, "53", true, message);
        // The room has already been updated in place, yet null is returned when its "conf-" window
        // is already open.
        int existing = Main.windowStack.findIndex("conf-" + room.name, false);
        if (existing >= 0) {
            return null;
        }
        return room;
    }

    /**
     * Every matching key in the parallel keys and values lists is used, lower-cased, and skipped
     * if it names the logged-in user.
     */
    private void addMembers(ChatRoom room, String key, boolean value, KeyValueMessage message) {
        KeyValueList entries = message.fields;
        int size = entries.keys.size();
        for (int i = 0; i < size; i++) {
            String entryKey = (String) entries.keys.elementAt(i);
            if (entryKey.equals(key)) {
                String item = (String) entries.values.elementAt(i);
                if (item != null) {
                    item = item.toLowerCase();
                    if (!item.equals(Main.session.encoder.username)) {
                        setMember(room, item, value);
                    }
                }
            }
        }
    }

    public final ListHolder queueMessage(ChatRoom room, String text) {
        return buildMessage(room, 3, text);
    }

    public final ListHolder queueUrgentMessage(ChatRoom room, String text) {
        // Marks the room unread and refreshes the window stack before the message is stored.
        room.unread = true;
        Main.windowStack.refresh();
        return buildMessage(room, 1, text);
    }

    public final ListHolder queueAlert(ChatRoom room, String text) {
        return buildMessage(room, 2, text);
    }

    /**
     * kind is 3 for a message, 1 for urgent and 2 for an alert. Once the count exceeds
     * Main.conferenceMaxMessages, one oldest entry is dropped per call.
     */
    private static ListHolder buildMessage(ChatRoom room, int kind, String text) {
        // The text is formatted by the chat manager, appended, trimmed to the limit, then the
        // room's window is opened, so each call also shows the conference.
        ListHolder holder = new ListHolder();
        holder.list = Main.chatManager.formatMessage(text);
        holder.kind = kind;
        room.addMessage(holder);
        if (room.messageCount() > Main.conferenceMaxMessages) {
            room.removeMessage(0);
        }
        Main.openConferenceWindow(room);
        return holder;
    }
}
