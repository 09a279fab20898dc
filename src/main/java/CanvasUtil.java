import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas painter: holds the Graphics being painted, its bounds, and a colour and font style that
 * it sets on the Graphics as they change. Colours are packed with red in the low byte
 * (CommonUtils.packRgb). The static helpers draw the title bar, wrap text into lines and draw
 * wrapped lines.
 */
public final class CanvasUtil {
    public int x, y, width, height;
    private Graphics g;
    private int color, size, face;
    private boolean bold, italic, underline, colorLocked;

    public CanvasUtil(Graphics g) {
        this.g = g;
        reset();
    }

    /**
     * Paints on g from now on, within the given bounds, in the current colour and font; ends
     * the colour lock.
     */
    public final void setBounds(Graphics g, int x, int y, int width, int height) {
        this.g = g;
        colorLocked = false;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        apply();
    }

    /**
     * setBounds, then fills the bounds with the current colour.
     */
    public final void fillArea(Graphics g, int x, int y, int width, int height) {
        setBounds(g, x, y, width, height);
        g.fillRect(x, y, width, height);
    }

    /**
     * Sets a packed colour; while locked the colour stays as it is.
     */
    public final void setColor(int packed) {
        if (!colorLocked) {
            color = packed;
            apply();
        }
    }

    public final void setColor(int r, int g, int b) {
        setColor(CommonUtils.packRgb(r, g, b));
    }

    public final int getColor() {
        return color;
    }

    /**
     * Text background colour; none is ever set here, so always -1 (no highlight).
     */
    public final int getHighlightColor() {
        return -1;
    }

    public final void setBold(boolean on) {
        bold = on;
        apply();
    }

    public final void setItalic(boolean on) {
        italic = on;
        apply();
    }

    public final void setUnderline(boolean on) {
        underline = on;
        apply();
    }

    /**
     * Points below 9 are the small font, above 13 the large one, the rest (and 0) medium.
     */
    public final void setFontSize(int points) {
        size = points != 0 && points < 9 ? Font.SIZE_SMALL : points > 13 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        apply();
    }

    /**
     * Font.FACE_MONOSPACE or FACE_PROPORTIONAL; anything else is the system face.
     */
    public final void setFontFace(int f) {
        face = f == Font.FACE_MONOSPACE || f == Font.FACE_PROPORTIONAL ? f : Font.FACE_SYSTEM;
        apply();
    }

    /**
     * While on, setColor keeps the colour set before (e.g. white on the title bar), until reset or
     * setBounds.
     */
    public final void setColorLocked(boolean on) {
        colorLocked = on;
    }

    /**
     * Black, plain medium system font, colour not locked.
     */
    public final void reset() {
        color = 0;
        size = Font.SIZE_MEDIUM;
        face = Font.FACE_SYSTEM;
        bold = italic = underline = colorLocked = false;
        apply();
    }

    public final void release() {
        g = null;
    }

    private void apply() {
        if (g != null) {
            g.setColor(((color & 0xff) << 16) | (color & 0xff00) | ((color >> 16) & 0xff));
            g.setFont(Font.getFont(face, (bold ? Font.STYLE_BOLD : 0) | (italic ? Font.STYLE_ITALIC : 0)
                    | (underline ? Font.STYLE_UNDERLINED : 0), size));
        }
    }

    /**
     * Fills the title bar across width and draws title (nothing when null) on it in bold white.
     * Returns the bar's height, which also fits a 16 px icon row. g keeps its font.
     */
    public static int drawTitle(Graphics g, String title, int width) {
        Font font = g.getFont();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int h = Math.max(g.getFont().getHeight(), 16) + 4;
        g.setColor(11, 54, 157);
        g.fillRect(0, 0, width, h);
        if (title != null) {
            g.setColor(255, 255, 255);
            g.drawString(title, 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(font);
        return h;
    }

    /**
     * Empties lines and fills it with text split at '\n' and wrapped at spaces to width pixels in
     * g's font; a word wider than width is cut.
     */
    public static void wrapText(Graphics g, String text, Vector lines, int width) {
        Font f = g.getFont();
        lines.removeAllElements();
        int n = text.length();
        for (int start = 0; start <= n;) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = n;
            }
            int s = start;
            do {
                int e = end;
                while (e > s + 1 && f.substringWidth(text, s, e - s) > width) {
                    int space = text.lastIndexOf(' ', e - 1);
                    e = space > s ? space : e - 1;
                }
                lines.addElement(text.substring(s, e));
                s = e < end && text.charAt(e) == ' ' ? e + 1 : e;
            } while (s < end);
            start = end + 1;
        }
    }

    /**
     * Draws lines from index first down from (left, top), gap pixels apart, anchored (Graphics
     * LEFT, HCENTER or RIGHT) between left and right, while a line ends above bottom - margin.
     */
    public static void drawLines(Graphics g, Vector lines, int left, int top, int right, int bottom,
            int gap, int anchor, int margin, int first) {
        int h = g.getFont().getHeight();
        int ax = anchor == Graphics.HCENTER ? (left + right) / 2 : anchor == Graphics.RIGHT ? right : left;
        for (int i = Math.max(first, 0); i < lines.size() && top + h <= bottom - margin; i++) {
            g.drawString((String) lines.elementAt(i), ax, top, Graphics.TOP | anchor);
            top += h + gap;
        }
    }

    /**
     * drawLines for one text, wrapped to right - left first.
     */
    public static void drawLines(Graphics g, String text, int left, int top, int right, int bottom,
            int gap, int anchor, int margin, int first) {
        Vector lines = new Vector();
        wrapText(g, text, lines, right - left);
        drawLines(g, lines, left, top, right, bottom, gap, anchor, margin, first);
    }
}
