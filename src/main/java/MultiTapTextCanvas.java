/*
 * Implements a multi-tap text editor on a MIDP Canvas. Digit keys cycle through per-mode character
 * tables and insert the chosen character at the cursor. That character stays pending until a
 * timeout, another key or a navigation key commits it. keyPressed edits the text and cursor, while
 * a thread started by the constructor runs a timer that commits pending characters, blinks the
 * cursor and repeats held keys. paint wraps the text into lines, locates the cursor, scrolls to it
 * and draws the text, cursor, scroll bar and a mode label. Symbols come from a separate
 * SymbolCanvas picker, which reports back through onFrameExit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * keyPressed, run and stop synchronize on this canvas while changing shared state; paint,
 * insertText and onFrameExit run without that lock.
 */
public final class MultiTapTextCanvas extends Canvas implements FrameListener, Runnable {
    /**
     * Counts timer ticks for a held delete or action key: 1 on press, 0 on release, and reaching 6
     * clears the whole text.
     */
    private int clearCounter = 0;
    /**
     * Counts timer ticks for a held digit key: 1 on press, 0 on release, and reaching 4 with a
     * character still pending switches between text and number modes.
     */
    private int commitCounter = 0;
    /**
     * Tick counters for held left, right, up and down: 1 on press, 0 on release, and from 5 on
     * each tick repeats the move.
     */
    private int leftHoldCounter = 0;
    private int rightHoldCounter = 0;
    private int upHoldCounter = 0;
    private int downHoldCounter = 0;
    /**
     * Time of a right press that committed the last character, or 0. Within 1500 ms it turns the
     * end cursor red in paint and lets another right press repeat the last character.
     */
    private long errorFlashTime = 0L;
    // Key code currently being multi-tapped, or -100000000 when no key is pending.
    private int pendingKey;
    /**
     * Number of repeat presses of pendingKey, taken modulo the length of its table row. It is -1
     * after resetInput or a forced commit.
     */
    private int pressCount;
    /**
     * Time of the last multi-tap change. A pending character is committed once 1500 ms pass
     * without another change.
     */
    private long lastKeyTime;
    /**
     * Index into text. While a character is pending, this is that character's own index, and
     * committing moves it one past. It can briefly leave 0..length, and clampCursor wraps it back
     * around.
     */
    private int cursor;
    private boolean cursorBlink;
    /**
     * Last time the cursor was drawn, or a pending highlight shown; run measures the 500 ms blink
     * from here.
     */
    private long blinkTime;
    /**
     * Set when the cursor moves; paint then recomputes lineIndex, charIndex and cursorX.
     */
    private boolean layoutDirty = true;
    /**
     * The cursor's wrapped line, its column in that line and its pixel x, as computed by
     * locateCursor.
     */
    private int lineIndex;
    private int charIndex;
    private int cursorX;
    private StringBuffer text = new StringBuffer();
    /**
     * Wrapped lines as TextCursor entries, rebuilt by paint. offset counts the text characters a
     * line consumes, including its line break, and buffer holds only the drawable ones.
     */
    private Vector lines = new Vector();
    /**
     * Set by every text change so paint rebuilds lines.
     */
    private boolean wrapDirty = true;
    /**
     * Set after locating the cursor so paint brings its line into view.
     */
    private boolean scrollDirty = true;
    /**
     * First wrapped line drawn at the top of the canvas.
     */
    private int topLine = 0;
    private boolean running = true;
    /**
     * Character cycles per key, with the row equal to the key code minus Canvas.KEY_NUM0. Digits
     * use rows 0 to 9, and the star key, remapped to 58, uses row 10. A null row makes the key
     * yield nothing.
     */
    private char[][] keyTable = new char[12][];
    /**
     * Set of characters handed to SymbolCanvas when the picker is first built; null in some modes.
     */
    private char[] symbols = null;
    private int originX;
    private int originY;
    private int width;
    private int height;
    /**
     * Input mode from 0 to 3, labelled abc, ABC, 123 and Phone in paint.
     */
    private int mode = 0;
    /**
     * Keyboard layout copied from Main.keyboardLayout. Layout 4 types key codes directly as
     * characters, layout 1 selects one set of key tables, and any other value selects the other
     * set.
     */
    private int inputType = 1;
    /**
     * Length limit applied by insertAt; -1 means no limit.
     */
    private int maxLength = -1;
    /**
     * Scroll bar geometry in pixels: bar width, thumb height and width, the thumb track's top and
     * bottom margins, and the thumb's inset from the bar edge.
     */
    private int scrollBarWidth = 5;
    private int scrollThumbHeight = 10;
    private int scrollThumbWidth = 3;
    private int scrollTopMargin = 2;
    private int scrollBottomMargin = 2;
    private int scrollThumbInset = 1;
    private Thread thread;

    public MultiTapTextCanvas(int kind) {
        this.maxLength = 1024;
        // The editor starts with an empty text, a 1024-character limit and nothing pending.
        this.resetInput();
        // setMode runs here with the default inputType 1; resume later rebuilds the tables for the
        // configured layout.
        this.setMode(0);
        this.running = true;
        this.thread = new Thread(this);
        // Priority 5 equals Thread.NORM_PRIORITY.
        this.thread.setPriority(5);
        this.thread.start();
    }

    public final void stop() {
        // Clearing running under the lock lets run finish its current tick. The loop then ends
        // after its sleep and clears thread.
        synchronized (this) {
            this.running = false;
            this.resetInput();
        }
    }

    /**
     * Re-reads inputType from Main.keyboardLayout and rebuilds the key tables, since they depend on it.
     */
    public final void resume() {
        this.inputType = Main.keyboardLayout;
        this.setMode(this.mode);
        if (SymbolCanvas.instance != null) {
            SymbolCanvas.instance.initCommands();
        }
    }

    public final void setText(String value) {
        // resetInput empties the text and lines first, so value replaces the old text rather than
        // appending to it, and the cursor lands at its end.
        this.resetInput();
        this.text.append(value);
        this.cursor = value.length();
        this.clampCursor();
        this.layoutDirty = true;
        this.repaint();
    }

    public final String getText() {
        return this.text.toString();
    }

    public final int getCursor() {
        return this.cursor;
    }

    private void setMode(int newMode) {
        // Any int maps onto modes 0 to 3; for example, 5 becomes 1.
        this.mode = newMode % 4;
        // Modes 0 and 1 give keys 2 to 9 cycles of four or five entries, and keys 7 and 9 get the
        // longer ones. Modes 2 and 3 give each of keys 1 to 9 a single entry.
        if (this.mode == 0) {
            this.keyTable[2] = new char[]{97, 98, 99, 50};
            this.keyTable[3] = new char[]{100, 101, 102, 51};
            this.keyTable[4] = new char[]{103, 104, 105, 52};
            this.keyTable[5] = new char[]{106, 107, 108, 53};
            this.keyTable[6] = new char[]{109, 110, 111, 54};
            this.keyTable[7] = new char[]{112, 113, 114, 115, 55};
            this.keyTable[8] = new char[]{116, 117, 118, 56};
            this.keyTable[9] = new char[]{119, 120, 121, 122, 57};
            // Layouts other than 1 put a cycle on key 0 and leave row 10 null, because the star
            // key then opens the picker. Layout 1 fills row 10 for star and leaves row 0 null,
            // because key 0 opens the picker in letter modes.
            if (this.inputType != 1) {
                this.keyTable[1] = new char[]{46, 44, 63, 33, 49};
                this.keyTable[10] = null;
                this.keyTable[0] = new char[]{32, 48, 13};
                this.keyTable[11] = null;
                this.symbols = new char[]{46, 44, 39, 63, 33, 34, 45, 40, 41, 64, 47, 58, 95, 59, 43, 38, 37, 42, 61, 60, 62, 163, 127, 36, 165, 164, 91, 93, 123, 125, 92, 126, 94, 161, 191, 167, 35, 124, 129, 13};
                return;
            }
            this.keyTable[1] = new char[]{46, 63, 33, 44, 64, 39, 49};
            this.keyTable[10] = new char[]{32, 13};
            this.keyTable[0] = null;
            this.keyTable[11] = null;
            this.symbols = new char[]{48, 46, 63, 33, 44, 64, 39, 45, 95, 58, 59, 40, 41, 38, 34, 126, 49, 48, 191, 161, 163, 36, 165, 164, 127, 43, 120, 42, 47, 92, 91, 93, 61, 62, 60, 35, 167, 13};
        } else if (this.mode == 1) {
            this.keyTable[2] = new char[]{65, 66, 67, 50};
            this.keyTable[3] = new char[]{68, 69, 70, 51};
            this.keyTable[4] = new char[]{71, 72, 73, 52};
            this.keyTable[5] = new char[]{74, 75, 76, 53};
            this.keyTable[6] = new char[]{77, 78, 79, 54};
            this.keyTable[7] = new char[]{80, 81, 82, 83, 55};
            this.keyTable[8] = new char[]{84, 85, 86, 56};
            this.keyTable[9] = new char[]{87, 88, 89, 90, 57};
            if (this.inputType != 1) {
                this.keyTable[1] = new char[]{46, 44, 63, 33, 49};
                this.keyTable[10] = null;
                this.keyTable[0] = new char[]{32, 48, 13};
                this.keyTable[11] = null;
                this.symbols = new char[]{46, 44, 39, 63, 33, 34, 45, 40, 41, 64, 47, 58, 95, 59, 43, 38, 37, 42, 61, 60, 62, 163, 127, 36, 165, 164, 91, 93, 123, 125, 92, 126, 94, 161, 191, 167, 35, 124, 129, 13};
                return;
            }
            this.keyTable[1] = new char[]{46, 63, 33, 44, 64, 39, 49};
            this.keyTable[10] = new char[]{32, 13};
            this.keyTable[0] = null;
            this.keyTable[11] = null;
            this.symbols = new char[]{48, 46, 63, 33, 44, 64, 39, 45, 95, 58, 59, 40, 41, 38, 34, 126, 49, 48, 191, 161, 163, 36, 165, 164, 127, 43, 120, 42, 47, 92, 91, 93, 61, 62, 60, 35, 167, 13};
        } else if (this.mode == 2) {
            // In number mode with layout 1, star types from row 10 and symbols is null. With other
            // layouts, star opens the picker over a three-character set.
            this.keyTable[1] = new char[]{49};
            this.keyTable[2] = new char[]{50};
            this.keyTable[3] = new char[]{51};
            this.keyTable[4] = new char[]{52};
            this.keyTable[5] = new char[]{53};
            this.keyTable[6] = new char[]{54};
            this.keyTable[7] = new char[]{55};
            this.keyTable[8] = new char[]{56};
            this.keyTable[9] = new char[]{57};
            if (this.inputType != 1) {
                this.keyTable[10] = null;
                this.keyTable[0] = new char[]{48, 32};
                this.keyTable[11] = null;
                this.symbols = new char[]{32, 45, 43};
                return;
            }
            this.keyTable[10] = new char[]{32, 45, 43};
            this.keyTable[0] = new char[]{48};
            this.keyTable[11] = null;
            this.symbols = null;
        } else if (this.mode == 3) {
            // In mode 3 the six-entry set goes on the star key under layout 1 and into the picker
            // under other layouts.
            this.keyTable[1] = new char[]{49};
            this.keyTable[2] = new char[]{50};
            this.keyTable[3] = new char[]{51};
            this.keyTable[4] = new char[]{52};
            this.keyTable[5] = new char[]{53};
            this.keyTable[6] = new char[]{54};
            this.keyTable[7] = new char[]{55};
            this.keyTable[8] = new char[]{56};
            this.keyTable[9] = new char[]{57};
            if (this.inputType == 1) {
                this.keyTable[10] = new char[]{32, 42, 43, 112, 119, 13};
                this.keyTable[0] = new char[]{48};
                this.keyTable[11] = null;
                this.symbols = null;
                return;
            }
            this.keyTable[10] = null;
            this.keyTable[0] = new char[]{48};
            this.keyTable[11] = null;
            this.symbols = new char[]{32, 42, 43, 112, 119, 13};
        }
    }

    private void openSymbolPicker() {
        // A pending character is committed first, so the chosen symbol is inserted after it.
        if (this.pendingKey != -100000000) {
            this.pendingKey = -100000000;
            this.pressCount = -1;
            this.moveCursor(1);
        }

        char[] pickerSymbols = this.symbols;
        // The picker is built only when none exists, so an existing instance keeps the symbols it
        // was built with.
        if (SymbolCanvas.instance == null) {
            SymbolCanvas.instance = new SymbolCanvas(pickerSymbols);
        }

        // Clears the picker's frames entries and adds this canvas, whose onFrameExit takes the
        // chosen symbol.
        SymbolCanvas.instance.frames.clearEntries();
        SymbolCanvas.instance.frames.addIfAbsent(this);
        Main.showCanvas(SymbolCanvas.instance);
    }

    /**
     * Timer loop. Each tick runs under the canvas lock and then sleeps 500 / Main.timerSpeed ms. The
     * hold counters start at 1 on a key press and are zeroed on release, so each one counts the
     * ticks a key is held down.
     */
    public final void run() {
        while (this.running) {
            synchronized (this) {
                boolean changed = false;
                // With nothing pending, the cursor blinks. paint refreshes blinkTime while the
                // cursor is showing, so it stays visible for about 500 ms. While hidden, blinkTime
                // stays old, so the next tick shows it again.
                if (this.pendingKey == -100000000) {
                    if (this.blinkTime + 500L < System.currentTimeMillis()) {
                        this.cursorBlink = !this.cursorBlink;
                        changed = true;
                    }
                } else if (this.lastKeyTime + 1500L <= System.currentTimeMillis()) {
                    this.pendingKey = -100000000;
                    this.moveCursor(1);
                    changed = true;
                }
                if (this.clearCounter > 0) {
                    this.clearCounter++;
                    // The counter starts at 1 on press, so five ticks later it reaches 6 and the
                    // whole text is cleared. setText also zeroes every counter. An empty text is
                    // left alone, and the counter keeps rising until release.
                    if (this.clearCounter >= 6 && this.text.length() > 0) {
                        this.clearCounter = 0;
                        this.setText("");
                        changed = true;
                    }
                }

                if (this.commitCounter > 0) {
                    this.commitCounter++;
                    // A held digit key switches between text and number modes and commits the digit.
                    if (this.commitCounter >= 4 && this.pendingKey != -100000000) {
                        // From either number mode a held key returns to mode 0, never to mode 1.
                        // From modes 0 and 1 it goes to mode 2.
                        if (this.mode != 0 && this.mode != 1) {
                            this.setMode(0);
                        } else {
                            this.setMode(2);
                        }
                        // Entry 0 of the new mode's row replaces the pending character at the
                        // cursor. The cursor then steps past it, which commits it.
                        this.pressCount = 0;
                        String keyString = this.getKeyString(this.pendingKey, this.pressCount);
                        if (keyString != null) {
                            this.clampCursor();
                            this.text.setCharAt(this.cursor, keyString.charAt(0));
                            this.cursor = this.cursor + 1;
                            this.clampCursor();
                            this.cursorBlink = true;
                            this.wrapDirty = true;
                        }
                        this.pendingKey = -100000000;
                        this.commitCounter = 0;
                        changed = true;
                    }
                }
                if (this.leftHoldCounter > 0) {
                    this.leftHoldCounter = this.leftHoldCounter + 1;
                    // Each counter starts at 1, so the first repeat comes on the fourth tick
                    // (counter 5) and then on every tick until release. With Main.timerSpeed 1, a
                    // tick is 500 ms.
                    if (this.leftHoldCounter > 4) {
                        this.pendingKey = -100000000;
                        this.moveCursor(-1);
                        changed = true;
                    }
                }

                if (this.rightHoldCounter > 0) {
                    this.rightHoldCounter = this.rightHoldCounter + 1;
                    if (this.rightHoldCounter > 4) {
                        this.pendingKey = -100000000;
                        this.moveCursor(1);
                        changed = true;
                    }
                }

                if (this.upHoldCounter > 0) {
                    this.upHoldCounter = this.upHoldCounter + 1;
                    if (this.upHoldCounter > 4) {
                        this.pendingKey = -100000000;
                        this.moveCursorLine(-1);
                        changed = true;
                    }
                }
                if (this.downHoldCounter > 0) {
                    this.downHoldCounter = this.downHoldCounter + 1;
                    if (this.downHoldCounter > 4) {
                        this.pendingKey = -100000000;
                        this.moveCursorLine(1);
                        changed = true;
                    }
                }
                if (changed) {
                    this.repaint();
                }
            }
            try {
                // The tick length uses integer division; for example, timerSpeed 2 gives 250 ms.
                Thread.sleep(500 / Main.timerSpeed);
            } catch (Exception e) {
            }
        }
        // Reached only after stop has cleared running.
        this.thread = null;
    }

    public final void paint(Graphics graphics) {
        this.originX = 0;
        this.originY = 0;
        this.height = this.getHeight();
        this.width = this.getWidth();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Wrapping, cursor x and row height all use the Graphics object's current font.
        Font font = graphics.getFont();
        int lineHeight = font.getHeight();
        int bottom = 0 + this.height;
        // Text wraps short of the scroll bar.
        int maxLineWidth = this.width - this.scrollBarWidth;
        // Counts only whole rows. A partial bottom row is still drawn but is not counted when
        // scrolling.
        int visibleLines = this.height / lineHeight;
        int length = this.text.length();
        boolean cursorOnNewline = false;
        // Each \r or \n ends its line and counts in that line's offset but is not drawn. Any other
        // character starts a new line when adding it would pass maxLineWidth. A text ending in a
        // break ends with an empty line, where the end cursor goes.
        if (this.wrapDirty) {
            TextCursor line = new TextCursor();
            this.lines.removeAllElements();
            this.lines.addElement(line);
            this.lineIndex = 0;
            this.charIndex = 0;
            this.cursorX = 0;
            for (int index = 0; index < length; index++) {
                char ch = this.text.charAt(index);
                if (ch != '\r' && ch != '\n') {
                    if (font.stringWidth(new StringBuffer(String.valueOf(line.buffer.toString())).append(ch).toString()) > maxLineWidth) {
                        line = new TextCursor();
                        this.lines.addElement(line);
                    }
                    line.offset++;
                    line.buffer.append(ch);
                } else {
                    line.offset++;
                    line = new TextCursor();
                    this.lines.addElement(line);
                }
            }
            this.layoutDirty = true;
            this.wrapDirty = false;
        }

        // The flag is raised here, so locateCursor, which also clamps the cursor, runs on every
        // paint and scrolling is checked each time.
        this.layoutDirty = true;
        if (this.layoutDirty) {
            this.locateCursor(font);
            this.scrollDirty = true;
            this.layoutDirty = false;
        }

        int lastLine = this.lines.size() - 1;
        if (this.scrollDirty) {
            // Scroll until the cursor line is visible, reversing direction past either end.
            boolean scrollDown = true;
            // Example: lastLine 5, four visible rows, topLine 3 and lineIndex 1. topLine climbs to
            // 6, turns at lastLine, then falls back to 1, putting the cursor line at the top.
            while (this.lineIndex < this.topLine || this.lineIndex >= this.topLine + visibleLines) {
                if (scrollDown) {
                    this.topLine++;
                    if (this.topLine > lastLine) {
                        scrollDown = false;
                    }
                    continue;
                }
                this.topLine--;
                if (this.topLine < 0) {
                    scrollDown = true;
                }
            }
            this.scrollDirty = false;
        }

        char cursorChar;
        // Marks a pending character that is a line break, which has no glyph to highlight.
        if (length > 0 && this.pendingKey != -100000000 && ((cursorChar = this.text.charAt(this.cursor)) == '\r' || cursorChar == '\n')) {
            cursorOnNewline = true;
        }
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.width, this.height);
        // Draws guide lines under every row, down to the bottom of the canvas.
        for (int y = 0; y <= bottom; y += lineHeight) {
            graphics.setColor(100, 100, 255);
            graphics.drawLine(0, y + lineHeight, 0 + this.width, y + lineHeight);
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(this.width - this.scrollBarWidth, 0, this.scrollBarWidth, this.height);
        int thumbLine = this.lineIndex;
        if (thumbLine < 0) {
            thumbLine = 0;
        }
        // Example: height 100 gives a track of 100 - 10 - 2 - 2 = 86. With lastLine 4 and
        // lineIndex 2, thumbY is 2 + 86 * 2 / 4 = 45. A single line draws no thumb.
        if (lastLine > 0) {
            int track = this.height - this.scrollThumbHeight - this.scrollTopMargin - this.scrollBottomMargin;
            int thumbY = 0 + this.scrollTopMargin + track * thumbLine / lastLine;
            graphics.setColor(91, 132, 219);
            graphics.fillRect(this.width - this.scrollBarWidth + this.scrollThumbInset, thumbY, this.scrollThumbWidth, this.scrollThumbHeight);
        }

        int lineNumber = this.topLine;
        int size = this.lines.size();
        // Rows are drawn from topLine until the lines or the canvas height run out.
        for (int y = 0; lineNumber < size && y <= bottom; y += lineHeight, lineNumber++) {
            TextCursor line = (TextCursor) this.lines.elementAt(lineNumber);
            if (line != null) {
                if (lineNumber == this.lineIndex) {
                    // A pending line break is shown as a 10-pixel box with an arrow at the cursor
                    // x, kept steadily visible.
                    if (cursorOnNewline) {
                        this.cursorBlink = true;
                        this.blinkTime = System.currentTimeMillis();
                        graphics.setColor(36, 93, 219);
                        graphics.fillRect(this.cursorX, y, 10, lineHeight);
                        graphics.setColor(0, 0, 0);
                        graphics.drawString(line.buffer.toString(), 0, y + lineHeight, 68);
                        SymbolCanvas.drawArrow(graphics, this.cursorX, y + lineHeight / 2 - 5, 10, 10);
                        continue;
                    }
                    // With nothing pending, or with the pending column past this line's drawable
                    // text, the cursor is a 2-pixel bar drawn only in the visible phase of the
                    // blink.
                    if (this.pendingKey == -100000000 || line.buffer.length() <= 0 || this.charIndex >= line.buffer.length()) {
                        graphics.setColor(0, 0, 0);
                        graphics.drawString(line.buffer.toString(), 0, y + lineHeight, 68);
                        if (this.cursorBlink) {
                            this.blinkTime = System.currentTimeMillis();
                            // The bar turns red while a right press at the end of the text can
                            // still repeat the last character.
                            if (this.errorFlashTime > 0L && this.errorFlashTime + 1500L >= System.currentTimeMillis() && this.cursor == length
                                    && length > 0) {
                                graphics.setColor(255, 0, 0);
                            } else {
                                graphics.setColor(91, 132, 219);
                            }
                            graphics.fillRect(this.cursorX, y, 2, lineHeight);
                        }
                        continue;
                    }
                    // Otherwise the pending character gets a box as wide as its glyph, kept
                    // steadily visible.
                    this.cursorBlink = true;
                    this.blinkTime = System.currentTimeMillis();
                    int charWidth = font.charWidth(line.buffer.charAt(this.charIndex));
                    graphics.setColor(91, 132, 219);
                    graphics.fillRect(this.cursorX, y, charWidth, lineHeight);
                }
                graphics.setColor(0, 0, 0);
                // Anchor 68 is Graphics.BOTTOM | Graphics.LEFT, so y + lineHeight is the bottom of
                // the row.
                graphics.drawString(line.buffer.toString(), 0, y + lineHeight, 68);
            }
        }

        String modeName = "";
        String label;
        // Layout 4 shows only the length, because modeName stays empty there. Other layouts show a
        // label such as "abc [12]".
        if (this.inputType != 4) {
            if (this.mode == 0) {
                modeName = "abc";
            } else if (this.mode == 1) {
                modeName = "ABC";
            } else if (this.mode == 2) {
                modeName = "123";
            } else if (this.mode == 3) {
                modeName = "Phone";
            }
            label = new StringBuffer(String.valueOf(modeName)).append(" [").append(this.text.length()).append("]").toString();
        } else {
            label = new StringBuffer(String.valueOf(modeName)).append(this.text.length()).toString();
        }
        int boxWidth = font.stringWidth(label) + 6;
        int boxHeight = lineHeight + 2;
        int boxX = maxLineWidth - boxWidth;
        int boxY = 0;
        // The label box sits at the top only when the cursor is on the last visible row, for
        // example topLine 0, five visible rows and lineIndex 4. Otherwise it sits at the bottom,
        // away from the cursor.
        if (this.topLine + visibleLines != this.lineIndex + 1) {
            boxY = bottom - boxHeight;
        }
        graphics.setColor(255, 255, 255);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(0, 0, 255);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, centring the label in its box.
        graphics.drawString(label, boxX + boxWidth / 2, boxY + (boxHeight / 2 - lineHeight / 2), 17);
        // Restores the caller's clip, which was widened to the full canvas for drawing.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void clearHoldCounters() {
        this.clearCounter = 0;
        this.commitCounter = 0;
        this.leftHoldCounter = 0;
        this.rightHoldCounter = 0;
        this.upHoldCounter = 0;
        this.downHoldCounter = 0;
    }

    public final void insertText(String value) {
        // A pending character is committed first, so value goes after it rather than replacing it.
        if (this.pendingKey != -100000000) {
            this.pendingKey = -100000000;
            this.pressCount = -1;
            this.moveCursor(1);
        }

        if (value != null) {
            this.clampCursor();
            // the cursor steps over what went in, which a full text cuts short
            int before = this.text.length();
            this.insertAt(this.cursor, value);
            this.cursor += this.text.length() - before;
            this.clampCursor();
            this.wrapDirty = true;
            this.repaint();
        }
    }

    /**
     * Inserts value at position, cutting it to fit when maxLength would be exceeded. With
     * maxLength 1024 and 1020 characters, a 10-character value is cut to 4; at 1024, to none. A
     * negative maxLength sets no limit. Returns true only if something was inserted; an empty
     * value inserts nothing.
     */
    private boolean insertAt(int position, String value) {
        int length = this.text.length();
        boolean inserted = false;
        int remaining;
        if (this.maxLength >= 0 && length + value.length() >= this.maxLength && length + value.length() > this.maxLength
                && (remaining = this.maxLength - length) >= 0) {
            value = value.substring(0, remaining);
        }

        if (value.length() > 0) {
            // An empty text takes the value by append, and that first value is logged.
            if (length == 0) {
                CommonUtils.log(new StringBuffer("First=").append(value).toString());
                this.text.append(value);
            } else {
                this.text.insert(position, value);
            }
            inserted = true;
        }

        return inserted;
    }

    private void locateCursor(Font font) {
        this.clampCursor();
        int lineStart = 0;
        this.lineIndex = 0;
        this.charIndex = 0;
        this.cursorX = 0;
        // At the very end, the cursor goes after the last line's text. This matters when the text
        // ends with a break and the last line is empty.
        if (this.cursor == this.text.length()) {
            this.lineIndex = this.lines.size() - 1;
            TextCursor line = (TextCursor) this.lines.elementAt(this.lineIndex);
            this.charIndex = line.buffer.length();
            this.cursorX = font.stringWidth(line.buffer.toString().substring(0, this.charIndex));
            return;
        }
        int size = this.lines.size();
        for (int index = 0; index < size; index++) {
            TextCursor line = (TextCursor) this.lines.elementAt(index);
            if (lineStart + line.offset > this.cursor) {
                this.lineIndex = index;
                this.charIndex = this.cursor - lineStart;
                if (this.charIndex > line.buffer.length()) {
                    this.charIndex = line.buffer.length();
                }
                this.cursorX = font.stringWidth(line.buffer.toString().substring(0, this.charIndex));
                return;
            }
            lineStart += line.offset;
        }
    }

    private void handleDigit(int key) {
        boolean changed = false;
        String keyString;
        // With nothing pending, the character goes in at the cursor and stays pending there.
        if (this.pendingKey == -100000000) {
            this.pendingKey = key;
            this.pressCount = 0;
            keyString = this.getKeyString(key, this.pressCount);
            if (keyString != null) {
                this.clampCursor();
                // a full text takes no character, and then none is pending
                if (!this.insertAt(this.cursor, keyString)) this.pendingKey = -100000000;
                this.clampCursor();
                changed = true;
            }
        } else if (this.pendingKey == key && this.lastKeyTime + 1500L >= System.currentTimeMillis()) {
            this.pendingKey = key;
            this.pressCount = this.pressCount + 1;
            keyString = this.getKeyString(key, this.pressCount);
            if (keyString != null) {
                this.clampCursor();
                this.text.setCharAt(this.cursor, keyString.charAt(0));
                changed = true;
            }
        } else {
            this.pendingKey = key;
            this.pressCount = 0;
            keyString = this.getKeyString(key, this.pressCount);
            if (keyString != null) {
                this.clampCursor();
                this.cursor = this.cursor + 1;
                // a full text takes no character, and then none is pending
                if (!this.insertAt(this.cursor, keyString)) this.pendingKey = -100000000;
                this.clampCursor();
                changed = true;
            }
        }

        if (changed) {
            // In this method, only an actual change restarts the 1500 ms timeout and re-wraps the
            // text.
            this.lastKeyTime = System.currentTimeMillis();
            this.wrapDirty = true;
            this.repaint();
        }
    }

    private void nextMode() {
        // The pound key cycles modes 0, 1 and 2; in mode 3 it changes nothing.
        if (this.mode == 3) {
            return;
        }

        this.mode = this.mode + 1;
        this.mode = this.mode % 3;
        this.setMode(this.mode);
    }

    private void resetInput() {
        this.pendingKey = -100000000;
        this.pressCount = -1;
        // Resetting also drops all wrapped lines, so paint must rebuild them before the cursor can
        // be located again.
        this.lastKeyTime = System.currentTimeMillis();
        this.clearHoldCounters();
        this.cursor = 0;
        this.lineIndex = 0;
        this.charIndex = 0;
        this.cursorX = 0;
        this.blinkTime = 0;
        this.cursorBlink = true;
        this.layoutDirty = true;
        this.text.delete(0, this.text.length());
        this.lines.removeAllElements();
        this.wrapDirty = true;
    }

    private void moveCursorLine(int delta) {
        // Relies on lineIndex and charIndex from the last locateCursor, so lines must match the
        // current text. The column is kept where the target line is long enough, and otherwise it
        // is cut to that line's length.
        int lastLine = this.lines.size() - 1;
        int currentCursor = this.cursor;
        int currentLine = this.lineIndex;
        int currentColumn = this.charIndex;
        int targetLine = this.lineIndex + delta;
        int targetColumn = this.charIndex;
        int newCursor;
        // Moving up from the first line wraps to the same column on the last line. Moving down
        // past the last line, or moving when there is only one line, goes to the first line.
        if (targetLine <= lastLine && lastLine != 0) {
            if (targetLine < 0) {
                TextCursor last = (TextCursor) this.lines.elementAt(lastLine);
                if (targetColumn > last.buffer.length()) {
                    targetColumn = last.buffer.length();
                }
                newCursor = this.text.length() - last.offset + targetColumn;
            } else {
                TextCursor current = (TextCursor) this.lines.elementAt(currentLine);
                TextCursor target = (TextCursor) this.lines.elementAt(targetLine);
                int lineStart = currentCursor - currentColumn;
                int nextLineStart = lineStart + current.offset;
                if (targetColumn > target.buffer.length()) {
                    targetColumn = target.buffer.length();
                }
                if (targetLine > currentLine) {
                    newCursor = nextLineStart + targetColumn;
                } else {
                    newCursor = lineStart - target.offset + targetColumn;
                }
            }
        } else {
            TextCursor first = (TextCursor) this.lines.elementAt(0);
            if (targetColumn > first.buffer.length()) {
                targetColumn = first.buffer.length();
            }
            newCursor = targetColumn;
        }
        this.cursor = newCursor;
        this.layoutDirty = true;
    }

    private void moveCursor(int delta) {
        // There is no clamping here; the next paint's locateCursor clamps, wrapping -1 to the end
        // and length + 1 to 0.
        this.cursor += delta;
        this.layoutDirty = true;
    }

    private void clampCursor() {
        // Out-of-range cursors wrap around instead of stopping: with length 5, -1 becomes 5 and 6
        // becomes 0.
        int length = this.text.length();
        if (this.cursor < 0) {
            this.cursor = length;
        } else if (this.cursor > length) {
            this.cursor = 0;
        }
    }

    private String getKeyString(int key, int count) {
        String result = null;
        try {
            // Layout 4 passes a key code from 0 to 255 as one byte to CommonUtils.fromAsciiBytes,
            // and count is not used.
            if (this.inputType == 4) {
                if (key >= 0 && key <= 255) {
                    byte[] bytes = new byte[1];
                    bytes[0] = (byte) key;
                    result = CommonUtils.fromAsciiBytes(bytes);
                }
            } else {
                // A null or missing row throws. The exception is logged below and yields null, so
                // callers leave the text unchanged.
                int row = key - 48;
                int column = count % this.keyTable[row].length;
                result = String.valueOf(this.keyTable[row][column]);
            }
        } catch (Exception e) {
            CommonUtils.log(new StringBuffer("GetKeyString Error,").append(e.getMessage()).toString());
        }

        return result;
    }

    protected final void keyPressed(int keyCode) {
        Main.briefBacklightFlash();
        int gameAction = this.getGameAction(keyCode);
        CommonUtils.log(new StringBuffer("KEY").append(keyCode).toString());
        // A new press ends any earlier hold before setting its own counter.
        this.clearHoldCounters();
        synchronized (this) {
            boolean navigate = true;
            // In layout 4, codes 0 to 255 are typed as characters, and each one commits the
            // previous pending character first. Code 8 becomes -8 and goes on to the navigation
            // branch, where the back and action checks receive it.
            if (this.inputType == 4) {
                if (keyCode >= 0 && keyCode <= 255) {
                    if (keyCode == 8) {
                        keyCode = -8;
                    } else {
                        if (this.pendingKey != -100000000) {
                            this.pendingKey = -100000000;
                            this.pressCount = -1;
                            this.moveCursor(1);
                        }
                        this.handleDigit(keyCode);
                        navigate = false;
                    }
                }
            } else if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) && keyCode != -1) {
                // In layout 1, pound changes the mode and key 0 opens the picker in letter modes.
                // Star is remapped to 58, so it reads keyTable row 10.
                if (this.inputType == 1) {
                    int key = keyCode;
                    if (key == Canvas.KEY_POUND) {
                        this.nextMode();
                    } else if (key == Canvas.KEY_NUM0 && (this.mode == 1 || this.mode == 0)) {
                        this.openSymbolPicker();
                    } else {
                        if (key == Canvas.KEY_STAR) {
                            key = 58;
                        }
                        this.handleDigit(key);
                    }
                } else {
                    // In other layouts, digits type, pound changes the mode and star opens the
                    // picker.
                    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && keyCode != -100000000) {
                        this.handleDigit(keyCode);
                    } else if (keyCode == Canvas.KEY_POUND) {
                        this.nextMode();
                    } else if (keyCode == Canvas.KEY_STAR) {
                        this.openSymbolPicker();
                    }
                }
                // Every digit press starts the hold timer that can switch modes; release zeroes
                // it.
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    this.commitCounter = 1;
                }
                navigate = false;
            }

            if (navigate) {
                if (gameAction == Canvas.LEFT) {
                    // Left drops the pending state and moves one index back. For example, with
                    // "ab" and "b" pending at index 1, the cursor goes to 0.
                    this.pendingKey = -100000000;
                    this.moveCursor(-1);
                    this.leftHoldCounter = 1;
                } else if (gameAction == Canvas.RIGHT) {
                    // A right press while the last character is pending arms repeatArmedTime. A
                    // second right press within 1500 ms, with the cursor at the end, repeats the
                    // last character. For example, with "ab" and "b" pending, the first press
                    // commits and turns the cursor red, and the second press gives "abb".
                    int length = this.text.length();
                    if (this.pendingKey != -100000000) {
                        if (this.cursor + 1 == length) {
                            this.errorFlashTime = System.currentTimeMillis();
                        } else {
                            this.errorFlashTime = 0L;
                        }
                    } else if (this.errorFlashTime > 0L && this.errorFlashTime + 1500L >= System.currentTimeMillis() && this.cursor == length && length > 0) {
                        // Pressing right again at the end of the text repeats the last character.
                        String lastChar = this.text.toString().substring(length - 1);
                        this.insertAt(this.cursor, lastChar);
                        this.errorFlashTime = System.currentTimeMillis();
                        this.cursorBlink = true;
                        this.wrapDirty = true;
                    } else {
                        this.errorFlashTime = 0L;
                    }

                    // Right commits by stepping past a pending character; with nothing pending it
                    // moves one place.
                    this.pendingKey = -100000000;
                    this.moveCursor(1);
                    this.rightHoldCounter = 1;
                } else if (gameAction == 1) {
                    // Game action 1 is Canvas.UP. With a character pending, it uppercases that
                    // character and restarts its timeout. Otherwise it moves up a line and starts
                    // a hold.
                    if (this.pendingKey != -100000000) {
                        if (this.text.length() > 0) {
                            char ch = this.text.charAt(this.cursor);
                            this.text.setCharAt(this.cursor, Character.toUpperCase(ch));
                            this.lastKeyTime = System.currentTimeMillis();
                            this.wrapDirty = true;
                        } else {
                            this.pendingKey = -100000000;
                        }
                    } else {
                        this.pendingKey = -100000000;
                        this.moveCursorLine(-1);
                        this.upHoldCounter = 1;
                    }
                } else if (gameAction == 6) {
                    // Game action 6 is Canvas.DOWN, which lowercases a pending character or moves
                    // down a line.
                    if (this.pendingKey != -100000000) {
                        if (this.text.length() > 0) {
                            char ch = this.text.charAt(this.cursor);
                            this.text.setCharAt(this.cursor, Character.toLowerCase(ch));
                            this.lastKeyTime = System.currentTimeMillis();
                            this.wrapDirty = true;
                        } else {
                            this.pendingKey = -100000000;
                        }
                    } else {
                        this.pendingKey = -100000000;
                        this.moveCursorLine(1);
                        this.downHoldCounter = 1;
                    }
                } else if (CommonUtils.isActionKey(keyCode, gameAction) || CommonUtils.isBackKey(keyCode)) {
                    // With a character pending, delete removes that character itself; otherwise it
                    // removes the one before the cursor. For example, "abc" with the cursor at 3
                    // loses "c" and the cursor goes to 2. At 0 with nothing pending, the cursor
                    // stays and the first character is removed.
                    if (this.text.length() > 0) {
                        if (this.pendingKey != -100000000) {
                            this.cursor = this.cursor + 1;
                        }

                        this.cursor = this.cursor - 1;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                        }

                        // Starts the hold that clears the whole text if the key stays down.
                        this.clearCounter = 1;
                        this.text.deleteCharAt(this.cursor);
                        this.wrapDirty = true;
                    }

                    this.pendingKey = -100000000;
                }
            }
        }

        // Every press shows the cursor and repaints.
        this.cursorBlink = true;
        this.repaint();
    }

    protected final void keyReleased(int keyCode) {
        Main.briefBacklightFlash();
        // Release ends every hold, including those for clearing the text and switching modes.
        this.clearHoldCounters();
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

    public final int onFrameExit(String frameName, String action, String phase) {
        // Only the symbol picker's exit is handled. After a selection, the symbol is read and
        // inserted before the picker is disposed. This canvas is shown again whether or not a
        // symbol was chosen.
        if (frameName.equals("FrameSymbol") && action.equals("Exit")) {
            if (phase.equals("After Select")) {
                this.insertText(String.valueOf(SymbolCanvas.instance.getSymbol()));
            }

            Main.showCanvas(this);
            SymbolCanvas.dispose();
        }

        // Returns 0 in every case.
        return 0;
    }
}
