import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The settings help: a form showing AppInfo.getHelpText(). A single shared instance, created on
 * first show and dropped by dispose(); Close reports "Exit"/"After Close" to the listener of show.
 */
public final class HelpScreen extends Form implements CommandListener {

    private CommandMenu menu;

    private CallbackList frame;

    private static HelpScreen instance;

    public HelpScreen() {
        super("Help");
        this.frame = new CallbackList("FrameHelp");
        this.menu = new CommandMenu();
        this.append(new StringItem(null, AppInfo.getHelpText()));
        this.menu.addCommand("Close");
        this.menu.attach(this, this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals("Close")) {
            frame.invokeStringCallbacks("Exit", "After Close");
        }
    }

    /**
     * Only the latest listener receives the exit.
     */
    public static void show(Object listener) {
        if (instance == null) {
            instance = new HelpScreen();
        }
        instance.frame.clearEntries();
        instance.frame.addIfAbsent(listener);
        Main.showForm(instance);
    }

    public static void dispose() {
        if (instance != null) {
            instance.frame.clear();
            instance.frame = null;
            instance.menu.release();
            instance.menu = null;
            instance = null;
        }
    }
}
