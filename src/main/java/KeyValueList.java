/*
 * Holds string key/value pairs in two parallel Vectors, where index i of keys goes with index i of
 * values. parse() fills a list from a separator-delimited payload. get() looks up one key, split()
 * cuts a flat list into groups that each start at a given key, and dump() writes the pairs to the
 * log.
 */
import java.util.Vector;

public final class KeyValueList {
    public Vector keys = new Vector();
    public Vector values = new Vector();

    private void put(String key, String value) {
        // Null or empty keys are dropped together with their value, so both Vectors always grow
        // together.
        if (key != null && key.length() > 0) {
            this.keys.addElement(key);
            this.values.addElement(value);
        }
    }

    public final void clear() {
        this.keys.removeAllElements();
        this.values.removeAllElements();
    }

    public final String get(String key) {
        String value = null;
        int index;
        // indexOf returns the first match, so with duplicate keys the earliest value wins; a
        // missing key gives null.
        if ((index = this.keys.indexOf(key, 0)) >= 0 && index < this.values.size()) {
            value = (String) this.values.elementAt(index);
        }
        return value;
    }

    // The payload is a run of key, separator, value, separator pairs
    public static final void parse(KeyValueList self, String payload) {
        // The separator is AppInfo.separator. With "|" as the separator, "a|1|b|2|" gives a=1 and
        // b=2. A separator at position 0 or a key with no closing separator ends parsing.
        int separatorLen = AppInfo.separator.length();
        int startIdx = 0;
        int idx = 0;
        self.clear();
        // An empty key between separators still passes this test. In "a|1||x|", startIdx 4 finds a
        // separator at 4 and reads x as the value, then put() drops the pair because its key is
        // empty.
        while (idx >= 0 && (idx = payload.indexOf(AppInfo.separator, startIdx)) > 0) {
            int nextIdx = payload.indexOf(AppInfo.separator, idx + separatorLen);
            if (nextIdx <= 0) {
                break;
            }
            self.put(payload.substring(startIdx, idx), payload.substring(idx + separatorLen, nextIdx));
            startIdx = nextIdx + separatorLen;
        }
    }

    public static Vector split(KeyValueList self, String delimiter) {
        Vector result = new Vector();
        KeyValueList current = null;
        int total = self.keys.size();
        for (int i = 0; i < total; i++) {
            String key;
            if ((key = (String) self.keys.elementAt(i)).equals(delimiter)) {
                current = new KeyValueList();
                result.addElement(current);
            }
            // Pairs before the first delimiter key are left out. Keys x,d,a,d,b with delimiter d
            // give the groups [d,a] and [d,b].
            if (current != null) {
                current.put((String) self.keys.elementAt(i), (String) self.values.elementAt(i));
            }
        }
        // With no delimiter key at all, one group holding every pair is returned, so the result is
        // never empty.
        if (result.size() == 0) {
            KeyValueList fallbackList = new KeyValueList();
            result.addElement(fallbackList);
            int count = self.keys.size();
            for (int i = 0; i < count; i++) {
                fallbackList.put((String) self.keys.elementAt(i), (String) self.values.elementAt(i));
            }
        }
        return result;
    }

    public static final void dump(KeyValueList self, String label) {
        CommonUtils.log("============================");
        CommonUtils.log(label);
        CommonUtils.log("----------------------------");
        for (int i = 0; i < self.keys.size(); i++) {
            String key = (String) self.keys.elementAt(i);
            String value = (String) self.values.elementAt(i);
            CommonUtils.log(new StringBuffer().append(key).append("=").append(value).toString());
        }
    }
}
