import java.util.Vector;

/**
 * Keeps totalSize as the sum of the entries' pageIndex and maxWidth as the largest pageSize.
 * addItem keeps both current, and refresh rebuilds them.
 */
public final class LayoutGroup {
    public int totalSize = 0;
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
                    totalSize -= item.pageIndex;
                    items.removeElementAt(index);
                    maxWidth = 0;
                    int remaining = items.size();
                    for (int j = 0; j < remaining; j++) {
                        PageState other = itemAt(j);
                        if (other != null && other.pageSize > maxWidth) {
                            maxWidth = other.pageSize;
                        }
                    }
                }
                // Step back because removal shifts the next entry into this slot. For example,
                // after removing index 2 of 5, the former index 3 is checked next.
                index--;
                count = items.size();
            } else {
                if (entry.pageSize > widest) {
                    widest = entry.pageSize;
                }
                total += entry.pageIndex;
            }
        }
        // The final totals come only from the kept entries and replace the adjustments made during
        // removal.
        maxWidth  = widest;
        totalSize = total;
        items.trimToSize();
    }

    /**
     * An out-of-range index yields null instead of an exception.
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

    public final void addItem(PageState entry) {
        if (entry.pageSize > maxWidth) {
            maxWidth = entry.pageSize;
        }
        totalSize += entry.pageIndex;
        items.addElement(entry);
    }
}
