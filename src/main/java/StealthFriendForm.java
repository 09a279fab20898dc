/*
 * Edits one friend's stealth setting through a text field for the friend ID and an exclusive
 * choice between Online and Permanently Offline. show() copies its arguments into the public
 * friendId and offline fields and into the controls, and makes the accessor the only callback
 * target. OK reads the controls back into those fields before sending the Exit callback. Close
 * sends the callback with the fields left as show() set them.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A simple form for setting a friend's stealth status.
 */
public final class StealthFriendForm extends Form implements CommandListener {
	// controls
	private CommandMenu menu;
	private TextField friendIdField;
	private ChoiceGroup statusChoice;
	// callbacks
	private CallbackList frames = new CallbackList("FrameFriendStealth");
	// data
	public String friendId = "";
	/**
	 * True when choice index 1, Permanently Offline, was selected at the last OK or was passed to
	 * show().
	 */
	public boolean offline = false;
	// singleton
	public static StealthFriendForm instance;
	
	/**
	 * Default constructor.
	 */
	public StealthFriendForm() {
		super("Stealth Friend");
		// create controls
		menu = new CommandMenu();
		// The field holds up to 255 characters. 131072 is TextField.NON_PREDICTIVE, so input is
		// typed without word prediction.
		friendIdField = new TextField("Friend ID", "", 255, 131072);
		this.append(friendIdField);
		//
		String[] items = { "Online", "Permanently Offline" };
		statusChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, items, null);
		this.append(statusChoice);
		// now that everything is in place, add commands and install
		menu.addCommand("OK");
		menu.addCommand("Close");
		menu.attach(this, this);
	}

	public final void commandAction(Command c, Displayable d) {
		String label = c.getLabel();
		if (label.equals("Close")) {
			frames.invokeStringCallbacks("Exit", "After Close");
		} else if (label.equals("OK")) {
			friendId = friendIdField.getString();
			offline = (statusChoice.getSelectedIndex() == 1);
			frames.invokeStringCallbacks("Exit", "After OK");
		}
	}
	
	public static void show(Object accessor, String friendId, boolean offline) {
		if (StealthFriendForm.instance == null) {
			StealthFriendForm.instance = new StealthFriendForm();
		}
		// set the accessor
		StealthFriendForm.instance.frames.clearEntries();
		StealthFriendForm.instance.frames.addIfAbsent(accessor);
		// save the data
		StealthFriendForm.instance.friendId = friendId;
		StealthFriendForm.instance.offline = offline;
		StealthFriendForm.instance.friendIdField.setString(StealthFriendForm.instance.friendId);
		// Index 0 is Online and index 1 is Permanently Offline, matching how OK decodes the
		// choice.
		if (!StealthFriendForm.instance.offline) {
			StealthFriendForm.instance.statusChoice.setSelectedIndex(0, true);
		} else {
			StealthFriendForm.instance.statusChoice.setSelectedIndex(1, true);
		}
		// now start the screen
		Main.showForm(StealthFriendForm.instance);
	}

	public static void dispose() {
		if (StealthFriendForm.instance != null) {
			if (StealthFriendForm.instance.frames != null) {
				StealthFriendForm.instance.frames.clear();
				StealthFriendForm.instance.frames = null;
			}
			if (StealthFriendForm.instance.menu != null) {
				StealthFriendForm.instance.menu.release();
				StealthFriendForm.instance.menu = null;
			}
			// The controls are only dropped here, because the next show() builds a new form once
			// instance is null.
			StealthFriendForm.instance.friendIdField = null;
			StealthFriendForm.instance.statusChoice = null;
			StealthFriendForm.instance = null;
		}
	}
}
