import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Turns markup into LayoutGroups of PageState lines, whose items T9ListBox.paintSegment paints:
 * T<text>, C<packed colour>, S<font points>, G<Font face>, B/I/U 1 or 0, M<image number>, N (a
 * line break). A line's height is its tallest item's, its width their sum; lines wrap at lineWidth.
 * The program's own tags are always read: <black> <blue> <green> <red> <#rrggbb>, <b> <i> <u> and
 * their closers. What a chat client writes, ESC[..m codes, <font size="n" face="f">, <ALT #c,..>
 * and <FADE #c,..> (their first colour), and emoticon codes (Main.contactStore, shown as images),
 * is read only while htmlEnabled is on, and for chat text only while "Format Chat" (Main.formatChat)
 * is on; otherwise those tags and codes are dropped and emoticons stay text. Other tags stay text.
 * With "Format Chat" off chat text is plain: the program's own tags are dropped too.
 */
public final class ChatManager {
    /** YMSG colours of ESC[30m..ESC[39m; <black> <blue> <green> <red> are 30, 31, 34 and 38. */
    private static final String[] PALETTE = { "000000", "0000ff", "0080ff", "808080", "008000",
            "ff0080", "800080", "ff8000", "ff0000", "808000" };

    public int lineWidth;
    public boolean htmlEnabled = true;

    /** emoticon codes by image number, taken from Main.contactStore at first use */
    private String[] codes;
    // parse state: colour, points, face, bold, italic, underline; 0 is the painter's reset value
    private int[] style = new int[6];
    private int[] known = new int[6];
    private LayoutGroup group;
    private PageState line;
    private int x;

    /**
     * A markup line (About texts, dialog rows, friend rows); null when it gives no line.
     */
    public final LayoutGroup parseMarkup(String text) {
        LayoutGroup result = parse(text, htmlEnabled, false);
        return result.size() > 0 ? result : null;
    }

    /**
     * Chat text, unformatted when "Format Chat" is off; never null.
     */
    public final LayoutGroup formatMessage(String text) {
        return parse(text, htmlEnabled && Main.formatChat, !Main.formatChat);
    }

    public final synchronized void release() {
        codes = null;
    }

    private synchronized LayoutGroup parse(String text, boolean rich, boolean plain) {
        if (rich && codes == null && Main.contactStore != null) {
            codes = new String[Main.contactStore.count];
            for (int k = 0; k < codes.length; k++) {
                codes[k] = Main.contactStore.nameAt(k);
            }
        }
        group = new LayoutGroup();
        endLine();
        for (int k = 0; k < 6; k++) {
            style[k] = known[k] = 0;
        }
        StringBuffer run = new StringBuffer();
        for (int i = 0, n = text.length(); i < n;) {
            char c = text.charAt(i);
            int end = c == '<' ? text.indexOf('>', i)
                    : c == 27 && i + 1 < n && text.charAt(i + 1) == '[' ? text.indexOf('m', i) : -1;
            if (end > 0) {
                addText(run);
                if (c == 27) {
                    if (rich) {
                        escape(text.substring(i + 2, end));
                    }
                    i = end + 1;
                    continue;
                }
                if (tag(text.substring(i + 1, end).toLowerCase(), rich)) {
                    for (int k = 0; plain && k < 6; k++) {
                        style[k] = 0;
                    }
                    i = end + 1;
                    continue;
                }
            }
            int k = rich && codes != null ? emoticon(text, i) : -1;
            if (k >= 0) {
                addText(run);
                Image image = Main.contactStore.getImage(k);
                int w = image != null ? image.getWidth() : 16;
                if (x > 0 && !fits(w)) {
                    endLine();
                }
                put("M" + k, w, image != null ? image.getHeight() + 1 : 17);
                i += codes[k].length();
                continue;
            }
            if (c == '\n') {
                addText(run);
                put("N", 0, height(font()));
                endLine();
            } else if (c != '\r') {
                run.append(c);
            }
            i++;
        }
        addText(run);
        LayoutGroup result = group;
        result.refresh();
        group = null;
        endLine();
        return result;
    }

    /** the longest emoticon code at i, or -1 */
    private int emoticon(String text, int i) {
        int found = -1;
        for (int k = 0; k < codes.length; k++) {
            if (text.startsWith(codes[k], i) && (found < 0 || codes[k].length() > codes[found].length())) {
                found = k;
            }
        }
        return found;
    }

    /** ESC[<code>m: #rrggbb or 30..39 colour, 1/2/4 bold/italic/underline on, x1/x2/x4 off */
    private void escape(String code) {
        boolean off = code.startsWith("x");
        String v = off ? code.substring(1) : code;
        int k = v.equals("1") ? 3 : v.equals("2") ? 4 : v.equals("4") ? 5 : -1;
        if (k >= 0) {
            style[k] = off ? 0 : 1;
        } else if (code.startsWith("#")) {
            style[0] = CommonUtils.parseColor(code, style[0]);
        } else if (code.length() == 2 && code.charAt(0) == '3' && Character.isDigit(code.charAt(1))) {
            style[0] = CommonUtils.parseColor(PALETTE[code.charAt(1) - '0'], 0);
        }
    }

    /** applies the lower-case tag t; false when it is no tag read here (then it stays text) */
    private boolean tag(String t, boolean rich) {
        boolean close = t.startsWith("/");
        String name = close ? t.substring(1).trim() : t;
        int space = name.indexOf(' ');
        String word = space < 0 ? name : name.substring(0, space);
        int k = word.length() == 1 ? "biu".indexOf(word) : -1;
        if (k >= 0) {
            style[3 + k] = close ? 0 : 1;
            return true;
        }
        k = word.equals("black") ? 0 : word.equals("blue") ? 1 : word.equals("green") ? 4 : word.equals("red") ? 8 : -1;
        int color = k >= 0 ? CommonUtils.parseColor(PALETTE[k], 0)
                : word.startsWith("#") ? CommonUtils.parseColor(word, -1) : -1;
        if (color >= 0 || close && word.startsWith("#")) {
            style[0] = close ? 0 : color;
            return true;
        }
        if (!word.equals("font") && !word.equals("alt") && !word.equals("fade")) {
            return false;
        }
        if (rich) {
            if (word.equals("font")) {
                style[1] = close ? 0 : CommonUtils.parseIntOr(attr(name, "size"), style[1]);
                String face = close ? "" : attr(name, "face");
                style[2] = face == null ? style[2] : face.indexOf("cour") >= 0 || face.indexOf("mono") >= 0
                        ? Font.FACE_MONOSPACE : face.indexOf("times") >= 0 ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM;
            } else {
                int hash = name.indexOf('#');
                style[0] = close ? 0 : hash < 0 ? style[0]
                        : CommonUtils.parseColor(name.substring(hash, Math.min(hash + 7, name.length())), style[0]);
            }
        }
        return true;
    }

    /** the value of name="value" (or name=value) in a tag, or null */
    private static String attr(String tag, String name) {
        int i = tag.indexOf(name + "=");
        if (i < 0) {
            return null;
        }
        i += name.length() + 1;
        boolean quoted = i < tag.length() && tag.charAt(i) == '"';
        if (quoted) {
            i++;
        }
        int j = tag.indexOf(quoted ? '"' : ' ', i);
        return tag.substring(i, j < 0 ? tag.length() : j);
    }

    /** lays the run out in the current style, wrapping at spaces; a word wider than a line is cut */
    private void addText(StringBuffer run) {
        String s = run.toString();
        run.setLength(0);
        Font f = font();
        int h = height(f);
        for (int i = 0, n = s.length(); i < n;) {
            int e = i;
            while (e < n && s.charAt(e) != ' ') {
                e++;
            }
            int j = e;
            while (j < n && s.charAt(j) == ' ') {
                j++;
            }
            if (x > 0 && !fits(f.substringWidth(s, i, e - i))) {
                endLine();
            }
            while (e - i > 1 && !fits(f.substringWidth(s, i, e - i))) {
                int k = e - 1;
                while (k > i + 1 && !fits(f.substringWidth(s, i, k - i))) {
                    k--;
                }
                put("T" + s.substring(i, k), f.substringWidth(s, i, k - i), h);
                endLine();
                i = k;
            }
            put("T" + s.substring(i, j), f.substringWidth(s, i, j - i), h);
            i = j;
        }
    }

    /**
     * Adds an item to the current line (a new one when there is none). A text item is preceded by
     * the style items that changed, and joins a text item just before it.
     */
    private void put(String item, int width, int height) {
        if (line == null) {
            group.addItem(line = new PageState());
            // the painter carries a style over from the line before, but is reset for a lone line
            for (int k = 0; k < 6; k++) {
                if (known[k] != 0) {
                    known[k] = Integer.MIN_VALUE;
                }
            }
        }
        Vector items = line.items;
        if (item.charAt(0) == 'T') {
            for (int k = 0; k < 6; k++) {
                if (style[k] != known[k]) {
                    items.addElement("CSGBIU".charAt(k) + String.valueOf(known[k] = style[k]));
                }
            }
            int last = items.size() - 1;
            if (last >= 0 && ((String) items.elementAt(last)).charAt(0) == 'T') {
                item = (String) items.elementAt(last) + item.substring(1);
                items.removeElementAt(last);
            }
        }
        items.addElement(item);
        line.width = x += width;
        if (height > line.height) {
            line.height = height;
        }
    }

    private void endLine() {
        line = null;
        x = 0;
    }

    private boolean fits(int width) {
        return lineWidth <= 0 || x + width <= lineWidth;
    }

    /** the font CanvasUtil sets for the current style */
    private Font font() {
        int points = style[1];
        return Font.getFont(style[2], (style[3] == 1 ? Font.STYLE_BOLD : 0) | (style[4] == 1 ? Font.STYLE_ITALIC : 0)
                | (style[5] == 1 ? Font.STYLE_UNDERLINED : 0),
                points != 0 && points < 9 ? Font.SIZE_SMALL : points > 13 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
    }

    /** T9ListBox puts the baseline 5 pixels above a line's bottom */
    private static int height(Font f) {
        return Math.max(f.getHeight(), f.getBaselinePosition() + 5);
    }
}
