/*
 * Holds buddies in a Vector kept in ascending order of friendId, placed by a linear scan on
 * insert. Lookups lowercase the queried ID and compare it with the stored friendId unchanged, so
 * only entries with lowercase IDs can match. Reads at a missing index return null instead of
 * throwing.
 */
import java.util.Vector;

public final class SortedEntryList {

    public String label;
    public LayoutGroup header;
    public Vector entries;

    public SortedEntryList() {
        label = "";
        header = null;
        entries = new Vector();
    }

    /**
     * For stored "amy" and "cat", adding "Bob" makes key "bob": it is greater than "amy", so pos
     * becomes 1, then not greater than "cat", so it is inserted at index 1, which is returned. An
     * equal ID is inserted before the existing one.
     */
    public final int add(final Buddy buddy) {
        String key = buddy.friendId.toLowerCase();
        int pos = 0;
        final int size = entries.size();
        for (int i = 0; i < size; ++i) {
            final Buddy current = elementAt(entries, i);
            if (current != null) {
                if (key.compareTo(current.friendId) <= 0) {
                    break;
                }
                // Null slots do not move pos past themselves.
                pos = i + 1;
            }
        }
        entries.insertElementAt(buddy, pos);
        return pos;
    }

    /**
     * Returns the removed index, or -1 when nothing matched.
     */
    public final int remove(final String userId) {
        int index = indexOf(entries, userId);
        if (index >= 0) {
            entries.removeElementAt(index);
        }
        return index;
    }

    public final Buddy find(final String userId) {
        int index = indexOf(entries, userId);
        // A -1 index from indexOf falls into elementAt's catch and yields null.
        return elementAt(entries, index);
    }

    public final Buddy get(final int index) {
        return elementAt(entries, index);
    }

    private static final Buddy elementAt(final Vector store, final int index) {
        try {
            return (Buddy) store.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    private static final int indexOf(final Vector store, String userId) {
        if (userId == null) {
            return -1;
        }
        userId = userId.toLowerCase();
        final int size = store.size();
        for (int i = 0; i < size; ++i) {
            final Buddy current = elementAt(store, i);
            if (current != null && current.friendId.equals(userId)) {
                return i;
            }
        }
        return -1;
    }
}
