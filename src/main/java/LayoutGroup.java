/*
 * Collects PageState entries in order and keeps running totals for them, so callers read height
 * and maxWidth without walking items; refresh also drops entries whose own item list is empty.
 */
import java.util.Vector;

/**
 * Keeps height as the sum of the lines' heights and maxWidth as the largest width.
 * addItem keeps both current, and refresh rebuilds them.
 */
public final class LayoutGroup {
    public int height = 0;
    public int maxWidth  = 0;
    public Vector  items;

    public LayoutGroup() {
        items = new Vector();
    }

    // drops entries without content and recomputes the totals
    public final void refresh() {
        int widest = 0;
        int total = 0;
        int count = items.size();
        for (int index = 0; index < count; index++) {
            PageState entry = itemAt(index);
            if (entry.items.size() == 0) {
                PageState item = itemAt(index);
                if (item != null) {
                    // These running adjustments are overwritten after the loop by the totals
                    // gathered from the kept entries.
                    height -= item.height;
                    items.removeElementAt(index);
                    maxWidth = 0;
                    int remaining = items.size();
                    for (int j = 0; j < remaining; j++) {
                        PageState other = itemAt(j);
                        if (other != null && other.width > maxWidth) {
                            maxWidth = other.width;
                        }
                    }
                }
                // After a removal the next entry shifts into this slot, so index steps back and
                // count is re-read to examine it.
                index--;
                count = items.size();
            } else {
                if (entry.width > widest) {
                    widest = entry.width;
                }
                total += entry.height;
            }
        }
        maxWidth  = widest;
        height = total;
        items.trimToSize();
    }

    /**
     * Returns null instead of throwing when index is out of range.
     */
    public final PageState itemAt(int index) {
        try {
            return (PageState)items.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public final int size() {
        return items.size();
    }

    /**
     * Updates both totals in step with the append; entry must not be null.
     */
    public final void addItem(PageState entry) {
        if (entry.width > maxWidth) {
            maxWidth = entry.width;
        }
        height += entry.height;
        items.addElement(entry);
    }
}
