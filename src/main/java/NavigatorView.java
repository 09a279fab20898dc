import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The stack of open windows (friend list, connection, chats, conferences, notifications). Each
 * canvas draws it as a strip of marks over its top, one mark per window showing the window's state
 * (stateMarks holds the mark of each state 0..6); windows with unseen content (states 2, 4, 6) are
 * marked red. The left/right keys or a tap on a mark select a window, and the selected index goes
 * to the int callback of listeners, which shows that window.
 */
public final class NavigatorView {
    public int width;
    public CallbackList listeners = new CallbackList("Navigator");
    public Vector stateMarks = new Vector();
    private Vector windows = new Vector();
    private int current = -1;
    private int x, y, height;
    // the canvas last painted over: it decodes keys into game actions and is repainted on changes
    private Canvas canvas;
    // left edge of each mark and, last, the right edge of the last mark, as last painted
    private int[] edges = new int[0];

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int count() {
        return windows.size();
    }

    public final int currentIndex() {
        return current;
    }

    public final WindowEntry entryAt(int i) {
        return i >= 0 && i < windows.size() ? (WindowEntry) windows.elementAt(i) : null;
    }

    public final int findIndex(String id, boolean ignoreCase) {
        for (int i = windows.size() - 1; i >= 0; i--) {
            String s = entryAt(i).id;
            if (ignoreCase ? s.equalsIgnoreCase(id) : s.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A position out of range appends. The selected window stays selected.
     */
    public final int insert(int pos, String id, String type, Object data, int state) {
        if (pos < 0 || pos > windows.size()) {
            pos = windows.size();
        }
        windows.insertElementAt(new WindowEntry(id, type, data, state), pos);
        if (current >= pos) {
            current++;
        }
        refresh();
        return pos;
    }

    public final int add(String id, String type, Object data, int state) {
        return insert(-1, id, type, data, state);
    }

    /**
     * Removing the selected window leaves the next one (or the last) as the selection.
     */
    public final void removeAt(int i) {
        if (i >= 0 && i < windows.size()) {
            windows.removeElementAt(i);
            if (current > i || current >= windows.size()) {
                current--;
            }
            refresh();
        }
    }

    public final void removeByType(String type) {
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (type.equals(entryAt(i).type)) {
                removeAt(i);
            }
        }
    }

    /**
     * The index is clamped to the stack (-1 when it is empty) and handed to the listeners.
     */
    public final void selectIndex(int i) {
        int n = windows.size();
        current = i >= n ? n - 1 : i < 0 ? (n > 0 ? 0 : -1) : i;
        listeners.invokeIntCallbacks("Select", current);
        refresh();
    }

    /**
     * The selected window is shown again so its screen takes the new content; any other only has
     * its mark repainted.
     */
    public final void refreshWindow(int i) {
        if (i == current) {
            selectIndex(i);
        } else {
            refresh();
        }
    }

    // repaints the strip on the canvas it was last drawn on
    public final void refresh() {
        Canvas c = canvas;
        if (c != null) {
            c.repaint(x, y, width, height);
        }
    }

    /**
     * Marks are laid out from the right, ending 8 px short of the right edge so that the 7 px
     * quick setting mark FriendCanvas draws there stays visible. The selected one is white.
     */
    public final void paint(Canvas c, Graphics g) {
        canvas = c;
        int n = windows.size();
        int[] e = new int[n + 1];
        int[] clip = CommonUtils.getClip(g);
        Font old = g.getFont();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f);
        g.setClip(x, y, width, height);
        e[n] = x + width - 8;
        for (int i = n - 1; i >= 0; i--) {
            WindowEntry w = entryAt(i);
            String mark = w.state >= 0 && w.state < stateMarks.size() ? (String) stateMarks.elementAt(w.state) : "";
            e[i] = e[i + 1] - f.stringWidth(mark) - 4;
            if (i == current) {
                g.setColor(255, 255, 255);
            } else if (w.state == 2 || w.state == 4 || w.state == 6) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(11, 54, 157);
            }
            g.fillRect(e[i], y, e[i + 1] - e[i], height);
            g.setColor(128, 128, 128);
            g.drawRect(e[i], y, e[i + 1] - e[i] - 1, height - 1);
            if (i == current) {
                g.setColor(11, 54, 157);
            } else {
                g.setColor(255, 255, 255);
            }
            g.drawString(mark, e[i] + 2, y, Graphics.TOP | Graphics.LEFT);
        }
        edges = e;
        g.setFont(old);
        CommonUtils.setClip(g, clip);
    }

    /**
     * LEFT and RIGHT select the previous and next window, wrapping around. The digits 4 and 6 are
     * left to the canvases, as the list box leaves 2 and 8 for its search.
     */
    public final void handleKey(int code) {
        Canvas c = canvas;
        int n = windows.size();
        if (c != null && n > 0) {
            int action = c.getGameAction(code);
            if (action == Canvas.LEFT && code != Canvas.KEY_NUM4) {
                selectIndex(current > 0 ? current - 1 : n - 1);
            } else if (action == Canvas.RIGHT && code != Canvas.KEY_NUM6) {
                selectIndex(current + 1 < n ? current + 1 : 0);
            }
        }
    }

    /**
     * A tap on a mark selects its window and returns true; any other tap is left to the canvas.
     */
    public final boolean handlePointer(int px, int py) {
        int[] e = edges;
        if (py >= y && py < y + height) {
            for (int i = e.length - 2; i >= 0; i--) {
                if (px >= e[i] && px < e[i + 1]) {
                    selectIndex(i);
                    return true;
                }
            }
        }
        return false;
    }

    public final void release() {
        listeners.clear();
        windows.removeAllElements();
        stateMarks.removeAllElements();
        canvas = null;
    }
}
