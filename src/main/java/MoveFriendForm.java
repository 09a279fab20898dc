/*
 * Collects a move-friend request. show fills the form with the friend id and current group as
 * read-only fields, a single-choice list of groups, and a text field for a new group name. Move
 * copies the chosen values into the public fields friendId, oldGroup and newGroup, then sends Exit
 * with After Move to the one registered listener; Close sends After Close. The form is a static
 * singleton that dispose clears.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MoveFriendForm extends Form implements CommandListener {

    private CommandMenu menu;

    private TextField friendIdField;

    private TextField oldGroupField;

    private TextField newGroupField;

    private ChoiceGroup groupChoice;

    private CallbackList moveFrame;

    public String friendId;

    public String oldGroup;

    public String newGroup;

    private int groupCount;

    public static MoveFriendForm instance;

    public MoveFriendForm() {
        super("Move Friend");

        // 131072 is TextField.UNEDITABLE, so the user sees these values but cannot change them.
        // The constructor never appends these first fields, since show replaces them.
        this.friendIdField = new TextField("Friend ID", "", 255, 131072);
        this.oldGroupField = new TextField("Old Group", "", 255, 131072);
        this.newGroupField = new TextField("New Group", "", 50, 0);
        this.moveFrame = new CallbackList("FrameFriendMove");
        this.friendId = "";
        this.oldGroup = "";
        this.newGroup = "";
        this.groupCount = 0;
        this.menu = new CommandMenu();
    }

    public final void commandAction(Command command, Displayable displayable) {
        String selected = command.getLabel();
        if (selected.equals("Close")) {
            moveFrame.invokeStringCallbacks("Exit", "After Close");
            return;
        }
        if (selected.equals("Move")) {
            this.friendId = friendIdField.getString();
            this.oldGroup = oldGroupField.getString();
            // For example, if listGroups returns three labels, index 2 takes the typed text, index
            // 1 takes that label, and no selection (-1) falls back to the first label.
            int i = groupChoice.getSelectedIndex();
            // the last choice stands for a new group typed by the user
            if (i + 1 == groupCount) {
                this.newGroup = newGroupField.getString();
            } else if (i < 0) {
                this.newGroup = groupChoice.getString(0);
            } else {
                this.newGroup = groupChoice.getString(i);
            }
            moveFrame.invokeStringCallbacks("Exit", "After Move");
        }
    }

    public static void show(Object listener, String id, String group) {
        if (instance == null) {
            instance = new MoveFriendForm();
        }
        // clearEntries before addIfAbsent leaves the caller as the only listener, so an earlier
        // caller gets no more events.
        instance.moveFrame.clearEntries();
        instance.moveFrame.addIfAbsent(listener);
        instance.friendId = id;
        instance.oldGroup = group;
        // a form shown again gets new fields in place of the old ones
        instance.deleteAll();
        instance.friendIdField = new TextField("Friend ID", instance.friendId, 255, 131072);
        instance.append(instance.friendIdField);
        instance.oldGroupField = new TextField("Old Group", instance.oldGroup, 255, 131072);
        instance.append(instance.oldGroupField);
        // groupCount keeps the list length so commandAction can tell when the last choice was
        // picked; the first choice is preselected.
        String[] a = Main.session.store.listGroups("New Group", instance.oldGroup);
        instance.groupCount = a.length;
        instance.groupChoice = new ChoiceGroup("Available Group", 1, a, null);
        instance.groupChoice.setSelectedIndex(0, true);
        instance.append(instance.groupChoice);
        instance.newGroupField = new TextField("New Group", "", 50, 0);
        instance.append(instance.newGroupField);
        // Old commands are removed first, so showing the form again does not add Move and Close
        // twice.
        instance.menu.removeCommands(instance);
        instance.menu.addCommand("Move");
        instance.menu.addCommand("Close");
        instance.menu.attach(instance, instance);
        Main.showForm(instance);
    }

    /**
     * Clears the listener list and menu before dropping the instance, so the next show builds a
     * new form.
     */
    public static void dispose() {
        if (instance != null) {
            MoveFriendForm f = instance;
            if (f.moveFrame != null) {
                f.moveFrame.clear();
                f.moveFrame = null;
            }
            if (f.menu != null) {
                f.menu.release();
                f.menu = null;
            }
            f.friendIdField = null;
            f.oldGroupField = null;
            f.newGroupField = null;
            f.groupChoice = null;
            instance = null;
        }
    }
}
