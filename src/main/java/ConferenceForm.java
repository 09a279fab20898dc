import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A form for starting a conference or inviting more people into one: the room id, the invitees
 * (online friends ticked in a list, or ids typed and separated by commas) and the invitation
 * text. It is a single shared instance, created on first show and dropped by dispose().
 */
public final class ConferenceForm extends Form implements CommandListener {

    private CommandMenu menu;

    private TextField roomField;

    private ChoiceGroup friendChoice;

    private TextField otherField;

    private TextField messageField;

    private CallbackList inviteFrame = new CallbackList("FrameConferenceInvite");

    public String roomName = "";

    public Vector invitees = new Vector();

    public String message = "";

    public static ConferenceForm instance;

    public ConferenceForm() {
        super("Conference Invite");
        this.menu = new CommandMenu();
    }

    public final void commandAction(Command command, Displayable displayable) {
        String selected = command.getLabel();
        if (selected.equals("Close")) {
            inviteFrame.invokeStringCallbacks("Exit", "After Close");
        } else if (selected.equals("OK")) {
            this.roomName = roomField.getString();
            this.message = messageField.getString();
            this.invitees.removeAllElements();
            for (int i = 0; i < friendChoice.size(); i++) {
                if (friendChoice.isSelected(i)) {
                    invitees.addElement(friendChoice.getString(i));
                }
            }
            String[] typed = CommonUtils.split(otherField.getString(), ",");
            for (int i = 0; i < typed.length; i++) {
                String id = typed[i].trim().toLowerCase();
                if (id.length() > 0 && !invitees.contains(id)) {
                    invitees.addElement(id);
                }
            }
            inviteFrame.invokeStringCallbacks("Exit", "After OK");
        }
    }

    /**
     * With a room the form invites more people into it (its id cannot be edited, and its members
     * are not offered); with null it starts a new room under a generated id.
     */
    public static void show(Object listener, ChatRoom room) {
        if (instance == null) {
            instance = new ConferenceForm();
        }
        ConferenceForm f = instance;
        f.inviteFrame.clearEntries();
        f.inviteFrame.addIfAbsent(listener);
        f.deleteAll();
        String user = Main.session.encoder.username;
        f.roomField = room != null ? new TextField("Room", room.name, 255, TextField.UNEDITABLE)
                : new TextField("Room", user + "-" + (System.currentTimeMillis() % 1000000), 255, TextField.ANY);
        f.append(f.roomField);
        // online friends, each listed once
        BuddyStore store = Main.session.store;
        Vector ids = new Vector();
        for (int i = 0; i < store.groups.size(); i++) {
            SortedEntryList group = store.getGroup(i);
            for (int j = 0; group != null && j < group.entries.size(); j++) {
                Buddy buddy = group.get(j);
                if (buddy != null && buddy.isOnline() && !ids.contains(buddy.friendId)
                        && (room == null || room.indexOfMember(buddy.friendId) < 0)) {
                    ids.addElement(buddy.friendId);
                }
            }
        }
        f.friendChoice = new ChoiceGroup("Online Friend", Choice.MULTIPLE, CommonUtils.toStringArray(ids), null);
        f.append(f.friendChoice);
        f.otherField = new TextField("Other ID (a,b)", "", 255, TextField.ANY);
        f.append(f.otherField);
        f.messageField = new TextField("Message", "Join my conference", 255, TextField.ANY);
        f.append(f.messageField);
        f.menu.removeCommands(f);
        f.menu.addCommand("OK");
        f.menu.addCommand("Close");
        f.menu.attach(f, f);
        Main.showForm(f);
    }

    /**
     * The next show() builds a fresh form, since instance is nulled here.
     */
    public static void dispose() {
        if (instance != null) {
            if (instance.inviteFrame != null) {
                instance.inviteFrame.clear();
                instance.inviteFrame = null;
            }
            if (instance.menu != null) {
                instance.menu.release();
                instance.menu = null;
            }
            instance = null;
        }
    }
}
