/*
 * Shows a titled, scrollable list of markup rows on one shared canvas whose commands depend on a
 * numeric screen mode. show() reuses or creates the instance, makes the given accessor the only
 * callback target, rebuilds the menu for the mode, loads the rows into the list (the first row
 * becomes the title) and keeps the optional items vector. Commands and the fire key answer through
 * the frames callback list as an "Exit" callback with a reason string. After "After Private
 * Message" the caller reads selection. dispose() releases the parts and clears instance, so the
 * next show() builds a new screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ChatScreen3 extends Canvas implements CommandListener {
	// controls
	private T9ListBox chatView;

	private CommandMenu menu;
	/**
	 * Drawn above the list by paint(). It is set only from a non-null first row, so a show() whose
	 * first row is null keeps the previous title.
	 */
	private String title;
	// screen
	private int screenMode;
	// data
	private Vector items;
	/**
	 * Null after each show(). It becomes a one-element vector holding the chosen item string when
	 * a private message is opened.
	 */
	public Vector selection;
	// callbacks
	private CallbackList frames = new CallbackList("FrameInfo");
	// singleton
	public static ChatScreen3 instance;
	
	public ChatScreen3() {
		setTitle("Nefanasa Yahoo");
		//
		menu = new CommandMenu();
		//
		title = "";
		// create controls
		chatView = new T9ListBox(this);
		chatView.imageStore = Main.imageStore;
		chatView.accentColor = CommonUtils.packRgb(200, 224, 250);
		chatView.wrapRows = true;
	}

	public final void paint(Graphics g) {
		// drawTitle returns the height the title took, and the list fills the rest of the canvas
		// below it.
		int shift = CanvasUtil.drawTitle(g, title, getWidth());
		// draw the message history
		chatView.paint(g, 0, shift, getWidth(), getHeight() - shift);
	}
	
	private void openPrivateMessage() {
		// The list index is used directly as an index into items, so items must line up one-to-one
		// with the list entries. No items, an out-of-range index or an empty string does nothing.
		int pos = chatView.getSelectedIndex();
		if (items != null && pos >= 0 && pos < items.size()) {
			String s = (String) items.elementAt(pos);
			if (s != null && s.length() > 0) {
				selection = new Vector();
				selection.addElement(s);
				//
				frames.invokeStringCallbacks("Exit", "After Private Message");
			}
		}
	}

	public final void commandAction(Command command, Displayable disp) {
		//
		String label = command.getLabel();
		if (label.equals("Close")) {
			// In mode 5, Close ends the application instead of returning to the caller.
			if (screenMode == 5) {
				Main.shutdown(false, false);
				return;
			}
			//
			frames.invokeStringCallbacks("Exit", "After Close");
		} else if (label.equals("Private Message")) {
			openPrivateMessage();
		} else if (label.equals("Run GC")) {// system check
			CommonUtils.collectGarbage();
			// Memory is shown in KB, for example 2,097,152 bytes shows as 2048 KB. List entries 6
			// and 8 are the Max and Free Memory rows of CallbackList.showSystemInfo.
			long fm = Runtime.getRuntime().freeMemory() / 1024;
			long tm = Runtime.getRuntime().totalMemory() / 1024;
			chatView.getEntry(6).layout = Main.chatManager.parseMarkup("<blue>Max Memory: <black>"
					+ tm + " KB");
			chatView.getEntry(8).layout = Main.chatManager.parseMarkup("<blue>Free Memory: <black>"
					+ fm + " KB");
			repaint();
		} else if (label.equals("Agreement")) {
			CallbackList.showAgreement(this, frames.getFirst(0));
		} else if (label.equals("Agree")) {// accept the agreement
			// The first acceptance saves settings and moves sessionStep from 1 to 2. At any other
			// step, a non-null first element of items is handed to showAbout; without one the
			// screen exits.
			if (Main.sessionStep == 1) {
				Main.saveSettings(true, false);
				Main.sessionStep = 2;
				frames.invokeStringCallbacks("Exit", "After Agree");
			} else {
				boolean found = false;
				if (items != null && items.size() > 0) {
					Object aboutCaller = items.elementAt(0);
					if (aboutCaller != null) {
						CallbackList.showAbout(aboutCaller);
						found = true;
					}
				}
				if (!found) {
					frames.invokeStringCallbacks("Exit", "After Agree");
				}
			}
		} else if (label.equals("Disagree")) {
			Main.shutdown(false, false);
		}
	}

	protected final void keyPressed(int keyCode) {
		Main.briefBacklightFlash();
		//
		if (keyCode != Canvas.KEY_NUM5
				&& getGameAction(keyCode) == Canvas.FIRE) {
			if (screenMode == 2) {
				openPrivateMessage();
			}
		} else {
			chatView.keyPressed(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		Main.briefBacklightFlash();
		//
		chatView.keyReleased(keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		Main.briefBacklightFlash();
		//
		chatView.pointerPressed(x, y);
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
	 * Shows the screen
	 * 
	 * @param accessor
	 */
	public static void show(Object accessor, int screenMode, Vector rows,
			Vector items // optional
	) {
		if (ChatScreen3.instance == null) {
			// create instance
			ChatScreen3.instance = new ChatScreen3();
		}
		// set the accessor
		ChatScreen3.instance.frames.clearEntries();
		// clearEntries before addIfAbsent leaves the new accessor as the only receiver of Exit
		// callbacks.
		ChatScreen3.instance.frames.addIfAbsent(accessor);
		// create the commands
		ChatScreen3.instance.menu.removeCommands(ChatScreen3.instance);
		// Modes without a case here, such as 1 or 3, get an empty menu.
		switch (screenMode) {
		case 0:
			ChatScreen3.instance.menu.addCommand("Close");
			break;
		case 2:
			ChatScreen3.instance.menu.addCommand("Close");
			ChatScreen3.instance.menu.addCommand("Private Message");
			break;
		case 4:
			ChatScreen3.instance.menu.addCommand("Agreement");
			ChatScreen3.instance.menu.addCommand("Close");
			break;
		case 5:
			ChatScreen3.instance.menu.addCommand("Close");
			break;
		case 6:
			ChatScreen3.instance.menu.addCommand("Close");
			ChatScreen3.instance.menu.addCommand("Run GC");
			break;
		case 7:
			ChatScreen3.instance.menu.addCommand("Agree");
			// Disagree is offered only during the first session step, where it shuts the
			// application down.
			if (Main.sessionStep == 1) {
				ChatScreen3.instance.menu.addCommand("Disagree");
			}
			break;
		}
		ChatScreen3.instance.menu.attach(ChatScreen3.instance,
				ChatScreen3.instance);

		// save the screen mode
		ChatScreen3.instance.screenMode = screenMode;
		// save the message in the message buffer
		ChatManager cm = Main.chatManager;
		// HTML parsing is off only while the mode 2 rows are parsed; it is switched back on after
		// the loop for every mode.
		if (ChatScreen3.instance.screenMode == 2) {
			cm.htmlEnabled = false;
		}
		//
		ChatScreen3.instance.chatView.clear();
		//
		if (rows != null) {
			int size = rows.size();
			for (int i = 0; i < size; i++) {
				String s = (String) rows.elementAt(i);
				if (s == null) {
					continue;
				}
				// Row 0 is the title and never becomes a list entry, so list index k shows row k+1
				// when no row is skipped. items must follow that order for openPrivateMessage.
				if (i == 0) {
					ChatScreen3.instance.title = s;
				} else {
					LayoutGroup layout = cm.parseMarkup(s);
					// Rows whose markup parses to null are dropped, which moves every later list
					// index down by one.
					if (layout != null) {
						ChatScreen3.instance.chatView.addEntry(-1, "", layout);
					}
				}
			}
		}
		cm.htmlEnabled = true;
		//
		ChatScreen3.instance.repaint();
		//
		ChatScreen3.instance.items = items;
		// Cleared so that a caller never reads a choice made on an earlier showing.
		ChatScreen3.instance.selection = null;
		// start the canvas
		Main.showCanvas(ChatScreen3.instance);
	}

	/**
	 * Disposes memory
	 */
	public static void dispose() {
		// Each part is released before its reference is dropped. A second call does nothing
		// because instance is then null.
		if (ChatScreen3.instance != null) {
			if (ChatScreen3.instance.frames != null) {
				ChatScreen3.instance.frames.clear();
				ChatScreen3.instance.frames = null;
			}
			if (ChatScreen3.instance.menu != null) {
				ChatScreen3.instance.menu.release();
				ChatScreen3.instance.menu = null;
			}
			if (ChatScreen3.instance.chatView != null) {
				ChatScreen3.instance.chatView.dispose();
				ChatScreen3.instance.chatView = null;
			}
			if (ChatScreen3.instance.items != null) {
				ChatScreen3.instance.items.removeAllElements();
				ChatScreen3.instance.items = null;
			}
			if (ChatScreen3.instance.selection != null) {
				ChatScreen3.instance.selection.removeAllElements();
				ChatScreen3.instance.selection = null;
			}
			ChatScreen3.instance = null;
		}
	}
}
