/*
 * One shared form edits seven numeric notification values, one per event, stored in a
 * ChatSettings. show builds the form on first use, makes the caller its only callback and displays
 * it. commandAction saves clamped field values on Save, reloads defaults on Default Setting, and
 * signals "Exit" to the callback after Save or Cancel. dispose releases the menus and clears the
 * instance so the next show builds a fresh form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SoundSettingsForm extends Form implements CommandListener {
    private CommandMenu menu;
    private TextField[] fields;
    private CommandMenu[] buttons;
    private ChatSettings settings;
    private CallbackList logger = new CallbackList("FrameSettingMultimedia");
    private static SoundSettingsForm instance;

    /**
     * Variant 0 fields take up to three digits and other variants up to eight; constraint 2 is
     * TextField.NUMERIC.
     */
    private SoundSettingsForm(ChatSettings settings) {
        super(settings.title);
        this.settings = settings;
        String[] labels = new String[] {
            "Friend Online", "Friend Offline", "Chat Buzz", "Chat Message",
            "Conference Message", "Notify Message", "Network Disconnect"
        };
        if (this.settings.variant == 0) {
            this.fields = new TextField[7];
            this.buttons = new CommandMenu[7];
            for (int i = 0; i < 7; i++) {
                this.fields[i] = new TextField(labels[i], (String) null, 3, 2);
                this.append(this.fields[i]);
            }
        } else {
            this.fields = new TextField[7];
            for (int i = 0; i < 7; i++) {
                this.fields[i] = new TextField(labels[i], (String) null, 8, 2);
                this.append(this.fields[i]);
            }
        }
        int[] values = ChatSettings.getLevels(this.settings);
        ChatSettings.getSounds(this.settings);
        this.fillFields(values);
        this.menu = new CommandMenu();
        this.menu.addCommand("Save");
        this.menu.addCommand("Default Setting");
        this.menu.addCommand("Cancel");
        this.menu.attach(this, this);
    }

    /**
     * Writes values[0..6] as decimal text, so values needs at least seven entries.
     */
    private void fillFields(int[] values) {
        if (settings.variant == 0) {
            for (int i = 0; i < 7; i++) {
                String value = String.valueOf(values[i]);
                this.fields[i].setString(value);
            }
        } else {
            for (int i = 0; i < 7; i++) {
                String value = String.valueOf(values[i]);
                this.fields[i].setString(value);
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        if (label.equals("Cancel")) {
            // Stored settings are left untouched; edited text stays in the shared form, since show
            // does not refill it.
            this.logger.invokeStringCallbacks("Exit", "After Cancel");
        } else if (label.equals("Save")) {
            int[] values = new int[7];
            if (this.settings.variant == 0) {
                int i;
                for (i = 0; i < 7; i++) {
                    // Empty or non-numeric fields become 0 before clamping.
                    values[i] = CommonUtils.parseIntOr(this.fields[i].getString(), 0);
                    // Variant 0 is held to 0–100, so an entry of 250 is saved as 100.
                    values[i] = CommonUtils.clamp(values[i], 0, 100);
                }
                ChatSettings.setLevels(this.settings, values);
            } else {
                for (int i = 0; i < 7; i++) {
                    values[i] = CommonUtils.parseIntOr(this.fields[i].getString(), 0);
                    // Other variants allow 0 to 3600000, so 5000000 is saved as 3600000.
                    values[i] = CommonUtils.clamp(values[i], 0, 3600000);
                }
                ChatSettings.setLevels(this.settings, values);
            }
            this.logger.invokeStringCallbacks("Exit", "After Save");
        } else if (label.equals("Default Setting")) {
            // Only refills the fields; nothing is stored until Save is chosen.
            int[] defaults = ChatSettings.defaultLevels(this.settings.variant);
            ChatSettings.defaultSounds(this.settings.variant);
            this.fillFields(defaults);
        }
    }

    /**
     * settings is used only when the form is first built; later calls keep the original settings.
     */
    public static void show(Object callback, ChatSettings settings) {
        if (instance == null) {
            instance = new SoundSettingsForm(settings);
        }
        // Clearing first makes the latest callback the only one notified.
        instance.logger.clearEntries();
        instance.logger.addIfAbsent(callback);
        Main.showForm(instance);
    }

    /**
     * Does nothing when no instance exists.
     */
    public static void dispose() {
        if (instance != null) {
            if (instance.logger != null) {
                instance.logger.clear();
                instance.logger = null;
            }
            if (instance.menu != null) {
                instance.menu.release();
                instance.menu = null;
            }
            if (instance.buttons != null) {
                int length = instance.buttons.length;
                for (int i = 0; i < length; i++) {
                    if (instance.buttons[i] != null) {
                        instance.buttons[i].release();
                        instance.buttons[i] = null;
                    }
                }
            }
            instance.fields = null;
            instance.buttons = null;
            instance = null;
        }
    }
}
