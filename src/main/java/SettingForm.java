/*
 * Edits application settings stored in static fields of Main, using one reusable Form. show copies
 * the current Main values into the widgets, and Save copies them back, sets settingsChanged and
 * starts a worker thread. That thread calls Main.saveSettings until no change is pending. Font,
 * sound, vibrate, light and help screens are opened from the menu and report back through
 * onFrameExit, which shows this form again, disposes them and may flag a save. The owner passed to
 * show learns the outcome through an Exit callback carrying 'After Save' or 'After Cancel'.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class SettingForm extends Form implements FrameListener, Runnable, CommandListener, ItemCommandListener {
    /**
     * Created by the first show and kept until dispose.
     */
    private static SettingForm instance = null;

    private CommandMenu mainMenu;
    private TextField   serverField;
    private TextField   portField;
    private TextField   timeFixedField;
    private TextField   gmtFixedField;
    private TextField   chatMaxField;
    private TextField   conferenceMaxField;
    private ChoiceGroup menuLayoutGroup;
    private ChoiceGroup genericKeyboardGroup;
    private ChoiceGroup systemGroup;

    private CallbackList frame;
    /**
     * Non-null while a save thread is running, so startWorker starts no second one.
     */
    private Thread       worker;
    /**
     * Set on the UI side and cleared by the worker before each save.
     */
    private boolean      settingsChanged;
    private CommandMenu  checkDateMenu;

    public SettingForm() {
        super("Setting");

        settingsChanged = false;
        frame           = new CallbackList("FrameSetting");

        serverField          = new TextField("Yahoo Server", "", 255, TextField.ANY);
        portField            = new TextField("Yahoo Port", "", 5, TextField.NUMERIC);
        timeFixedField       = new TextField("Time Fixed", "", 3, TextField.NUMERIC);
        gmtFixedField        = new TextField("Yahoo GMT Fixed", "", 3, TextField.NUMERIC);
        chatMaxField         = new TextField("Chat Max Message", "", 4, TextField.NUMERIC);
        conferenceMaxField   = new TextField("Conference Max Message", "", 4, TextField.NUMERIC);

        String[] layoutNames = new String[]{"Symbian", "Motorola", "Sony Ericson", "Nokia Java"};
        // The order of these options fixes the indexes 0..12 that Save, Default Setting and show
        // use for the matching Main flags, so all three must change together.
        String[] systemOptions = new String[]{"Auto Connect", "Show Offline", "Ignore not Friend", "Format Chat", "Clear Chat On Close", "Generic Light", "Generic Insert Text", "Generic Keyboard", "Sound Enabled", "Vibrate Enabled", "Light Enabled", "Hide Image Logo", "Incoming Email Notification"};
        String[] keyboardNames = new String[]{"Symbian", "Motorola", "Sony Ericson", "Nokia Java", "QWERTY"};

        // Choice type 1 is EXCLUSIVE, one pick; type 2 below is MULTIPLE, any number of checked
        // boxes.
        menuLayoutGroup = new ChoiceGroup("Menu Layout:", 1, layoutNames, null);
        systemGroup            = new ChoiceGroup("System:", 2, systemOptions, null);
        genericKeyboardGroup     = new ChoiceGroup("Generic Keyboard:", 1, keyboardNames, null);

        append(serverField);
        append(portField);
        append(timeFixedField);
        append(gmtFixedField);
        append(chatMaxField);
        append(conferenceMaxField);
        append(menuLayoutGroup);
        append(genericKeyboardGroup);
        append(systemGroup);

        mainMenu = new CommandMenu();
        // commandAction matches these labels by exact text, so both places must keep the same
        // spelling.
        mainMenu.addCommand("Save");
        mainMenu.addCommand("Cancel");
        mainMenu.addCommand("Default Setting");
        mainMenu.addCommand("Font Setting");
        mainMenu.addCommand("Sound Settting");
        mainMenu.addCommand("Vibrate Settting");
        mainMenu.addCommand("Light Settting");
        mainMenu.addCommand("Help");
        mainMenu.attach(this, this);

        // An item command on the time offset field alone, handled by commandAction(Command, Item).
        checkDateMenu = new CommandMenu();
        checkDateMenu.addCommand("Check Date");
        checkDateMenu.attachItem(timeFixedField, this);
    }

    private void startWorker() {
        if (worker == null) {
            worker = new Thread(this);
            // Priority 5 is Thread.NORM_PRIORITY.
            worker.setPriority(5);
            worker.start();
        }
    }

    public final void run() {
        // The flag is cleared before each save, so a change flagged during one is saved next.
        while (settingsChanged) {
            settingsChanged = false;
            Main.saveSettings(false, true);
        }
        // Clearing worker lets the next startWorker launch a new thread.
        worker = null;
    }

    /**
     * Handles Exit callbacks from the sub-screens this form opens and always returns 0.
     */
    public final int onFrameExit(String screen, String event, String param) {
        if (screen.equals("FrameSettingFont") && event.equals("Exit")) {
            if (param.equals("After OK")) {
                // Font OK and multimedia Save only flag the change; it is written when Save or
                // Cancel next calls startWorker.
                settingsChanged = true;
                // Main.settings takes the font screen's object itself. Its values are then copied
                // into each buddy's style, and groups or buddies that are null are skipped.
                Main.settings = FontSettingScreen.instance.settings;
                if (Main.session.store != null) {
                    BuddyStore group = Main.session.store;
                    TextStyle style = Main.settings;
                    int size = group.groups.size();
                    // apply the new font settings to every buddy of every group
                    for (int i = 0; i < size; i++) {
                        SortedEntryList entry;
                        Buddy entryStyle;
                        for (int j = 0; (entry = group.getGroup(i)) != null && j < entry.entries.size(); j++) {
                            if ((entryStyle = entry.get(j)) != null) {
                                TextStyle.copyFrom(entryStyle, style);
                            }
                        }
                    }
                }
            }
            Main.showForm(this);
            FontSettingScreen.dispose();
        } else if (screen.equals("FrameSettingMultimedia") && event.equals("Exit")) {
            if (param.equals("After Save")) {
                settingsChanged = true;
            }
            Main.showForm(this);
            SoundSettingsForm.dispose();
        } else if (screen.equals("FrameHelp") && event.equals("Exit")) {
            Main.showForm(this);
            HelpScreen.dispose();
        }
        return 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        String cmd = command.getLabel();
        if (cmd.equals("Cancel")) {
            // Cancel still starts the worker, so a change already flagged by a font or multimedia
            // screen is saved; the form's own fields are not copied to Main.
            startWorker();
            frame.invokeStringCallbacks("Exit", "After Cancel");
        } else if (cmd.equals("Save")) {
            Main.serverHost  = serverField.getString();
            // Numbers that don't parse fall back to the values Default Setting writes: port 5050,
            // offsets 0, chat 30, conference 50.
            Main.serverPort  = CommonUtils.parseIntOr(portField.getString(), 5050);
            Main.timeOffset   = CommonUtils.parseIntOr(timeFixedField.getString(), 0);
            Main.gmtOffset   = CommonUtils.parseIntOr(gmtFixedField.getString(), 0);
            // Indexes into the lists above: 0..3 for menu layouts and 0..4 for keyboards.
            Main.menuLayout          =  menuLayoutGroup.getSelectedIndex();
            Main.keyboardLayout        =  genericKeyboardGroup.getSelectedIndex();
            Main.chatMaxMessages    = CommonUtils.parseIntOr(chatMaxField.getString(), 30);
            Main.conferenceMaxMessages   = CommonUtils.parseIntOr(conferenceMaxField.getString(), 50);
            Main.autoConnect         =  systemGroup.isSelected(0);
            Main.showOffline     =  systemGroup.isSelected(1);
            Main.ignoreNotFriend      =  systemGroup.isSelected(2);
            Main.formatChat      =  systemGroup.isSelected(3);
            Main.clearChatOnClose   =  systemGroup.isSelected(4);
            Main.backlightFlash    =  systemGroup.isSelected(5);
            Main.genericInsertText     =  systemGroup.isSelected(6);
            Main.genericKeyboard =  systemGroup.isSelected(7);
            Main.soundEnabled   =  systemGroup.isSelected(8);
            Main.vibrateEnabled   =  systemGroup.isSelected(9);
            Main.lightEnabled    =  systemGroup.isSelected(10);
            Main.hideImageLogo   =  systemGroup.isSelected(11);
            Main.incomingEmailNotification       =  systemGroup.isSelected(12);
            // Restarts the colour rotation of the shared font settings.
            Main.settings.nextColorIndex = 0;

            // The flag is set before startWorker so the new thread's loop sees it and saves at
            // least once.
            settingsChanged = true;
            startWorker();
            frame.invokeStringCallbacks("Exit", "After Save");
        } else if (cmd.equals("Default Setting")) {
            // Only the widgets change; Main is untouched until Save.
            serverField.setString("scs.msg.yahoo.com");
            portField.setString("5050");
            timeFixedField.setString("0");
            gmtFixedField.setString("0");
            menuLayoutGroup.setSelectedIndex(0, true);
            genericKeyboardGroup.setSelectedIndex(0, true);
            chatMaxField.setString("30");
            conferenceMaxField.setString("50");
            systemGroup.setSelectedIndex(0, false);
            systemGroup.setSelectedIndex(1, true);
            systemGroup.setSelectedIndex(2, false);
            systemGroup.setSelectedIndex(3, true);
            systemGroup.setSelectedIndex(4, false);
            systemGroup.setSelectedIndex(5, false);
            systemGroup.setSelectedIndex(6, false);
            systemGroup.setSelectedIndex(7, false);
            systemGroup.setSelectedIndex(8, true);
            systemGroup.setSelectedIndex(9, true);
            systemGroup.setSelectedIndex(10, false);
            systemGroup.setSelectedIndex(11, false);
            systemGroup.setSelectedIndex(12, false);
        } else if (cmd.equals("Font Setting")) {
            FontSettingScreen.show(this, Main.settings);
        } else if (cmd.equals("Sound Settting")) {
            // One settings form serves sound, vibrate and light, each given its own settings
            // object from Main.
            SoundSettingsForm.show(this, Main.soundSettings);
        } else if (cmd.equals("Vibrate Settting")) {
            SoundSettingsForm.show(this, Main.vibrateSettings);
        } else if (cmd.equals("Light Settting")) {
            SoundSettingsForm.show(this, Main.lightSettings);
        } else if (cmd.equals("Help")) {
            HelpScreen.show(this);
        }
    }

    public final void commandAction(Command command, Item item) {
        String cmd = command.getLabel();
        if (cmd.equals("Check Date")) {
            // Parsing and writing back normalises the field, so text that is not a number becomes
            // 0 before it is used.
            int offset = CommonUtils.parseIntOr(timeFixedField.getString(), 0);
            timeFixedField.setString(String.valueOf(offset));
            Alert alert = new Alert("Check Date");
            // Shows the current time shifted by the entered offset.
            alert.setString("Current Date\n" + DateFormatter.format(System.currentTimeMillis(), offset, 18));
            // FOREVER keeps the alert up until the user dismisses it.
            alert.setTimeout(Alert.FOREVER);
            Main.showAlert(alert);
        }
    }

    public static void show(Object owner) {
        if (instance == null) {
            instance = new SettingForm();
        }
        // Only the latest owner gets the Exit callback.
        instance.frame.clearEntries();
        instance.frame.addIfAbsent(owner);

        // Widgets are refilled from Main on each show, so unsaved edits from an earlier visit are
        // discarded.
        instance.serverField.setString(Main.serverHost);
        instance.portField.setString(String.valueOf(Main.serverPort));
        instance.timeFixedField.setString(String.valueOf(Main.timeOffset));
        instance.gmtFixedField.setString(String.valueOf(Main.gmtOffset));
        // Main.menuLayout must be 0..3 and Main.keyboardLayout 0..4 to name an entry.
        instance.menuLayoutGroup.setSelectedIndex(Main.menuLayout, true);
        instance.genericKeyboardGroup.setSelectedIndex(Main.keyboardLayout, true);
        instance.chatMaxField.setString(String.valueOf(Main.chatMaxMessages));
        instance.conferenceMaxField.setString(String.valueOf(Main.conferenceMaxMessages));
        instance.systemGroup.setSelectedIndex(0, Main.autoConnect);
        instance.systemGroup.setSelectedIndex(1, Main.showOffline);
        instance.systemGroup.setSelectedIndex(2, Main.ignoreNotFriend);
        instance.systemGroup.setSelectedIndex(3, Main.formatChat);
        instance.systemGroup.setSelectedIndex(4, Main.clearChatOnClose);
        instance.systemGroup.setSelectedIndex(5, Main.backlightFlash);
        instance.systemGroup.setSelectedIndex(6, Main.genericInsertText);
        instance.systemGroup.setSelectedIndex(7, Main.genericKeyboard);
        instance.systemGroup.setSelectedIndex(8, Main.soundEnabled);
        instance.systemGroup.setSelectedIndex(9, Main.vibrateEnabled);
        instance.systemGroup.setSelectedIndex(10, Main.lightEnabled);
        instance.systemGroup.setSelectedIndex(11, Main.hideImageLogo);
        instance.systemGroup.setSelectedIndex(12, Main.incomingEmailNotification);
        Main.showForm(instance);
    }

    /**
     * Releases both menus and the callback list; the next show builds a new form.
     */
    public static void dispose() {
        if (instance != null) {
            if (instance.frame != null) {
                instance.frame.clear();
                instance.frame = null;
            }
            if (instance.mainMenu != null) {
                instance.mainMenu.release();
                instance.mainMenu = null;
            }
            if (instance.checkDateMenu != null) {
                instance.checkDateMenu.release();
                instance.checkDateMenu = null;
            }
            instance = null;
        }
    }
}
