import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A form for adding a friend: id, group (one of the friend groups or a new one typed by the user)
 * and the message sent with the request. It is a single shared instance, created on first show
 * and dropped by dispose().
 */
public final class AddFriendForm extends Form implements CommandListener {

    private CommandMenu menu;

    private TextField friendIdField;

    private TextField messageField;

    private TextField newGroupField;

    private ChoiceGroup groupChoice;

    private CallbackList addFrame = new CallbackList("FrameFriendAdd");

    public String friendId = "";

    public String group = "";

    public String message = "";

    public static AddFriendForm instance;

    public AddFriendForm() {
        super("Add Friend");
        this.menu = new CommandMenu();
    }

    public final void commandAction(Command command, Displayable displayable) {
        String selected = command.getLabel();
        if (selected.equals("Close")) {
            addFrame.invokeStringCallbacks("Exit", "After Close");
        } else if (selected.equals("Add")) {
            this.friendId = friendIdField.getString().trim().toLowerCase();
            this.message = messageField.getString();
            int i = groupChoice.getSelectedIndex();
            // the last choice stands for a new group typed by the user
            this.group = i + 1 == groupChoice.size() ? newGroupField.getString() : groupChoice.getString(i);
            addFrame.invokeStringCallbacks("Exit", "After Add");
        }
    }

    /**
     * The form is filled afresh on each call, with id as the friend id.
     */
    public static void show(Object listener, String id) {
        if (instance == null) {
            instance = new AddFriendForm();
        }
        AddFriendForm f = instance;
        f.addFrame.clearEntries();
        f.addFrame.addIfAbsent(listener);
        f.deleteAll();
        f.friendIdField = new TextField("Friend ID", id, 255, TextField.ANY);
        f.append(f.friendIdField);
        // The first group starts out selected.
        f.groupChoice = new ChoiceGroup("Group", Choice.EXCLUSIVE, Main.session.store.listGroups("New Group", null), null);
        f.groupChoice.setSelectedIndex(0, true);
        f.append(f.groupChoice);
        f.newGroupField = new TextField("New Group", "Friends", 50, TextField.ANY);
        f.append(f.newGroupField);
        f.messageField = new TextField("Message", "", 255, TextField.ANY);
        f.append(f.messageField);
        f.menu.removeCommands(f);
        f.menu.addCommand("Add");
        f.menu.addCommand("Close");
        f.menu.attach(f, f);
        Main.showForm(f);
    }

    /**
     * The next show() builds a fresh form, since instance is nulled here.
     */
    public static void dispose() {
        if (instance != null) {
            if (instance.addFrame != null) {
                instance.addFrame.clear();
                instance.addFrame = null;
            }
            if (instance.menu != null) {
                instance.menu.release();
                instance.menu = null;
            }
            instance = null;
        }
    }
}
