/*
 * Shows the images from Main.contactStore as a paged grid and lets the user pick one, reporting
 * the choice to its owner. The constructor loads images and labels once, and paint redoes the grid
 * layout from the canvas size and the largest image on every repaint. paint also derives
 * selectedIndex from pageIndex and cursorColumn, and confirmSelection relies on that value. Arrow
 * keys move within and across pages, digit, star, zero and pound keys jump between pages, and a
 * held arrow repeats through timer ticks arriving in lookup. show builds one shared instance and
 * reuses it, and dispose tears it down.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EmoticonCanvas extends Canvas implements ValueLookup, CommandListener {
    /**
     * Created lazily by show and cleared by dispose; while it is set, the images loaded by its
     * constructor are reused on every show.
     */
    public static EmoticonCanvas instance = null;

    private       int         itemCount    = 0;
    private       int         cellWidth    = 0;
    private       int         cellHeight   = 0;
    private       int         rowCount   = 0;
    private       int         columnCount   = 0;
    private       int         cellsPerPage = 0;
    /**
     * Despite the name, this is the cell's position within the current page, counted row by row:
     * with 4 columns, 5 is the second row, second column.
     */
    private       int         cursorColumn  = 0;
    private       int         pageIndex     = 0;
    private       int         pageCount     = 0;
    /**
     * Set in paint from pageIndex and cursorColumn, so it reflects the last painted cursor, not a
     * move made since.
     */
    private       int         selectedIndex = 0;
    private       Vector      images;
    private       Vector      labels;
    private       int         lastKey = 0;
    private TickTimer   repeatTimer;
    public  String      selectedText;
    private CommandMenu menu;
    private CallbackList      frame;

    public EmoticonCanvas() {
        images   = new Vector();
        labels   = new Vector();
        lastKey  = 0;
        selectedText = "";

        setTitle("Insert Emoticon");
        menu = new CommandMenu();
        loadEmoticons();

        repeatTimer = new TickTimer();
        // Registering the canvas lets the timer's Tick callbacks reach lookup, which drives key
        // repeat.
        repeatTimer.timerClient.addIfAbsent(this);
        menu.addCommand("OK");
        menu.addCommand("Cancel");
        menu.attach(this, this);
        frame = new CallbackList("FrameEmoticon");
    }

    private void loadEmoticons() {
        itemCount = 0;
        cellWidth = 0;
        cellHeight = 0;
        rowCount = 0;
        columnCount = 0;
        cellsPerPage = 0;
        cursorColumn = 0;
        selectedIndex = 0;
        pageIndex = 0;
        pageCount = 0;
        images.removeAllElements();
        labels.removeAllElements();

        ContactStore loader = Main.contactStore;
        int count = Main.contactStore.count;
        // Entries without an image are skipped, so images and labels stay aligned by index, and
        // cellWidth and cellHeight end at the largest image size.
        for (int i = 0; i < count; i++) {
            Image image = loader.getImage(i);
            String name = loader.nameAt(i);
            if (image != null) {
                if (image.getWidth() > cellWidth) {
                    cellWidth = image.getWidth();
                }
                if (image.getHeight() > cellHeight) {
                    cellHeight = image.getHeight();
                }
                images.addElement(image);
                labels.addElement(name);
            }
        }
        // itemCount counts every store entry, including those with no image, so pages can hold
        // more cells than images has; paint and confirmSelection check indexes against the vector
        // sizes.
        itemCount = Main.contactStore.count;
        // Adds a 4-pixel margin per cell: a largest image of 16 by 12 gives 20 by 16 cells, and
        // with no images the cells are 4 by 4.
        cellWidth  += 4;
        cellHeight += 4;
        repaint();
    }

    protected final void paint(Graphics g) {
        int width      = getWidth();
        int height     = getHeight();
        int headerHeight = 0;
        int cellY      = 0;
        int oldPages   = 0;

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);

        // Computed with the previous paint's cellsPerPage, before the layout below is refreshed.
        selectedIndex = pageIndex * cellsPerPage + cursorColumn;
        oldPages      = pageCount;
        headerHeight  = CanvasUtil.drawTitle(g, "Page: " + String.valueOf(pageIndex + 1) + "/" + pageCount + " ( " + (selectedIndex + 1) + " )", width);
        // Height of the bottom strip that shows the selected label: one text line plus 4 pixels.
        cellY         = g.getFont().getHeight() + 4;
        int gridHeight = height - headerHeight - cellY;

        // Recomputed on every paint so the grid follows the current canvas size.
        columnCount   = width / cellWidth;
        rowCount   = gridHeight / cellHeight;
        cellsPerPage  = columnCount * rowCount;
        // Ceiling division: 25 items at 12 cells per page give 2 here, and since 24 < 25 the count
        // becomes 3.
        pageCount     = itemCount / cellsPerPage;
        if (pageCount * cellsPerPage < itemCount) {
            pageCount++;
        }

        // redraw the header once the page count is known
        if (oldPages != pageCount) {
            CanvasUtil.drawTitle(g, "Page: " + String.valueOf(pageIndex + 1) + "/" + pageCount + " ( " + (selectedIndex + 1) + " )", width);
        }

        g.setColor(0, 0, 255);
        g.drawRect(0, height - cellY - 1, width - 1, cellY);
        g.setColor(236, 245, 255);
        g.fillRect(1, height - cellY, width - 2, cellY - 1);
        g.setColor(0, 0, 0);
        if (selectedIndex < labels.size()) {
            g.drawString((String)labels.elementAt(selectedIndex), 2, height - cellY, 20);
        }

        // Centres the grid: width 176 with 20-pixel cells gives 8 columns and (176 - 160) / 2 = 8
        // pixels of left margin.
        int left = (width - columnCount * cellWidth) / 2;
        int topPad = (gridHeight - rowCount * cellHeight) / 2;
        int y = headerHeight + topPad;
        int x     = left;
        int index = 0;
        int imageIndex = pageIndex * cellsPerPage;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                g.drawRect(x, y, cellWidth, cellHeight);
                // index counts cells on this page, matching the page-relative cursorColumn.
                if (index == cursorColumn) {
                    g.setColor(36, 93, 219);
                    g.fillRect(x + 1, y + 1, cellWidth - 1, cellHeight - 1);
                    g.setColor(0);
                }
                if (imageIndex < images.size()) {
                    // Anchor 3 is HCENTER | VCENTER, centring the image in its cell.
                    g.drawImage((Image)images.elementAt(imageIndex), x + cellWidth / 2, y + cellHeight / 2, 3);
                }
                x += cellWidth;
                index++;
                imageIndex++;
            }
            x = left;
            y += cellHeight;
        }
    }

    /**
     * Returns true only when an arrow moved the cursor, which tells keyPressed to arm key repeat;
     * FIRE confirms the selection and, like any other key, returns false.
     */
    private boolean moveCursor(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.LEFT) {
            // Leaving a row's left edge goes to the same row's right end on the previous page:
            // with 4 columns, cursor 4 becomes 3, and 3 % 4 == 3 makes it 7. From cell 0 the value
            // -1 is caught by the < 0 test, since Java's remainder of -1 is -1.
            cursorColumn--;
            if (cursorColumn % columnCount == columnCount - 1 || cursorColumn < 0) {
                cursorColumn += columnCount;
                pageIndex--;
            }
        } else if (gameAction == Canvas.RIGHT) {
            // Leaving a row's right edge goes to the same row's start on the next page: cursor 3
            // becomes 4, and 4 % 4 == 0 returns it to 0 with pageIndex one higher.
            cursorColumn++;
            if (cursorColumn % columnCount == 0) {
                cursorColumn -= columnCount;
                pageIndex++;
            }
        } else if (gameAction == Canvas.UP) {
            // Up and down wrap within the page without changing it: with 4 columns and 3 rows,
            // cursor 1 goes up to -3 and then to 9 in the bottom row.
            cursorColumn -= columnCount;
            if (cursorColumn < 0) {
                cursorColumn = cursorColumn + columnCount * rowCount;
            }
        } else if (gameAction == Canvas.DOWN) {
            // Cursor 9 goes down to 13, past 11, and 13 % 4 gives 1 in the top row.
            cursorColumn += columnCount;
            if (cursorColumn > columnCount * rowCount - 1) {
                cursorColumn %= columnCount;
            }
        } else {
            if (gameAction == Canvas.FIRE) {
                confirmSelection();
                return false;
            }
            return false;
        }

        clampPage();
        return true;
    }

    /**
     * Wraps pageIndex into 0..pageCount-1 and repaints: below 0 goes to the last page, and past
     * the end wraps by remainder, so '9' with 3 pages gives 8 and then 2.
     */
    private void clampPage() {
        if (pageCount == 0) {
            // no pages yet (nothing painted, or no emoticons): stay on the first
            pageIndex = 0;
        } else if (pageIndex < 0) {
            pageIndex = pageCount - 1;
        } else if (pageIndex >= pageCount) {
            pageIndex %= pageCount;
        }
        repaint();
    }

    /**
     * The owner is told 'After OK' only when the last painted selectedIndex names a label;
     * selectedText keeps that label for the owner to read.
     */
    private void confirmSelection() {
        if (selectedIndex < labels.size()) {
            selectedText = (String)labels.elementAt(selectedIndex);
            frame.invokeStringCallbacks("Exit", "After OK");
        }
    }

    // timer tick: repeat the held key after a short delay
    public final int lookup(String name, int ticks) {
        // Ticks come every 500 ms divided by Main.timerSpeed; moves start on the third tick, so a
        // short press moves once and a held key then moves on each tick.
        if (ticks > 2) {
            moveCursor(lastKey);
        }
        return 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        // Cancel sends Exit with an empty parameter, which the owner can tell apart from 'After
        // OK'.
        if (label.equals("Cancel")) {
            frame.invokeStringCallbacks("Exit", "");
        } else if (label.equals("OK")) {
            confirmSelection();
        }
    }

    protected final void keyPressed(int keyCode) {
        Main.briefBacklightFlash();
        // Keys '1'..'9' jump to a page. With more than 9 pages the jumps are spread
        // across all of them; with 21 pages, '5' gives 4 * 20 / 8 = 10 and '9' gives the last
        // page.
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            if (pageCount <= 9) {
                pageIndex = keyCode - Canvas.KEY_NUM1;
            } else {
                pageIndex = (keyCode - Canvas.KEY_NUM1) * (pageCount - 1) / 8;
            }
            clampPage();
        } else if (keyCode == Canvas.KEY_STAR) {
            pageIndex = 0;
            clampPage();
        } else if (keyCode == Canvas.KEY_NUM0) {
            // '0' goes to the middle page: 10 pages gives index 4. With one page the result is -1,
            // and wrapPage wraps it to 0.
            pageIndex = pageCount / 2 - 1;
            clampPage();
        } else if (keyCode == Canvas.KEY_POUND) {
            pageIndex = pageCount - 1;
            clampPage();
        } else if (moveCursor(keyCode)) {
            // Only cursor moves arm the repeat; resetting ticks makes each new press wait the full
            // delay before repeating.
            lastKey = keyCode;
            repeatTimer.setDelay(500);
            repeatTimer.resetTicks(0);
            if (!repeatTimer.isRunning()) {
                repeatTimer.start();
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        Main.briefBacklightFlash();
        lastKey = 0;
        if (repeatTimer != null) {
            repeatTimer.stop();
        }
    }

    protected final void pointerPressed(int x, int y) {
        Main.briefBacklightFlash();
    }

    protected final void pointerReleased(int x, int y) {
        Main.briefBacklightFlash();
    }

    protected final void showNotify() {
        Main.onCanvasShown(this);
    }

    protected final void hideNotify() {
        Main.onCanvasHidden(this);
    }

    public static void show(Object owner) {
        if (instance == null) {
            instance = new EmoticonCanvas();
        }
        // Only the latest owner receives the Exit callback; earlier owners are dropped.
        instance.frame.clearEntries();
        instance.frame.addIfAbsent(owner);
        Main.showCanvas(instance);
    }

    /**
     * Releases the menu and the callback list and drops the images; the next show builds a new
     * canvas and reloads from Main.contactStore.
     */
    public static void dispose() {
        if (instance != null) {
            if (instance.frame != null) {
                instance.frame.clear();
                instance.frame = null;
            }
            if (instance.menu != null) {
                instance.menu.release();
                instance.menu = null;
            }
            instance.images.removeAllElements();
            instance.images = null;
            instance.labels.removeAllElements();
            instance.labels = null;
            instance = null;
        }
    }
}
