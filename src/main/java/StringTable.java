import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Texts by number from the resource /strings.txt, one "number=text" a line (the text runs to the
 * line end, spaces kept): the emoticon codes from 0 (ContactStore) and the window-state marks
 * 96..102 (NavigatorView's stateMarks, for WindowEntry.state 0..6). Held from load until
 * release, once the loading screen has taken what it needs.
 */
public final class StringTable {
    private static Hashtable table;

    public static void load() {
        table = new Hashtable();
        try {
            InputStreamReader in = new InputStreamReader(StringTable.class.getResourceAsStream("/strings.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = 0; c >= 0;) {
                c = in.read();
                if (c == '\n' || c < 0) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    if (eq > 0) {
                        table.put(new Integer(Integer.parseInt(s.substring(0, eq))), s.substring(eq + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
            CommonUtils.log("StringTable: " + e);
        }
    }

    /**
     * "" for a number with no text, or once the table is dropped.
     */
    public static String get(int number) {
        String text = table != null ? (String) table.get(new Integer(number)) : null;
        return text != null ? text : "";
    }

    public static void release() {
        table = null;
    }
}
