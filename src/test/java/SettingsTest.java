/*
 * Drives the Setting, Sound and Vibrate, Help and Font Setting screens and checks what each
 * changes in Main, in every buddy and in the record store. Before each test keep starts the MIDlet
 * and snapshots the "dbset" record store; restore then writes that snapshot back and reloads
 * Main's settings, so one test's changes do not carry into the next. The helpers open a screen by
 * command and wait for it, find a form item by its label, and wait for a chat line to come back to
 * hal.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.*;

/** Setting and Sound/Vibrate levels across a restart, Help, Font Setting and the generic keyboard. */
public class SettingsTest {
    /**
     * Snapshot of the stored settings, taken before each test and written back after it.
     */
    private RecordSettings kept;

    /** The stored settings are kept, and after the test written back and read again. */
    @Before
    public void keep() throws Exception {
        Host.startMidlet();
        // Saving first means the snapshot read on the next line holds what Main holds at the start
        // of the test.
        Main.saveSettings(false, true);
        (kept = new RecordSettings("dbset")).loadAll();
    }

    @After
    public void restore() {
        // The snapshot must be written back before loadSettings reads the store, or Main would
        // reload the values the test changed.
        kept.saveAll();
        Main.loadSettings(false, true);
    }

    /**
     * Issues the command on the current screen and returns the screen of the given class that
     * Host.awaitScreen finds.
     */
    static Displayable open(String command, Class screen) throws Exception {
        Host.command(command);
        return Host.awaitScreen(screen);
    }

    static Item item(String label) {
        Form f = (Form) Host.current();
        // Linear search of the current Form by exact label. The cast needs a Form on screen, and a
        // missing label fails the test with that label as its message.
        for (int i = 0; i < f.size(); i++) if (label.equals(f.get(i).getLabel())) return f.get(i);
        throw new AssertionError(label);
    }

    /** The Setting form's server, port, chat max and System flags 1 (Show Offline), 4, 7 (Generic Keyboard), 12. */
    static String form() {
        // Three text fields, each followed by a space, then four booleans; the saved settings in
        // the restart test read "localhost 5051 12 false true true false".
        ChoiceGroup c = (ChoiceGroup) item("System:");
        String s = "";
        for (String f : new String[] {"Yahoo Server", "Yahoo Port", "Chat Max Message"}) s += ((TextField) item(f)).getString() + " ";
        return s + c.isSelected(1) + " " + c.isSelected(4) + " " + c.isSelected(7) + " " + c.isSelected(12);
    }

    static void openChat(String id) throws Exception {
        ((TextBox) open("New Private Chat", TextBox.class)).setString(id);
        open("OK", ChatScreen2.class);
    }

    /** The painter items of the end of the line come back from the stand-in to hal, who chats with himself. */
    static java.util.Vector received(String text) throws Exception {
        Buddy b = Main.session.store.findFriend("hal");
        ListHolder[] l = new ListHolder[1];
        // The lambda keeps the last entry in l[0], so the entry the wait matched is the one read
        // below. It waits for an entry of kind 1 whose text ends with the given text, then returns
        // the items of that entry's last layout line.
        Host.await(text, () -> (l[0] = b.entryAt(b.entryCount() - 1)).kind == 1 && Host.text(l[0].list).endsWith(text));
        return l[0].list.itemAt(l[0].list.size() - 1).items;
    }

    @Test
    public void settingsAndLevelsSavedSurviveCloseAndRestart() throws Exception {
        Host.loginForm();
        open("Setting", SettingForm.class);
        Host.type("Yahoo Server", "localhost");
        Host.type("Yahoo Port", "5051");
        Host.type("Chat Max Message", "12");
        ChoiceGroup system = (ChoiceGroup) item("System:");
        // Flags 1 off, 4 and 7 on, and 12 left off; after the restart these read back as "false
        // true true false".
        system.setSelectedIndex(1, false);
        system.setSelectedIndex(4, true);
        system.setSelectedIndex(7, true);
        // levels within 0..100 for sound, 0..3600000 for vibrate
        open("Sound Settting", SoundSettingsForm.class);
        // 150 is above the 0..100 sound range and -5 below it, so after the restart level0 reads
        // 100 and level2 reads 0. The vibrate level 9999999 likewise ends up as 3600000.
        Host.type("Friend Online", "150");
        Host.type("Chat Buzz", "-5");
        open("Save", SettingForm.class);
        open("Vibrate Settting", SoundSettingsForm.class);
        Host.type("Friend Online", "9999999");
        open("Save", SettingForm.class);
        open("Save", LoginForm.class);
        assertTrue("Generic Keyboard is Main.genericKeyboard", Main.genericKeyboard && !Main.incomingEmailNotification);
        // Polls a fresh RecordSettings until key "1" holds the new server, so the later restart
        // reads the saved values.
        Host.await("the save", () -> {
            RecordSettings r = new RecordSettings("dbset");
            return r.loadAll() && r.getString("1", "").equals("localhost");
        });
        Host.command("Close");
        // a new start of the MIDlet in the same emulator, record stores kept
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("instance");
        java.lang.reflect.Method m = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        f.setAccessible(true);
        m.setAccessible(true);
        m.invoke(f.get(null), Main.class, null);
        Host.await("the login form", () -> LoadingScreen.instance == null && Host.current() instanceof LoginForm);
        assertEquals("100 0 3600000", Main.soundSettings.level0 + " " + Main.soundSettings.level2 + " " + Main.vibrateSettings.level0);
        open("Setting", SettingForm.class);
        assertEquals("localhost 5051 12 false true true false", form());
        // Default Setting only refills the form. The Cancel below leaves Main's saved values in
        // place, as the last assertion shows.
        Host.command("Default Setting");
        assertEquals("scs.msg.yahoo.com 5050 30 true false false false", form());
        open("Cancel", LoginForm.class);
        assertEquals("localhost true", Main.serverHost + " " + Main.genericKeyboard);
    }

    @Test
    public void helpShowsHelpTextAndReturns() throws Exception {
        Host.loginForm();
        open("Setting", SettingForm.class);
        assertEquals(AppInfo.getHelpText(), ((StringItem) ((Form) open("Help", HelpScreen.class)).get(0)).getText());
        open("Close", SettingForm.class);
        open("Cancel", LoginForm.class);
    }

    /** Bold and Fade with two colours, one edited in the picker: every buddy's style, Preview and the next line. */
    @Test
    public void fontSettingStylesEveryBuddyPreviewAndNextLine() throws Exception {
        Host.logOn("hal");
        openChat("zed");
        open("Close", FriendCanvas.class);
        openChat("hal");
        open("Chat", TextBox.class);
        open("Close", ChatScreen2.class);
        open("Close", FriendCanvas.class);
        open("Setting", SettingForm.class);
        open("Font Setting", FontSettingScreen.class);
        ((ChoiceGroup) item("Font Style")).setSelectedIndex(0, true);
        ((ChoiceGroup) item("Format Mode")).setSelectedIndex(3, true);
        // of the three default effect colours drop the first and make the next (20,180,0)
        Host.itemCommand("Color Effect", "Delete Color");
        Host.itemCommand("Color Effect", "Edit Color");
        ColorPickerScreen p = (ColorPickerScreen) Host.awaitScreen(ColorPickerScreen.class);
        Host.key('2'); // red
        Host.key('#'); // +20
        // Red +20 gives (20,180,0) only if the colour being edited starts at (0,180,0).
        Host.await("the picker", () -> p.getColor() == RgbColor.pack(20, 180, 0));
        open("OK", FontSettingScreen.class);
        open("OK", SettingForm.class);
        BuddyStore store = Main.session.store;
        for (int i = 0; i < store.groups.size(); i++) {
            for (int j = 0; j < store.getGroup(i).entries.size(); j++) {
                Buddy b = store.getGroup(i).get(j);
                // Format Mode index 3 becomes styleIndex 3 on each buddy, and deleting one of the
                // three colours leaves two.
                assertTrue(b.friendId, b.bold && b.styleIndex == 3 && b.colors.size() == 2);
            }
        }
        open("Save", FriendCanvas.class);
        openChat("hal");
        ((TextBox) open("Chat", TextBox.class)).setString("fade me");
        open("Preview", PreviewCanvas.class);
        assertEquals("[hal: fade me]", Host.rows(PreviewCanvas.instance).toString());
        open("Cancel", TextBox.class);
        Host.command("Send");
        java.util.Vector items = received("fade me");
        // The edited colour arrives as a "C" item. There is no "B0" item, so bold is never
        // switched off within the line.
        assertTrue(items.toString(), items.contains("C" + RgbColor.pack(20, 180, 0)) && !items.contains("B0"));
    }

    /** With Generic Keyboard on, the input and chat screens edit on the multi-tap canvas; holding delete clears the text, each
     * time; '*' picks a symbol. */
    @Test
    public void genericKeyboardTypesMultiTapAndSymbols() throws Exception {
        Host.logOn("hal");
        open("Setting", SettingForm.class);
        ((ChoiceGroup) item("System:")).setSelectedIndex(7, true);
        open("Save", FriendCanvas.class);
        MultiTapTextCanvas input = (MultiTapTextCanvas) open("New Private Chat", MultiTapTextCanvas.class);
        // Multi-tap: "44" gives h, "2" gives a and "555" gives l.
        for (char k : "442555".toCharArray()) Host.key(k);
        Host.await("hal typed", () -> input.getText().equals("hal"));
        open("OK", ChatScreen2.class);
        MultiTapTextCanvas chat = (MultiTapTextCanvas) open("Chat", MultiTapTextCanvas.class);
        for (int i = 0; i < 2; i++) {
            for (char k : "66655".toCharArray()) Host.key(k);
            // "666" gives o and "55" gives k. Pressing delete (key code -8) first removes the k,
            // and holding it then clears the rest. The loop checks that this works a second time
            // after the release.
            Host.display().keyPressed(-8);
            Host.settle();
            assertEquals("o", chat.getText());
            Host.await("the text cleared", () -> chat.getText().isEmpty());
            Host.display().keyReleased(-8);
            Host.settle();
        }
        // "ok" followed by '*' opens the symbol picker; its OK with the default choice appends
        // ".".
        for (char k : "66655*".toCharArray()) Host.key(k);
        Host.awaitScreen(SymbolCanvas.class);
        open("OK", MultiTapTextCanvas.class);
        assertEquals("ok.", chat.getText());
        Host.command("Send");
        received("ok.");
    }
}
