/*
 * A single shared canvas shows either one wrapped preview text or a numbered list of recent
 * messages to pick from, then reports how it was closed to one registered callback. show creates
 * the instance on first use, rebuilds the list rows, the menu commands and the callback
 * registration each time, and puts the canvas on screen. OK, or the fire action in mode 1, copies
 * the chosen message into selected and dispatches an Exit event with After OK; Cancel dispatches
 * After Cancel. dispose frees everything and drops the instance, so the next show starts fresh.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class PreviewCanvas extends Canvas implements CommandListener {

	public static PreviewCanvas instance;

	private CommandMenu menu;
    private T9ListBox list;
    /**
     * Holds the last confirmed message; it keeps its old value when nothing is selected.
     */
    public String selected = "";
    private int previewMode = 0;
	/**
	 * Message texts in the same order as the list rows, so a row index is also an index here.
	 */
	private Vector items = new Vector();

	private CallbackList callbacks = new CallbackList("FramePreview");

    public PreviewCanvas() {
		setTitle("Preview");
		menu = new CommandMenu();
        list = new T9ListBox(this);
        list.imageStore = Main.imageStore;
    }

    // paint
    public final void paint(Graphics g) {
        int width = getWidth(), height = getHeight();
        list.paint(g,0,0,width,height);
    }

    // confirm
    private void confirmSelection() {
        // Reached only through OK or fire in mode 1, both set up only for non-zero types, so items
        // has a text for each list row. The callbacks run whether or not anything was selected.
        int index = list.getSelectedIndex();
        if ( index >= 0 && items != null ) {
            selected = (String)items.elementAt(index);
        }

		// broadcast
		callbacks.invokeStringCallbacks("Exit", "After OK");
    }

    public final void commandAction(Command command, Displayable d) {
        // Commands are matched by label; any other label does nothing.
        String label = command.getLabel();

        // check menu
        if (label.equals("Cancel")) {
			callbacks.invokeStringCallbacks("Exit", "After Cancel");
            return;
        }
        else if (label.equals("OK") ) {
            confirmSelection();
            return;
        }
    }

    // callbacks
    protected final void keyPressed(int keyCode) {
		Main.briefBacklightFlash();
    	// move cursor
        list.keyPressed(keyCode);
		// process action
		if (previewMode == 1) {
			// 53 is Canvas.KEY_NUM5, so on devices that map the 5 key to FIRE, pressing 5 moves in
			// the list without confirming.
			if ( keyCode != 53 && getGameAction(keyCode) == Canvas.FIRE ) {
				confirmSelection();
			}
		}
    }

    protected final void keyReleased(int keyCode) {
		Main.briefBacklightFlash();
    	list.keyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        Main.briefBacklightFlash();
        list.pointerPressed(x,y);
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

    public static void show(Object callback,String title,int type,Object data) {
        if ( instance == null ) instance = new PreviewCanvas();
		// The title becomes the name the callback receives as its first argument.
		instance.callbacks.name = title;

        PreviewCanvas canvas = instance;
        int i, count;
        String text;

        // prep
        canvas.menu.removeCommands(canvas);
        // With the old commands removed and the rows cleared, nothing from an earlier show carries
        // over or piles up.
        canvas.list.clear();

        if ( type == 0 ) {
            canvas.setTitle("Preview");
			// For type 0 data must be a String; for any other type it must be a Vector of Strings.
			text = (String)data;

			canvas.items.removeAllElements();

			canvas.list.addEntry(-1, "", BuddyStore.describe(2, text, null));
			canvas.list.wrapRows = true;
			canvas.list.accentColor = CommonUtils.packRgb(200, 224, 250);
			canvas.list.textEntryEnabled = false;
        }
        else {
			canvas.setTitle("Recent");
			Vector messages = (Vector)data;

			canvas.items.removeAllElements();

			// build history menu
			count = messages.size();
			// Walks from the last message to the first and numbers rows by items.size() after each
			// add, so [a, b, c] gives rows 1.c, 2.b, 3.a and items [c, b, a].
			for (i = count - 1; i >= 0; i--) {
				text = (String)messages.elementAt(i);
				// items line up one-to-one with the list rows, so a null message gets neither
				if ( text != null ) {
					canvas.items.addElement(text);
					canvas.list.addEntry(-1, "", Main.chatManager.formatMessage(new StringBuffer().append(canvas.items.size()).append(".").append(text).toString()));
				}
			}

			canvas.list.accentColor = CommonUtils.packRgb(36, 93, 219);
			canvas.list.wrapRows = false;
			canvas.list.textEntryEnabled = false;
			canvas.menu.addCommand("OK");
		}

        canvas.menu.addCommand("Cancel");
        canvas.previewMode = type;
        canvas.menu.attach(canvas, canvas);
		// Exactly one callback stays registered, the one passed to this call.
		instance.callbacks.clearEntries();
        instance.callbacks.addIfAbsent(callback);
        Main.showCanvas(instance);
    }

    public static void dispose() {
        if ( instance != null ) {
            PreviewCanvas canvas = instance;
            if ( canvas.callbacks != null ) {
				canvas.callbacks.clear();
				canvas.callbacks = null;
            }
            if ( canvas.menu != null ) {
                canvas.menu.release();
                canvas.menu = null;
            }

            if ( canvas.list != null ) {
                canvas.list.dispose();
                canvas.list = null;
            }

            canvas.selected = null;
            canvas.items = null;

            // Dropping instance makes the next show build a new canvas, since this one's
            // callbacks, menu and list are now null.
            instance = null;
        }
    }

 }
