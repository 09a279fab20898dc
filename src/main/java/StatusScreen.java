/*
 * Lets the user choose the default status, a custom message and the busy flag, and writes them to
 * Main.defaultStatus, Main.defaultStatusText and Main.defaultBusy. show turns the stored status
 * code into a list position, and OK turns the position back into a code. It also sets
 * Main.pendingSave and reports "After OK"; Cancel reports "After Cancel" and changes nothing. One
 * shared instance is reused until dispose.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Form for the default status, its custom message and the "Busy" checkbox, which is stored in
 * Main.defaultBusy.
 */
public final class StatusScreen
    extends Form
    implements CommandListener
{
    private CommandMenu commands;
    private ChoiceGroup statusChoice;
    private TextField customMessageField = new TextField("Custom Message", "", 255, 0);
    private ChoiceGroup busyChoice;
    private CallbackList frame = new CallbackList("FrameStatus");
    private static StatusScreen instance;

    public StatusScreen()
    {
        super("Set Status");
        commands = new CommandMenu();
        // Four icons are taken from Main.contactStore by index and shared among the twelve
        // statuses.
        Image online = Main.contactStore.getImage(88);
        Image invisible = Main.contactStore.getImage(90);
        Image away = Main.contactStore.getImage(91);
        Image busy = Main.contactStore.getImage(92);
        // The list order defines the status codes used by commandAction and show. Inserting or
        // moving an entry changes which code gets stored.
        String[] statusLabels = new String[] {
            "Custom Message",
            "Available",
            "Invisible",
            "Be Right Back",
            "Busy",
            "Not At Home",
            "Not At My Desk",
            "Not In The Office",
            "On The Phone",
            "On Vacation",
            "Out To Lunch",
            "Stepped Out"
        };
        Image[] statusImages = new Image[] {
            online,
            online,
            invisible,
            away,
            busy,
            busy,
            busy,
            busy,
            busy,
            busy,
            busy,
            busy
        };
        String[] busyLabels = new String[] {
            "Busy"
        };
        statusChoice = new ChoiceGroup(null, Choice.EXCLUSIVE,
            statusLabels, statusImages);
        busyChoice = new ChoiceGroup(null, Choice.MULTIPLE,
            busyLabels, null);
        // Items appear in this order: message field, then busy checkbox, then status list.
        append(customMessageField);
        append(busyChoice);
        append(statusChoice);
        commands.addCommand("OK");
        commands.addCommand("Cancel");
        commands.attach(this, this);
    }

    public final void commandAction(Command command, Displayable disp)
    {
        int code;
        String label = command.getLabel();

        if(label.equals("Cancel"))
        {
            frame.invokeStringCallbacks("Exit", "After Cancel");
            return;
        }
        if(label.equals("OK"))
        {
            // list position to status code: custom message is 99, invisible is 12
            code = statusChoice.getSelectedIndex();
            if(code == 0)
            {
                code = 99;
            }
            else if(code == 1)
            {
                code = 0;
            }
            else if(code == 2)
            {
                code = 12;
            }
            else if(code >= 3 && code <= 11)
            {
                code -= 2;
            }
            else
            {
                code = 0;
            }
            // Flags that the changed defaults still need saving.
            Main.pendingSave = true;
            Main.defaultStatus = code;
            Main.defaultStatusText = customMessageField.getString();
            Main.defaultBusy = busyChoice.isSelected(0);
            frame.invokeStringCallbacks("Exit", "After OK");
        }
    }

    public static void show(Object next)
    {
        if(instance == null)
        {
            instance = new StatusScreen();
        }
        // The callbacks are reset so that next is the only listener.
        instance.frame.clearEntries();
        instance.frame.addIfAbsent(next);
        StatusScreen instance = StatusScreen.instance;
        int dfStatus = Main.defaultStatus;

        // status code back to list position
        if(dfStatus == 99)
        {
            dfStatus = 0;
        }
        else if(dfStatus == 0)
        {
            dfStatus = 1;
        }
        else if(dfStatus == 12)
        {
            dfStatus = 2;
        }
        else if(dfStatus > 0 && dfStatus <= 9)
        {
            dfStatus += 2;
        }
        else
        {
            dfStatus = 0;
        }
        instance.statusChoice.setSelectedIndex(dfStatus, true);
        instance.customMessageField.setString(Main.defaultStatusText);
        instance.busyChoice.setSelectedIndex(0, Main.defaultBusy);
        Main.showForm(instance);
    }

    /**
     * Releases the commands and callbacks and drops the items, so the next show builds a new form.
     */
    public static void dispose()
    {
        if(instance != null)
        {
            StatusScreen instance = StatusScreen.instance;

            if(instance.frame != null)
            {
                instance.frame.clear();
                instance.frame = null;
            }
            if(instance.commands != null)
            {
                instance.commands.release();
                instance.commands = null;
            }
            instance.statusChoice = null;
            instance.customMessageField = null;
            instance.busyChoice = null;
            StatusScreen.instance = null;
        }
    }
}
