/*
 * Collects a remove-friend request on a form built once in the constructor, with two read-only
 * fields (131072 is TextField.UNEDITABLE) and Remove and Close commands. show refills the fields
 * and makes the caller the only listener. Remove copies the field text into friendId and group,
 * then sends Exit with After Remove; Close sends After Close.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class RemoveFriendForm extends Form implements CommandListener {

    private CommandMenu menu;

    private TextField friendIdField;

    private TextField groupField;

    private CallbackList frame;

    public String friendId;

    public String group;

    public static RemoveFriendForm instance;

    public RemoveFriendForm() {
        super("Remove Friend");

        this.friendIdField = new TextField("Friend ID", "", 255, 131072);
        this.groupField = new TextField("Group", "", 255, 131072);
        this.frame = new CallbackList("FrameFriendRemove");
        this.friendId = "";
        this.group = "";
        this.menu = new CommandMenu();
        this.friendIdField.setString(this.friendId);
        this.append(this.friendIdField);
        this.append(this.groupField);
        this.menu.addCommand("Remove");
        this.menu.addCommand("Close");
        this.menu.attach(this, this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String selected = command.getLabel();
        if (selected.equals("Close")) {
            frame.invokeStringCallbacks("Exit", "After Close");
            return;
        }
        if (selected.equals("Remove")) {
            // The values are read back from the fields before the event fires, so the listener
            // finds them in friendId and group.
            this.friendId = friendIdField.getString();
            this.group = groupField.getString();
            frame.invokeStringCallbacks("Exit", "After Remove");
        }
    }

    /**
     * Unlike MoveFriendForm, this form reuses its fields and commands, so show only replaces their
     * text.
     */
    public static void show(Object listener, String id, String group) {
        if (instance == null) {
            instance = new RemoveFriendForm();
        }
        instance.frame.clearEntries();
        instance.frame.addIfAbsent(listener);
        instance.friendId = id;
        instance.group = group;
        instance.friendIdField.setString(instance.friendId);
        instance.groupField.setString(instance.group);
        Main.showForm(instance);
    }

    /**
     * Drops the listener list, menu and fields, so a later show builds the form again through the
     * constructor.
     */
    public static void dispose() {
        if (instance != null) {
            RemoveFriendForm f = instance;
            if (f.frame != null) {
                f.frame.clear();
                f.frame = null;
            }
            if (f.menu != null) {
                f.menu.release();
                f.menu = null;
            }
            f.friendIdField = null;
            f.groupField = null;
            instance = null;
        }
    }

}
