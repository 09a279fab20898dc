/*
 * Collects text for another screen, using either the platform TextBox or a MultiTapTextCanvas
 * chosen once from Main.genericKeyboard. show reuses one shared instance, sets the caller's frame
 * name, title and starting text, and displays the chosen editor. OK and Cancel report back through
 * the callback list with action "Exit" and context "After OK" or "After Cancel", and the caller
 * can then read getInput. Reset puts back the starting text without notifying anyone.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextInputScreen implements CommandListener {
    private CommandMenu menu;
    /**
     * Commands for the custom editor, while menu holds those for the TextBox; the constructor
     * attaches only one of the two.
     */
    private CommandMenu listMenu;
    /**
     * Text given to the latest show; Reset restores it and getInitialText returns it unchanged by
     * editing.
     */
    private String text = "";
    private CallbackList frame = new CallbackList("FrameTyping");
    private TextBox textBox;
    private MultiTapTextCanvas customEditor;
    private boolean useCustomEditor = false;
    public static TextInputScreen instance;

    public TextInputScreen() {
        this.menu = new CommandMenu();
        this.listMenu = new CommandMenu();
        // The editor choice is made once, when the instance is built. A later change to
        // Main.genericKeyboard takes effect only after release.
        this.useCustomEditor = Main.genericKeyboard;
        if (!this.useCustomEditor) {
            if (this.customEditor != null) {
                this.listMenu.removeCommands(this.customEditor);
                if (this.customEditor != null) {
                    this.customEditor.stop();
                    this.customEditor = null;
                }
            }
            if (this.textBox == null) {
                // Holds up to 1024 characters; constraint 0 is TextField.ANY, so any text is
                // accepted.
                this.textBox = new TextBox("", "", 1024, 0);
            }
            this.menu.removeCommands(this.textBox);
            this.menu.addCommand("OK");
            this.menu.addCommand("Reset");
            this.menu.addCommand("Cancel");
            this.menu.attach(this.textBox, this);
        } else {
            if (this.textBox != null) {
                this.menu.removeCommands(this.textBox);
                this.textBox = null;
            }
            if (this.customEditor == null) {
                // Same 1024-character limit as the TextBox path.
                this.customEditor = new MultiTapTextCanvas(1024);
            }
            this.listMenu.removeCommands(this.customEditor);
            this.listMenu.addCommand("OK");
            this.listMenu.addCommand("Reset");
            this.listMenu.addCommand("Cancel");
            this.listMenu.attach(this.customEditor, this);
            // The custom editor is started here and stopped only by release.
            this.customEditor.resume();
        }
    }

    public final String getInitialText() {
        return this.text;
    }

    /**
     * Reads the text as edited from whichever editor the constructor picked, unlike
     * getInitialText.
     */
    public final String getInput() {
        if (!this.useCustomEditor) {
            return this.textBox.getString();
        }
        return this.customEditor.getText();
    }

    public final void commandAction(Command cmd, Displayable screen) {
        String cmd2 = cmd.getLabel();
        if (cmd2.equals("Cancel")) {
            // Cancel and OK share the action "Exit"; only the context string tells listeners which
            // one was chosen.
            this.frame.invokeStringCallbacks("Exit", "After Cancel");
        } else if (cmd2.equals("Reset")) {
            // Reset only restores the starting text and fires no callback.
            if (this.useCustomEditor) {
                this.customEditor.setText(this.text);
            } else {
                this.textBox.setString(this.text);
            }
        } else if (cmd2.equals("OK")) {
            this.frame.invokeStringCallbacks("Exit", "After OK");
        }
    }

    public static void show(Object callback, String frameName, String title, String text) {
        if (instance == null) instance = new TextInputScreen();
        // The previous caller's callback is dropped and the frame name replaced, so the one
        // instance reports under whatever name each caller passes.
        instance.frame.clearEntries();
        instance.frame.name = frameName;
        instance.frame.addIfAbsent(callback);
        if (!instance.useCustomEditor) {
            instance.textBox.setTitle(title);
        } else {
            instance.customEditor.setTitle(title);
        }
        instance.text = text;
        if (!instance.useCustomEditor) {
            instance.textBox.setString(text);
        } else {
            instance.customEditor.setText(text);
        }
        if (!instance.useCustomEditor) {
            Main.showTextBox(instance.textBox);
        } else {
            Main.showCanvas(instance.customEditor);
        }
    }

    /**
     * The TextBox is simply dropped while the custom editor is stopped first; the next show builds
     * a new instance, which reads Main.genericKeyboard again.
     */
    public static void release() {
        if (instance != null) {
            instance.textBox = null;
            if (instance.customEditor != null) {
                instance.customEditor.stop();
                instance.customEditor = null;
            }
            if (instance.frame != null) {
                instance.frame.clear();
                instance.frame = null;
            }
            if (instance.menu != null) {
                instance.menu.release();
                instance.menu = null;
            }
            if (instance.listMenu != null) {
                instance.listMenu.release();
                instance.listMenu = null;
            }
            instance = null;
        }
    }
}
