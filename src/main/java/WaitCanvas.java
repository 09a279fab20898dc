/*
 * Shows a status screen with a title bar, three decorative squares, a wrapped and scrollable
 * message and, in mode 0, a spinner of five pulsing squares. show() makes the accessor the only
 * callback target, sets the mode, title and message, then displays the single shared instance.
 * setMode rebuilds the commands and starts or stops a TickTimer that has this canvas as its
 * client. lookup only requests a repaint, and paint both draws the spinner and advances it, so the
 * spinner moves one step per painted frame. Every command sends an Exit callback whose reason
 * names the pressed label.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas showing a status message with an optional animated spinner.
 */
public final class WaitCanvas extends Canvas implements ValueLookup,
		CommandListener {
	// controls
	private CommandMenu menu;
	/**
	 * Side lengths in pixels of the five spinner squares; each starts at 8 and grows toward 15.
	 */
	private int[] dotLevels = new int[5];
	private TickTimer timer;
	/**
	 * Index of the square that last reached full size. paint shrinks it by one pixel each spinner
	 * frame; -1 means no square has reached full size yet.
	 */
	private int activeDot = -1;
	/**
	 * The square that is currently growing; it moves from 0 to 4 while spinnerForward is true,
	 * then back down.
	 */
	private int dotIndex = 0;
	private boolean spinnerForward = true;
	private boolean spinnerVisible = false;
	private int mode = 1;
	private String message = "";
	private Vector lines = new Vector();
	/**
	 * Set by setMessage so that paint rewraps the text, which needs the Graphics font.
	 */
	private boolean messageDirty = false;
	private int topLine = 4;
	private int titleSize = 4;
	private String title = "";
	private int titleHeight = 0;
	private int titleTextColor = CommonUtils.packRgb(255, 255, 255);
	private int titleBgColor = CommonUtils.packRgb(11, 54, 157);
	private int alertColor = CommonUtils.packRgb(255, 0, 0);
	private int bgColor = CommonUtils.packRgb(255, 255, 255);
	// dialogs
	public boolean hasOverlay = false;
	// painters
	private CanvasUtil painter;
	/**
	 * Index into lines of the first wrapped line handed to drawLines; the up and down keys move it
	 * and setMessage resets it.
	 */
	private int selectedIndex = 0;

	// callbacks
	public CallbackList frameWait = new CallbackList("FrameWait");
	// singleton
	public static WaitCanvas instance;
	
	public WaitCanvas() {
		setTitle("Nefanasa Yahoo");
		//
		menu = new CommandMenu();
		//
		painter = new CanvasUtil(null);
		resetSpinner();
	}

	/**
	 * Reruns setMode with the current mode; in mode 0 this also resets the spinner and restarts
	 * the timer.
	 */
	public final void reapplyCommands() {
		setMode(mode);
	}

	public synchronized final void setMessageAnchor(int n) {
		topLine = n;
	}

	public synchronized final void setMessage(String s) {
		message = s;
		messageDirty = true;
		selectedIndex = 0;
		repaint();
	}

	private synchronized void setSpinnerVisible(boolean v) {
		spinnerVisible = v;
	}

	/**
	 * Any value other than 0 to 6 attaches an empty menu and leaves the spinner and timer as they
	 * were, yet it is still stored in mode.
	 */
	public synchronized final void setMode(int n) {
		menu.removeCommands(this);
		switch (n) {
		case 0:
			menu.addCommand("Cancel");
			setSpinnerVisible(true);
			resetSpinner();
			startTimer();
			break;
		case 1:
			menu.addCommand("Close");
			setSpinnerVisible(false);
			stopTimer();
			break;
		case 2:
			menu.addCommand("Yes");
			menu.addCommand("No");
			setSpinnerVisible(false);
			stopTimer();
			break;
		case 3:
			menu.addCommand("Force Close");
			setSpinnerVisible(false);
			stopTimer();
			break;
		case 4:
			menu.addCommand("OK");
			setSpinnerVisible(false);
			stopTimer();
			break;
		case 5:
			menu.addCommand("Connect");
			menu.addCommand("Close");
			setSpinnerVisible(false);
			stopTimer();
			break;
		case 6:
			menu.addCommand("Reconnect");
			menu.addCommand("Close");
			setSpinnerVisible(false);
			stopTimer();
			break;
		}
		menu.attach(this, this);
		mode = n;
	}

	private synchronized void resetSpinner() {
		activeDot = -1;
		dotIndex = 0;
		spinnerForward = true;
		for (int i = 0; i <= 4; i++) {
			dotLevels[i] = 8;
		}
	}

	private synchronized void startTimer() {
		// stopTimer releases and nulls any running timer first, so each start builds a fresh
		// TickTimer and registers this canvas as its client.
		stopTimer();
		if (timer == null) {
			timer = new TickTimer();
			timer.timerClient.addIfAbsent(this);
		}
		timer.start();
	}

	private synchronized void stopTimer() {
		if (timer != null) {
			timer.release();
			timer = null;
		}
	}

	/**
	 * Draws a square of the given size centred on (ox, oy): an outline, then a fill inset by 2
	 * pixels. Size 8 at (100, 50) is outlined from (96, 46) and filled 5 by 5 from (98, 48).
	 */
	private void drawBox(Graphics g, int ox, int oy, int size) {
		int x = ox - size / 2;
		int y = oy - size / 2;
		int width = size;
		int height = size;
		painter.setColor(85, 163, 255);
		g.drawRect(x, y, width, height);
		painter.setColor(0, 88, 238);
		g.fillRect(x + 2, y + 2, width - 3, height - 3);
	}

	/**
	 * Scales by the shorter of the width and the height below the title. On a 240 by 320 canvas
	 * with a 20 pixel title, len is 240, so 40 percent is 96.
	 */
	private int percentOfView(int percent) {
		int len = getHeight() - titleHeight;
		if (getWidth() < len) {
			len = getWidth();
		}
		return percent * len / 100;
	}
	
	public final void paint(Graphics g) {
		try {
			CanvasUtil p = painter;
			// draw the background color
			p.fillArea(g, 0, 0, getWidth(), getHeight());
			p.setBold(true);
			int x = 0, y = 0, width = getWidth(), height = getHeight();
			final int fontOffset = 1;
			// compute the title height
			titleHeight = fontOffset + g.getFont().getHeight() + 2;
			// fill the header and footer
			p.setColor(titleBgColor);
			g.fillRect(0, 0, getWidth(), titleHeight);
			p.setBold(true);
			p.setColor(titleTextColor);
			CanvasUtil.drawLines(g, title, 2, fontOffset, getWidth() - 2,
					titleHeight, 0, titleSize, 2, 0);
			// fill background color
			p.setColor(bgColor);
			g.fillRect(0, titleHeight, getWidth(), getHeight() - titleHeight);
			// marks
			p.setColor(36, 93, 219);
			g.fillRect(percentOfView(0), height - percentOfView(40),
					percentOfView(40), percentOfView(40));
			p.setColor(65, 138, 229);
			g.fillRect(percentOfView(25), height - percentOfView(50),
					percentOfView(30), percentOfView(30));
			p.setColor(134, 191, 248);
			g.fillRect(percentOfView(45), height - percentOfView(30),
					percentOfView(20), percentOfView(20));
			// draw the state
			p.setBold(false);
			// reset string information
			while (messageDirty) {
				messageDirty = false;
				int w = width - 4;
				CanvasUtil.wrapText(g, message, lines, w);
			}
			p.setColor(alertColor);
			CanvasUtil.drawLines(g, lines, 2, titleHeight + 2, width - 2,
					height, 1, topLine, 2, selectedIndex);
			// draw the animated spinner
			if (spinnerVisible) {
				// draw a funky throbber
				x = getWidth() - 48;
				y = getHeight() - 15;
				int max = 15;
				p.setColor(156, 156, 156);
				g.fillRect(x - 44, y - max / 2 - 3, 30 * 3, max + 6);
				p.setColor(255, 255, 255);
				g.fillRect(x - 44 + 2, y - max / 2 - 1, 30 * 3 - 4, max + 2);
				drawBox(g, x - 30, y, dotLevels[0]);
				drawBox(g, x - 15, y, dotLevels[1]);
				drawBox(g, x, y, dotLevels[2]);
				drawBox(g, x + 15, y, dotLevels[3]);
				drawBox(g, x + 30, y, dotLevels[4]);
				// move to the next little dot
				if (spinnerForward) {
					dotLevels[dotIndex]++;
					if (dotLevels[dotIndex] == max) {
						activeDot = dotIndex;
						dotIndex++;
						if (dotIndex == 5) {
							dotIndex = 4;
							spinnerForward = false;
						}
					}
				} else {
					dotLevels[dotIndex]++;
					if (dotLevels[dotIndex] == max) {
						activeDot = dotIndex;
						dotIndex--;
						if (dotIndex == -1) {
							dotIndex = 1;
							spinnerForward = true;
						}
					}
				}
				// fade the last active dot
				if (activeDot >= 0 && activeDot <= 4) {
					dotLevels[activeDot]--;
				}
			}
			// dialog slide out has a lower priority
			if (hasOverlay) {
				Main.windowStack.paint(this, g);
			}
		} catch (Exception ex) {
			// ignore exceptions
		}
	}

	public final void commandAction(Command command, Displayable disp) {
		String label = command.getLabel();
		if (label.equals("Close")) {
			frameWait.invokeStringCallbacks("Exit", "After Close");
		} else if (label.equals("Cancel")) {
			frameWait.invokeStringCallbacks("Exit", "After Cancel");
		} else if (label.equals("Yes")) {
			frameWait.invokeStringCallbacks("Exit", "After Yes");
		} else if (label.equals("No")) {
			frameWait.invokeStringCallbacks("Exit", "After No");
		} else if (label.equals("OK")) {
			frameWait.invokeStringCallbacks("Exit", "After OK");
		} else if (label.equals("Force Close")) {
			frameWait.invokeStringCallbacks("Exit", "After Force Close");
		} else if (label.equals("Connect")) {
			frameWait.invokeStringCallbacks("Exit", "After Connect");
		} else if (label.equals("Reconnect")) {
			frameWait.invokeStringCallbacks("Exit", "After Reconnect");
		}
	}

	/**
	 * Ignores id and defaultValue and always returns 0; its only effect is the repaint request.
	 */
	public final int lookup(String id, int defaultValue) {
		synchronized (this) {
			// the timer has fired, so repaint to advance the spinner
			repaint();
		}
		return 0;
	}

	protected final void keyPressed(int keyCode) {
		Main.briefBacklightFlash();
		// see if the window is open
		if (hasOverlay) {
			// Keys still scroll the message below after the overlay has handled them.
			Main.windowStack.handleKey(keyCode);
		}
		boolean isDirty = false;
		int action = getGameAction(keyCode);
		if (action == Canvas.DOWN) {
			selectedIndex++;
			isDirty = true;
		} else if (action == Canvas.UP) {
			selectedIndex--;
			isDirty = true;
		}
		// The first shown line is clamped to the wrapped lines; with no lines it ends at -1.
		if (selectedIndex < 0) {
			selectedIndex = 0;
		} else if (selectedIndex >= lines.size()) {
			selectedIndex = lines.size() - 1;
		}
		// Clamping runs for every key, but a repaint is requested only for up and down.
		if (isDirty) {
			repaint();
		}
	}

	protected final void keyReleased(int keyCode) {
		Main.briefBacklightFlash();
	}

	protected final void pointerPressed(int x, int y) {
		Main.briefBacklightFlash();
		//
		if (hasOverlay) {
			Main.windowStack.handlePointer(x, y);
		}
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
	
	public static void show(Object accessor, int type, String title, String info) {
		if (WaitCanvas.instance == null) {
			WaitCanvas.instance = new WaitCanvas();
		}
		WaitCanvas.instance.frameWait.clearEntries();
		WaitCanvas.instance.frameWait.addIfAbsent(accessor);
		// do any last minute setup
		WaitCanvas.instance.setMode(type);
		WaitCanvas.instance.title = title;
		WaitCanvas.instance.setMessage(info);
		// show the screen
		Main.showCanvas(WaitCanvas.instance);
	}
	
	/**
	 * Easy cleanup.
	 */
	public static void dispose() {
		if (WaitCanvas.instance != null) {
			// The timer is released first, so no tick asks for a repaint while the fields are
			// being cleared.
			if (WaitCanvas.instance.timer != null) {
				WaitCanvas.instance.timer.release();
				WaitCanvas.instance.timer = null;
			}
			if (WaitCanvas.instance.frameWait != null) {
				WaitCanvas.instance.frameWait.clear();
				WaitCanvas.instance.frameWait = null;
			}
			if (WaitCanvas.instance.menu != null) {
				WaitCanvas.instance.menu.release();
				WaitCanvas.instance.menu = null;
			}
			if (WaitCanvas.instance.painter != null) {
				WaitCanvas.instance.painter.release();
				WaitCanvas.instance.painter = null;
			}
			WaitCanvas.instance.lines.removeAllElements();
			WaitCanvas.instance.lines = null;
			WaitCanvas.instance.message = null;
			WaitCanvas.instance = null;
		}
	}
}
