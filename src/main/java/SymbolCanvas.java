/*
 * Lets the user pick one character from a paged grid of symbols and reports the pick through the
 * frames callbacks. The grid size is worked out on the first paint from the font's widest symbol
 * and the canvas size; paint then draws the current page and the cursor cell. Key handlers move
 * the page and cursor and rely on wrapPage to bring the page back into range and repaint. OK or
 * FIRE stores the symbol under the cursor for getSymbol() and sends "After Select"; any other
 * command sends "After Cancel".
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class SymbolCanvas extends Canvas implements CommandListener {
	private int count = 0;
	private int cellWidth = 0;
	private int cellHeight = 0;
	private int rows = 0;
	private int columns = 0;
	private int perPage = 0;
	private int page = 0;
	/**
	 * Cell position within the current page, counted row by row from the top left, from 0 to
	 * perPage - 1.
	 */
	private int cursor = 0;
	private int pageCount = 0;
	private int selected = 0;
	//
	private boolean layoutDirty;
	private char[] symbols = new char[0];
	private char symbol;
	// controls
	private CommandMenu menu;
	// callbacks
	public CallbackList frames = new CallbackList("FrameSymbol");
	// singleton
	public static SymbolCanvas instance;
	
	/**
	 * Default constructor.
	 */
	public SymbolCanvas(char[] symbols) {
		this.symbols = symbols;
		// The array must hold at least one symbol, or this index throws.
		symbol = symbols[0];
		// initialize the canvas
		setTitle("Insert Symbol");
	  setCommandListener(this);
		// init menu
		menu = new CommandMenu();
		initCommands();
		// set the layout to dirty
		layoutDirty = true;
		count = 0;
		cellWidth = cellHeight = 0;
		rows = 0;
		columns = 0;
		perPage = 0;
		cursor = 0;
		selected = 0;
		page = 0;
		pageCount = 0;
		// request a repaint
		repaint();
	}

	public final char getSymbol() {
		return symbol;
	}

	public final void initCommands() {
		// create the commands
		menu.removeCommands(this);
		menu.addCommand("OK");
		menu.addCommand("Cancel");
		menu.attach(this, this);
	}

	/**
	 * Draws a fixed 10 by 10 return-key arrow with its top-left corner at (x, y): a bar across the
	 * middle, a stub rising at its right end and a triangle pointing left.
	 */
	protected static void drawArrow(Graphics g, int x, int y, int width,
			int height) {
		g.fillRect(x, y + 5, 10, 2);
		g.fillRect(x + 10 - 2, y, 2, 5);
		g.fillTriangle(x, y + 5, x + 5, y, x + 5, y + 10);
	}

	/**
	 * A page below zero goes to the last page, and a page past the end wraps by modulo, so with 4
	 * pages, page 5 becomes 1.
	 */
	private void wrapPage() {
		if (page < 0) {
			page = pageCount - 1;
		} else if (page >= pageCount) {
			page = page % pageCount;
		}
		repaint();
	}

	protected final void paint(Graphics g) {
		final int width = getWidth();
		final int height = getHeight();
		// get the current font
		final Font font = g.getFont();
		// The layout is worked out once, with the font of the first Graphics painted; nothing in
		// the class sets layoutDirty again.
		if (layoutDirty) {
			count = symbols.length;
			cellWidth = 0;
			cellHeight = font.getHeight() + 4;
			//
			for (int i = 0; i < count; i++) {
				int w = font.charWidth(symbols[i]);
				if (w > cellWidth) {
					cellWidth = w;
				}
			}
			// add some pixels to the width for aesthetics
			cellWidth += 4;
			// compute number of rows and columns
			columns = width / cellWidth;
			rows = height / cellHeight;
			perPage = columns * rows;
			// Ceiling division: 100 symbols at 30 per page give 3, and since 90 < 100 the count
			// rises to 4.
			pageCount = count / perPage;
			if (pageCount * perPage < count) {
				pageCount++;
			}
			layoutDirty = false;
		}
		// get the selected index
		selected = page * perPage + cursor;
		// erase the screen
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		// draw the box
		// Centres the grid by splitting the leftover pixels evenly on both sides.
		int cellX = (width - columns * cellWidth) / 2;
		int cellY = (height - rows * cellHeight) / 2;
		int x = cellX, y = cellY;
		int cursorIndex = 0;
		int textIndex = page * perPage;
		g.setColor(0, 0, 0);
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				// draw a frame box behind
				g.drawRect(x, y, cellWidth, cellHeight);
				if (cursorIndex == cursor) {
					g.setColor(36, 93, 219);
					g.fillRect(x + 1, y + 1, cellWidth - 1, cellHeight - 1);
					g.setColor(0, 0, 0);
				}
				// draw the character at the given caret offset
				if (textIndex >= 0 && textIndex < symbols.length) {
					char letter = symbols[textIndex];
					// A carriage return has no visible glyph, so it is shown as the arrow centred
					// in the cell.
					if (letter == '\r') {
						drawArrow(g, x + cellWidth / 2 - 5, y + cellHeight / 2
								- 5, 10, 10);
						
					} else {
						g.drawChar(letter, x + cellWidth / 2, y + cellHeight,
								Graphics.BASELINE | Graphics.HCENTER);
					}
				}
				// advance to the next column
				x += cellWidth;
				cursorIndex++;
				textIndex++;
			}
			// advance to the next row
			x = cellX;
			y += cellHeight;
		}
	}

	public final void commandAction(Command command, Displayable disp) {
		//
		String label = command.getLabel();
		if (label.equals("OK")) {
			selectSymbol();
			return;
		}
		//
		frames.invokeStringCallbacks("Exit", "After Cancel");
	}

	private void selectSymbol() {
		// the cell under the cursor, even before the repaint that follows a move has run
		selected = page * perPage + cursor;
		// A cursor on an empty cell of the last page selects nothing and leaves the screen open.
		if (selected >= 0 && selected < symbols.length) {
			symbol = symbols[selected];
			frames.invokeStringCallbacks("Exit", "After Select");
		}
	}

	protected final void keyPressed(int keyCode) {
		Main.briefBacklightFlash();
		// process the digits
		if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
			// With up to 9 pages, keys 1 to 9 pick pages directly and wrapPage folds higher keys
			// back in: with 3 pages, key 5 gives 4 % 3 = 1. With more pages, the keys spread
			// evenly from the first page to the last: with 17 pages, key 9 gives 8 * 16 / 8 = 16.
			if (pageCount <= 9) {
				page = keyCode - Canvas.KEY_NUM1;
			} else {
				page = ((keyCode - Canvas.KEY_NUM1) * (pageCount - 1)) / 8;
			}
			wrapPage();
		} else if (keyCode == Canvas.KEY_NUM0) {
			// Key 0 jumps near the middle: 6 pages give page 2, and 1 page gives -1, which
			// wrapPage turns into 0.
			page = pageCount / 2 - 1;
			wrapPage();
		} else if (keyCode == Canvas.KEY_STAR) {
			page = 0;
			wrapPage();
		} else if (keyCode == Canvas.KEY_POUND) {
			page = pageCount - 1;
			wrapPage();
		}
		//
		else {
			// get the game action
			int gameAction = getGameAction(keyCode);
			if (gameAction == Canvas.LEFT) {
				cursor--;
				// In Java, -1 % columns is -1, so the cursor < 0 test catches a move left from
				// cell 0. In either case the cursor goes to the last column of the same row on the
				// previous page: with 4 columns, 4 becomes 3 and then 7.
				if ((cursor % columns == columns - 1) || cursor < 0) {
					cursor += columns;
					page--;
				}
				wrapPage();
			} else if (gameAction == Canvas.RIGHT) {
				cursor++;
				// Leaving the last column goes to the first column of the same row on the next
				// page: with 4 columns, 3 becomes 4 and then 0.
				if (cursor % columns == 0) {
					cursor -= columns;
					page++;
				}
				wrapPage();
			} else if (gameAction == Canvas.UP) {
				cursor = cursor - columns;
				// Moving up from the top row wraps to the bottom row of the same page: with 4
				// columns and 3 rows, cursor 1 gives -3 and then 9.
				if (cursor < 0) {
					cursor = (columns * rows) + cursor;
				}
				wrapPage();
			} else if (gameAction == Canvas.DOWN) {
				cursor = cursor + columns;
				// Moving down from the bottom row wraps to the top row: cursor 9 gives 13, then 13
				// % 4 = 1.
				if (cursor > (columns * rows) - 1) {
					cursor = cursor % columns;
				}
				wrapPage();
			} else if (gameAction == Canvas.FIRE) {
				selectSymbol();
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		Main.briefBacklightFlash();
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
	
	/**
	 * Easy cleanup.
	 */
	public static void dispose() {
		if (SymbolCanvas.instance != null) {
			if (SymbolCanvas.instance.frames != null) {
				SymbolCanvas.instance.frames.clear();
				SymbolCanvas.instance.frames = null;
			}
			if (SymbolCanvas.instance.menu != null) {
				SymbolCanvas.instance.menu.release();
				SymbolCanvas.instance.menu = null;
			}
			SymbolCanvas.instance = null;
		}
	}
}
