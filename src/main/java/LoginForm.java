/*
 * Builds a login screen with a drawn banner, an ID field, a password field and six menu commands.
 * Each command first copies changed credentials into Main, then reports the outcome to the tracer
 * as an "Exit" event whose text names the command, such as "After Connect". The form is kept as
 * one shared instance: show creates it on first use, registers the given listener and reloads the
 * fields from Main, and release drops it so the next show builds a new one.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements CommandListener {

    private TextField passwordField;
    private TextField idField;
    private CommandMenu commandMenu;
    private CallbackList tracer;
    private Alert alert;
    private Image banner;
    private static LoginForm instance;

    public LoginForm() {
        super("Nefanasa Yahoo");
        tracer = new CallbackList("FrameLogin");
        commandMenu = new CommandMenu();
        // The banner is a 28-pixel-high image as wide as the form; the two black 2-pixel bars at
        // rows 0 and 26 frame it top and bottom.
        banner = Image.createImage(getWidth(), 28);
        final Graphics g = banner.getGraphics();
        g.setColor(128, 128, 128);
        g.drawString("Nefanasa Yahoo", 125, 0, 0);
        g.setColor(0, 240, 0);
        g.drawString("Nefanasa Yahoo", 60, -5, 0);
        g.setColor(245, 241, 73);
        g.drawString("Nefanasa Yahoo", 40, 15, 0);
        g.setColor(105, 96, 230);
        g.drawString("Nefanasa Yahoo", 110, 10, 0);
        g.setColor(255, 0, 0);
        g.drawString("Nefanasa Yahoo", 26, 5, 0);
        g.drawImage(ResourceLoader.loadImage("/icon.png"), 0, 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), 2);
        g.fillRect(0, 26, getWidth(), 2);
        deleteAll();
        // When Main.hideImageLogo is set, the drawn banner is still built but only plain title
        // text is shown.
        if (Main.hideImageLogo) {
            append("Nefanasa Yahoo\n\n");
        } else {
            append(banner);
        }
        idField = new TextField("Yahoo ID", "", 255, TextField.ANY);
        passwordField = new TextField("Yahoo Password", "", 255, TextField.PASSWORD);
        append(idField);
        append(passwordField);
        commandMenu.removeCommands(this);
        commandMenu.addCommand("Connect");
        commandMenu.addCommand("Close");
        commandMenu.addCommand("Status");
        // The donation text is a form item, not a command, so it sits below the two fields.
        this.append(AppInfo.getDonationText());
        commandMenu.addCommand("Setting");
        commandMenu.addCommand("System Info");
        commandMenu.addCommand("About");
        // attach is called only after all six labels have been added.
        commandMenu.attach(this, this);
        this.loadCredentials();
    }

    private void loadCredentials() {
        idField.setString(Main.loginName);
        passwordField.setString(Main.loginPassword);
    }

    @Override
    public final void commandAction(final Command cmd, final Displayable d) {
        // The ID is stripped of the Yahoo domain before it is compared and stored, so the stored
        // name never carries that suffix.
        final String id = CommonUtils.stripYahooDomain(idField.getString());
        final String pw = passwordField.getString();

        // Remember changed credentials
        if (!id.equals(Main.loginName) || !pw.equals(Main.loginPassword)) {
            Main.pendingSave = true;
            Main.loginName = id;
            Main.loginPassword = pw;
        }

        final String label = cmd.getLabel();
        // Close empties the form and its commands and shows "Please Wait" before notifying, then
        // returns so no other branch runs.
        if (label.equals("Close")) {
            this.deleteAll();
            commandMenu.removeCommands(this);
            this.append("Please Wait");
            this.tracer.invokeStringCallbacks("Exit", "After Close");
            return;
        }

        if (label.equals("Connect")) {
            // These checks read Main, which already holds the values just taken from the fields.
            if (Main.loginName.length() == 0
                    || Main.loginPassword.length() == 0) {
                alert = new Alert("Connect");
                // The alert stays until the user dismisses it.
                alert.setTimeout(Alert.FOREVER);
                alert.setString("Please enter Yahoo ID and Password!");
                Main.showAlert(alert);
            } else {
                // Credentials are persisted only on a successful Connect request; other commands
                // leave pendingSave set.
                Main.saveIfDirty();
                this.tracer.invokeStringCallbacks("Exit", "After Connect");
            }
        } else if (label.equals("Setting")) {
            this.tracer.invokeStringCallbacks("Exit", "After Setting");
        } else if (label.equals("Status")) {
            this.tracer.invokeStringCallbacks("Exit", "After Status");
        } else if (label.equals("System Info")) {
            this.tracer.invokeStringCallbacks("Exit", "After System Info");
        } else if (label.equals("About")) {
            this.tracer.invokeStringCallbacks("Exit", "After About");
        }
    }

    /**
     * Each call clears the tracer's entries before adding the listener, and reloads both fields
     * from Main so they show the latest stored credentials.
     */
    public static void show(final Object listener) {
        if (instance == null) {
            instance = new LoginForm();
        }
        instance.tracer.clearEntries();
        instance.tracer.addIfAbsent(listener);

        final LoginForm form = instance;
        form.loadCredentials();

        Main.showForm(form);
    }

    /**
     * Releases all resources owned by the login form and drops the shared
     * instance.
     */
    public static void release() {
        if (instance != null) {
            LoginForm form = instance;
            if (form.tracer != null) {
                form.tracer.clear();
                form.tracer = null;
            }
            if (form.commandMenu != null) {
                form.commandMenu.release();
                form.commandMenu = null;
            }
            form.idField = null;
            form.passwordField = null;
            form.alert = null;
            instance = null;
        }
    }
}
