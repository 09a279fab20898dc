/*
 * Runs the application as the MIDlet: it starts a loading screen, reads and writes settings
 * through two RecordSettings records (dbid for the login, dbset for app settings), and keeps the
 * shared settings and services in static fields used across the program. Windows for the friend
 * list, connection, chats, conferences and notifications live as entries in windowStack. The open
 * and close helpers find an entry by its id, add or remove it, then call refreshCurrent, which
 * either refreshes the live screen in place or selects the entry again. lookup turns an entry into
 * a visible screen by its type, and shutdown saves, closes forms and screens, then releases the
 * services.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements ValueLookup, FrameListener {

    public static Main instance;

    public static Display display;

    /**
     * Set once when the class loads, so it holds the load time of Main, not the moment startApp
     * runs.
     */
    public static long startTime = System.currentTimeMillis();

    /**
     * Compared with 1 in onFrameExit, set to 2 there before login starts, and tested against 4 in
     * refreshUi to choose the full friend-list menu.
     */
    public static int sessionStep = 0;

    public static int screenWidth;

    public static int screenHeight;

    public static boolean doubleBuffered;

    public static int timerSpeed = 1;

    public static String dataVersion;

    public static String serverHost;

    public static int serverPort;

    public static int timeOffset;

    public static int gmtOffset;

    public static int menuLayout;

    public static int keyboardLayout;

    public static int chatMaxMessages;

    public static int conferenceMaxMessages;

    public static boolean autoConnect;

    public static boolean showOffline;

    public static boolean ignoreNotFriend;

    public static boolean formatChat;

    public static boolean clearChatOnClose;

    public static boolean backlightFlash;

    /**
     * briefBacklightFlash sets it false and longBacklightFlash sets it true, so it records which
     * of the two flash lengths was asked for last.
     */
    public static boolean longBacklight = false;

    public static boolean genericInsertText;

    public static boolean genericKeyboard;

    public static boolean incomingEmailNotification;

    public static boolean soundEnabled;

    public static boolean vibrateEnabled;

    public static boolean lightEnabled;

    public static boolean hideImageLogo;

    /**
     * Rebuilt by loadSettings and written back by saveSettings as one string of '#'-separated
     * fields under key 23.
     */
    public static TextStyle settings;

    /**
     * Parsed with index 0 from key 20; the vibrate and light settings below use indexes 1 and 2
     * with keys 21 and 22, and all three are written back through ChatSettings.serialize.
     */
    public static ChatSettings soundSettings;

    public static ChatSettings vibrateSettings;

    public static ChatSettings lightSettings;

    /**
     * saveIfDirty writes the login record only while this is true, then clears it.
     */
    public static boolean pendingSave = false;

    public static String loginName;

    public static String loginPassword;

    public static int defaultStatus;

    public static String defaultStatusText;

    public static boolean defaultBusy;

    public static ContactStore contactStore;

    public static ResourceLoader imageStore;

    public static SoundPlayer soundPlayer;

    public static ChatManager chatManager;

    /**
     * Ordered list of window entries; the connection and friend-list windows are inserted at index
     * 0, and closeWindowsOfType selects index 0 when it finishes.
     */
    public static NavigatorView windowStack;

    public static YahooSession session;

    public static ServerMessageHandler conferenceHandler;

    /**
     * The static instance and display are set before anything else, since showCanvas and the other
     * helpers read display. An existing loading screen is reused; clearEntries followed by
     * addIfAbsent leaves this MIDlet as its only frame listener, and the screen is repainted and
     * shown before its thread starts.
     */
    public Main() {
        CommonUtils.collectGarbage();

        display = Display.getDisplay(this);

        instance = this;

        if (LoadingScreen.instance == null) {
            LoadingScreen.instance = new LoadingScreen();
        }
        LoadingScreen.instance.frameLoader.clearEntries();
        LoadingScreen.instance.frameLoader.addIfAbsent(this);
        LoadingScreen.instance.repaint();
        showCanvas(LoadingScreen.instance);

        // the loading screen runs on its own thread
        Thread thread = new Thread(LoadingScreen.instance);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    /**
     * Only releases the services; unlike shutdown, it saves no settings and closes no forms or
     * screens.
     */
    protected void destroyApp(boolean unconditional) {
        releaseResources();
    }

    /**
     * Each service is released once and its field nulled, so a repeated call finds the fields null
     * and skips them. For the conference handler, the room vectors are emptied and dropped here
     * directly instead of through a release call.
     */
    private static void releaseResources() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        if (chatManager != null) {
            chatManager.release();
            chatManager = null;
        }
        if (windowStack != null) {
            windowStack.release();
            windowStack = null;
        }
        if (session != null) {
            session.dispose();
            session = null;
        }
        if (conferenceHandler != null) {
            ServerMessageHandler handler = conferenceHandler;
            if (handler.chatRooms != null) {
                ConferenceRegistry rooms = handler.chatRooms;
                rooms.items.removeAllElements();
                rooms.items = null;
                rooms.keys.removeAllElements();
                rooms.keys = null;
                handler.chatRooms = null;
            }
            conferenceHandler = null;
        }
        if (contactStore != null) {
            contactStore.release();
            contactStore = null;
        }
        if (imageStore != null) {
            imageStore.release();
            imageStore = null;
        }
    }

    /**
     * The steps run in order: the login record is saved while loginName and the status fields
     * still hold values, then forms and screens are closed, including the login form and the
     * loader stack, then the services are released, and notifyDestroyed comes last. The app
     * settings record is not saved here.
     */
    public static void shutdown(boolean saveLogin, boolean closeScreens) {
        saveSettings(saveLogin, false);
        closeForms(true);
        closeScreens(true);
        releaseResources();
        instance.notifyDestroyed();
    }

    /**
     * Brings the menus of the screens in line with sessionStep; a screen whose instance is null is
     * skipped.
     */
    public static void refreshUi() {
        if (FriendCanvas.instance != null) {
            FriendCanvas.instance.refreshList(false);
            FriendCanvas c = FriendCanvas.instance;
            // Old commands are removed before new ones are added, so repeated calls rebuild the
            // menu instead of piling up entries.
            c.chatMenu.removeCommands(c);
            // Step 4 gets all 18 commands. Any other step gets 8, leaving out Status, Log Off, the
            // two New entries, the friend-editing entries and Rename Group.
            if (sessionStep == 4) {
                c.chatMenu.addCommand("Chat");
                c.chatMenu.addCommand("Status");
                c.chatMenu.addCommand("Log Off");
                c.chatMenu.addCommand("New Private Chat");
                c.chatMenu.addCommand("New Conference");
                c.chatMenu.addCommand("Info Friend");
                c.chatMenu.addCommand("Info User");
                c.chatMenu.addCommand("Clear All Chat");
                c.chatMenu.addCommand("Close All Chat");
                c.chatMenu.addCommand("Add Friend");
                c.chatMenu.addCommand("Remove Friend");
                c.chatMenu.addCommand("Move Friend");
                c.chatMenu.addCommand("Stealth Friend");
                c.chatMenu.addCommand("Ignore Friend");
                c.chatMenu.addCommand("Rename Group");
                c.chatMenu.addCommand("System Info");
                c.chatMenu.addCommand("Setting");
                c.chatMenu.addCommand("About");
            } else {
                c.chatMenu.addCommand("Chat");
                c.chatMenu.addCommand("Info Friend");
                c.chatMenu.addCommand("Info User");
                c.chatMenu.addCommand("Clear All Chat");
                c.chatMenu.addCommand("Close All Chat");
                c.chatMenu.addCommand("System Info");
                c.chatMenu.addCommand("Setting");
                c.chatMenu.addCommand("About");
            }
            c.chatMenu.attach(c, c);
        }
        if (ChatScreen2.instance != null) {
            ChatScreen2.instance.refreshMenu();
        }
        if (ChatScreen.instance != null) {
            ChatScreen.instance.refreshMenu();
        }
        if (NotifyScreen.instance != null) {
            NotifyScreen.instance.updateCommands();
        }
        if (WaitCanvas.instance != null) {
            WaitCanvas.instance.reapplyCommands();
        }
        if (ChatTypingScreen.instance != null) {
            ChatTypingScreen.instance.refreshCommands();
        }
    }

    /**
     * Each released part is nulled and the static instance cleared, so a later show creates fresh
     * screens. WaitCanvas survives unless closeLoaderStack is true.
     */
    public static void closeScreens(boolean closeLoaderStack) {
        if (FriendCanvas.instance != null) {
            FriendCanvas c = FriendCanvas.instance;
            if (c.screenFrame != null) {
                c.screenFrame.clear();
                c.screenFrame = null;
            }
            if (c.chatMenu != null) {
                c.chatMenu.release();
                c.chatMenu = null;
            }
            if (c.chatList != null) {
                c.chatList.dispose();
                c.chatList = null;
            }
            FriendCanvas.instance = null;
        }
        ChatScreen2.dispose();
        ChatScreen.release();
        if (NotifyScreen.instance != null) {
            NotifyScreen.instance.release();
            NotifyScreen.instance = null;
        }
        if (ChatTypingScreen.instance != null) {
            ChatTypingScreen.instance.release();
            ChatTypingScreen.instance = null;
        }
        if (closeLoaderStack) {
            WaitCanvas.dispose();
        }
    }

    /**
     * Disposes the forms' static instances; the login form is kept unless disposeLoginForm is
     * true.
     */
    public static void closeForms(boolean disposeLoginForm) {
        StatusScreen.dispose();
        ConferenceForm.dispose();
        AddFriendForm.dispose();
        MoveFriendForm.dispose();
        RemoveFriendForm.dispose();
        StealthFriendForm.dispose();
        IgnoreListScreen.dispose();
        ChatScreen3.dispose();
        FontSettingScreen.dispose();
        HelpScreen.dispose();
        SoundSettingsForm.dispose();
        LoadingScreen.release();
        ColorPickerScreen.release();
        EmoticonCanvas.dispose();
        PreviewCanvas.dispose();
        TextInputScreen.release();
        if (disposeLoginForm) {
            LoginForm.release();
        }
    }

    /**
     * Writes up to two records: dbid holds the login name, password and default status under keys
     * 0 to 5, and key 0 gets a fixed string that loadSettings reads back into dataVersion; dbset
     * holds the app settings. Each key here must match the one loadSettings reads, including the
     * out-of-sequence keys 51 and 191.
     */
    public static void saveSettings(boolean saveLogin, boolean saveAppFlag) {
        new ParserModule();
        if (saveLogin) {
            RecordSettings r = new RecordSettings("dbid");
            r.setString("0", "2.4");
            r.setString("1", loginName);
            r.setString("2", loginPassword);
            r.setInt("3", defaultStatus);
            r.setString("4", defaultStatusText);
            r.setBoolean("5", defaultBusy);
            r.saveAll();
            r.release();
        }
        if (saveAppFlag) {
            RecordSettings r = new RecordSettings("dbset");
            r.setString("1", serverHost);
            r.setInt("2", serverPort);
            r.setInt("3", timeOffset);
            r.setInt("4", gmtOffset);
            r.setInt("5", menuLayout);
            r.setInt("51", keyboardLayout);
            r.setInt("6", chatMaxMessages);
            r.setInt("7", conferenceMaxMessages);
            r.setBoolean("8", autoConnect);
            r.setBoolean("9", showOffline);
            r.setBoolean("10", ignoreNotFriend);
            r.setBoolean("11", formatChat);
            r.setBoolean("12", clearChatOnClose);
            r.setBoolean("13", backlightFlash);
            r.setBoolean("14", genericInsertText);
            r.setBoolean("15", genericKeyboard);
            r.setBoolean("16", soundEnabled);
            r.setBoolean("17", vibrateEnabled);
            r.setBoolean("18", lightEnabled);
            r.setBoolean("19", hideImageLogo);
            r.setBoolean("191", incomingEmailNotification);
            r.setString("20", ChatSettings.serialize(soundSettings));
            r.setString("21", ChatSettings.serialize(vibrateSettings));
            r.setString("22", ChatSettings.serialize(lightSettings));
            // The text style becomes eight '#'-separated fields: font name, size, bold, italic,
            // underline, style index, base color hex and a comma list of color hexes. A 10-point
            // bold Arial, for example, starts Arial#10#true#false#false. loadSettings checks for
            // exactly this count of eight.
            TextStyle s = settings;
            StringBuffer b = new StringBuffer();
            b.append(s.fontName);
            b.append(new StringBuffer("#").append(s.fontSize).toString());
            b.append(new StringBuffer("#").append(s.bold).toString());
            b.append(new StringBuffer("#").append(s.italic).toString());
            b.append(new StringBuffer("#").append(s.underline).toString());
            b.append(new StringBuffer("#").append(s.styleIndex).toString());
            b.append(new StringBuffer("#").append(s.baseColor.toHex()).toString());
            StringBuffer colorList = new StringBuffer();
            int size = s.colors.size();
            for (int i = 0; i < size; i++) {
                RgbColor color = (RgbColor) s.colors.elementAt(i);
                // Null colors are skipped, and commas go only between written colors, so the list
                // [c1, null, c2] is written as the hex of c1, a comma, and the hex of c2.
                if (color != null) {
                    if (colorList.length() == 0) {
                        colorList.append(color.toHex());
                    } else {
                        colorList.append(new StringBuffer(",").append(color.toHex()).toString());
                    }
                }
            }
            b.append(new StringBuffer("#").append((Object) colorList).toString());
            r.setString("23", b.toString());
            r.saveAll();
            r.release();
            return;
        }
    }

    /**
     * Reads each value with a default, so a key missing from the record still fills its field.
     */
    public static void loadSettings(boolean loadLogin, boolean loadAppFlag) {
        new ParserModule();
        if (loadLogin) {
            RecordSettings r = new RecordSettings("dbid");
            r.loadAll();
            dataVersion = r.getString("0", "");
            loginName = r.getString("1", "");
            loginPassword = r.getString("2", "");
            defaultStatus = r.getInt("3", 99);
            defaultStatusText = r.getString("4", AppInfo.startupMessage);
            defaultBusy = r.getBoolean("5", false);
            // status values always start from their defaults
            defaultStatus = 99;
            defaultStatusText = AppInfo.startupMessage;
            defaultBusy = false;
            r.release();
        }
        if (loadAppFlag) {
            RecordSettings r = new RecordSettings("dbset");
            r.loadAll();
            // Defaults when a key is missing: port 5050, 30 chat and 50 conference messages,
            // offline friends shown, formatted chat, sound and vibration on, the other flags off,
            // and the offsets and layouts 0.
            serverHost = r.getString("1", "scs.msg.yahoo.com");
            serverPort = r.getInt("2", 5050);
            timeOffset = r.getInt("3", 0);
            gmtOffset = r.getInt("4", 0);
            menuLayout = r.getInt("5", 0);
            keyboardLayout = r.getInt("51", 0);
            chatMaxMessages = r.getInt("6", 30);
            conferenceMaxMessages = r.getInt("7", 50);
            autoConnect = r.getBoolean("8", false);
            showOffline = r.getBoolean("9", true);
            ignoreNotFriend = r.getBoolean("10", false);
            formatChat = r.getBoolean("11", true);
            clearChatOnClose = r.getBoolean("12", false);
            backlightFlash = r.getBoolean("13", false);
            genericInsertText = r.getBoolean("14", false);
            genericKeyboard = r.getBoolean("15", false);
            soundEnabled = r.getBoolean("16", true);
            vibrateEnabled = r.getBoolean("17", true);
            lightEnabled = r.getBoolean("18", false);
            hideImageLogo = r.getBoolean("19", false);
            incomingEmailNotification = r.getBoolean("191", false);
            soundSettings = ChatSettings.parse(0, r.getString("20", ""));
            vibrateSettings = ChatSettings.parse(1, r.getString("21", ""));
            lightSettings = ChatSettings.parse(2, r.getString("22", ""));
            TextStyle s = new TextStyle();
            // The style string is applied only when it splits into exactly eight parts; any other
            // count leaves the new TextStyle with its own defaults. Size and style index fall back
            // to 10 when a part is not a number.
            String[] parts = CommonUtils.split(r.getString("23", ""), "#");
            if (parts.length == 8) {
                s.fontName = CommonUtils.defaultString(parts[0], "Arial");
                s.fontSize = CommonUtils.parseIntOr(parts[1], 10);
                s.bold = CommonUtils.isTrue(parts[2]);
                s.italic = CommonUtils.isTrue(parts[3]);
                s.underline = CommonUtils.isTrue(parts[4]);
                s.styleIndex = CommonUtils.parseIntOr(parts[5], 10);
                s.baseColor = new RgbColor(parts[6]);
                // The stored list replaces whatever colors the new TextStyle starts with, and each
                // entry is trimmed before it is parsed.
                s.colors.removeAllElements();
                String[] colors = CommonUtils.split(parts[7], ",");
                int count = colors.length;
                for (int j = 0; j < count; j++) {
                    s.colors.addElement(new RgbColor(colors[j].trim()));
                }
            }
            settings = s;
            r.release();
        }
    }

    /**
     * Only the dbid login record is saved; changes to app settings are not covered by this flag.
     */
    public static void saveIfDirty() {
        if (pendingSave) {
            saveSettings(true, false);
            pendingSave = false;
        }
    }

    /**
     * When the screen for the current entry already exists, it is refreshed in place and the
     * entry's state set to the shown value: chat 1, notify 3, conference 5. Otherwise, or when
     * forceReselect is true, the current index is selected again. For example, a current FrmChat
     * entry with no ChatScreen2 instance leaves repainted at 0 and goes to selectIndex. Connection
     * windows are not in the list, so they always take the select path.
     */
    public static void refreshCurrent(boolean forceReselect) {
        int originalIndex = windowStack.currentIndex();
        int repainted = 0;
        WindowEntry current;
        if (!forceReselect && (current = windowStack.entryAt(originalIndex)) != null && current.type != null) {
            if (current.type.equals("FrmFriend")) {
                if (FriendCanvas.instance != null) {
                    repainted = 1;
                    FriendCanvas.instance.repaint();
                }
            } else if (current.type.equals("FrmChat")) {
                if (ChatScreen2.instance != null) {
                    repainted = 1;
                    current.state = 1;
                    ChatScreen2.instance.refreshChat();
                }
            } else if (current.type.equals("FrmNotify")) {
                if (NotifyScreen.instance != null) {
                    repainted = 1;
                    current.state = 3;
                    NotifyScreen.instance.repaint();
                }
            } else if (current.type.equals("FrmConference") && ChatScreen.instance != null) {
                repainted = 1;
                current.state = 5;
                ChatScreen.instance.flushPending();
            }
        }
        if (repainted == 0) {
            windowStack.selectIndex(originalIndex);
        }
    }

    /**
     * Inserts the connection window at index 0 with state 3 only when no entry has its fixed id,
     * so repeated calls reuse one entry. The entry's data is WaitCanvas.instance as it is at that
     * moment; if that is null, lookup later removes the entry.
     */
    public static int openConnectionWindow() {
        int index;
        if ((index = windowStack.findIndex("system-connection", false)) < 0) {
            index = windowStack.insert(0, "system-connection", "FrmConnection", WaitCanvas.instance, 3);
        }
        refreshCurrent(false);
        return index;
    }

    public static void closeConnectionWindow() {
        closeWindow("system-connection");
    }

    /**
     * Same pattern as the connection window, with state 0 and FriendCanvas.instance as the data; a
     * null instance here likewise leads lookup to remove the entry.
     */
    public static int openFriendListWindow() {
        int index;
        if ((index = windowStack.findIndex("system-friendlist", false)) < 0) {
            index = windowStack.insert(0, "system-friendlist", "FrmFriend", FriendCanvas.instance, 0);
        }
        refreshCurrent(false);
        return index;
    }

    /**
     * The id uses the lowercased friendId, so Alice and alice share one window: both map to
     * chat-alice.
     */
    public static int openChatWindow(Buddy user) {
        return openWindow("FrmChat", new StringBuffer("chat-").append(user.friendId.toLowerCase()).toString(), user, 2);
    }

    /**
     * Must build the same lowercased id as openChatWindow, or the window is not found.
     */
    public static void closeChatWindow(Buddy user) {
        closeWindow(new StringBuffer("chat-").append(user.friendId.toLowerCase()).toString());
    }

    /**
     * Keeps the chat windows, but closes every buddy and sets the remaining chat windows to state
     * 1.
     */
    public static void clearAllChats() {
        closeWindowsOfType("FrmChat", false, true);
    }

    /**
     * Removes all chat windows. Buddies are closed as well only when clearChatOnClose is set.
     */
    public static void closeAllChats() {
        closeWindowsOfType("FrmChat", true, clearChatOnClose);
    }

    /**
     * Conference ids use room.name unchanged, with no case folding.
     */
    public static int openConferenceWindow(ChatRoom room) {
        return openWindow("FrmConference", new StringBuffer("conf-").append(room.name).toString(), room, 6);
    }

    /**
     * The index of the room's window in the stack, added as openConferenceWindow does when it has
     * none.
     */
    public static int conferenceIndex(ChatRoom room) {
        return openConferenceWindow(room);
    }

    /**
     * Uses the same unfolded conf- id as openConferenceWindow, so a room name differing only in
     * case finds no window.
     */
    public static void closeConferenceWindow(ChatRoom room) {
        closeWindow(new StringBuffer("conf-").append(room.name).toString());
    }

    /**
     * The id is built from the lowercased notification name, so a NotifyData named Notify-0 maps
     * to notify-notify-0.
     */
    public static int openNotifyWindow(NotifyData data) {
        return openWindow("FrmNotify", new StringBuffer("notify-").append(data.name.toLowerCase()).toString(), data, 4);
    }

    public static void closeNotifyWindow(NotifyData data) {
        closeWindow(new StringBuffer("notify-").append(data.name.toLowerCase()).toString());
    }

    private static void closeWindowsOfType(String windowType, boolean removeWindows, boolean closeBuddies) {
        // Removal comes first, so the state reset below only reaches windows of this type that
        // remain.
        if (removeWindows) {
            windowStack.removeByType(windowType);
        }
        if (closeBuddies) {
            // Buddy closing applies only to chat windows; for any other type, closeBuddies only
            // triggers the garbage collection.
            if (windowType.equals("FrmChat")) {
                if (session != null && session.store != null) {
                    BuddyStore store = session.store;
                    int groupCount = store.groups.size();
                    for (int j = 0; j < groupCount; j++) {
                        SortedEntryList group = store.getGroup(j);
                        if (group != null) {
                            int entryCount = group.entries.size();
                            for (int k = 0; k < entryCount; k++) {
                                Buddy buddy = group.get(k);
                                if (buddy != null) {
                                    // open is read before close() so that only buddies that had
                                    // been open are passed to removeIfNotFriend.
                                    boolean wasOpen = buddy.open;
                                    buddy.close();
                                    if (wasOpen) {
                                        BuddyStore.removeIfNotFriend(buddy);
                                    }
                                }
                            }
                        }
                    }
                }
                int count = windowStack.count();
                // The loop starts at 1, so the entry at index 0 keeps its state.
                for (int i = 1; i < count; i++) {
                    WindowEntry w = windowStack.entryAt(i);
                    if (w != null && w.type.equals(windowType)) {
                        w.state = 1;
                    }
                }
            }
            CommonUtils.collectGarbage();
        }
        // Index 0 is selected in every case, after the removal and the buddy closing.
        windowStack.selectIndex(0);
    }

    /**
     * An existing window gets the new data object, and the given state only when it is not the
     * current window. The state pairs used are: chat 2 while off screen and 1 once
     * shown, notify 4 and 3, conference 6 and 5.
     */
    private static int openWindow(String windowType, String windowId, Object data, int state) {
        int index = windowStack.findIndex(windowId, false);
        if (index < 0) {
            index = windowStack.add(windowId, windowType, data, state);
        } else {
            windowStack.entryAt(index).data = data;
            if (index != windowStack.currentIndex()) {
                windowStack.entryAt(index).state = state;
            }
        }
        refreshCurrent(false);
        return index;
    }

    /**
     * After a removal the same index is selected again; an unknown id skips both steps and only
     * refreshes the current window.
     */
    private static void closeWindow(String windowId) {
        int index;
        if ((index = windowStack.findIndex(windowId, false)) >= 0) {
            windowStack.removeAt(index);
            windowStack.selectIndex(index);
        }
        refreshCurrent(false);
    }

    /**
     * The backlight is lit for 10000 ms, which is 10 s. longBacklight false marks this short mode.
     */
    public static void briefBacklightFlash() {
        if (backlightFlash) {
            longBacklight = false;
            display.flashBacklight(10000);
        }
    }

    /**
     * 3600000 ms is one hour, the flash length used while an alert, form or text box is shown.
     * Like the brief flash, it does nothing unless backlightFlash is on.
     */
    private static void longBacklightFlash() {
        if (backlightFlash) {
            longBacklight = true;
            display.flashBacklight(3600000);
        }
    }

    /**
     * Flashes only while this canvas is still the current displayable, so a canvas that has
     * already been replaced does not touch the backlight.
     */
    public static void onCanvasShown(Canvas canvas) {
        if (display.getCurrent() == canvas) {
            briefBacklightFlash();
        }
    }

    /**
     * Switches to the one-hour flash, again only while the canvas is still current.
     */
    public static void onCanvasHidden(Canvas canvas) {
        if (display.getCurrent() == canvas) {
            longBacklightFlash();
        }
    }

    /**
     * setCurrent is skipped when the canvas is already current, but the brief flash runs either
     * way.
     */
    public static void showCanvas(Canvas canvas) {
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        briefBacklightFlash();
    }

    /**
     * Alerts, forms and text boxes use the one-hour flash, while canvases use the 10 s one.
     */
    public static void showAlert(Alert alert) {
        if (display.getCurrent() != alert) {
            display.setCurrent(alert);
        }
        longBacklightFlash();
    }

    public static void showForm(Form form) {
        if (display.getCurrent() != form) {
            display.setCurrent(form);
        }
        longBacklightFlash();
    }

    public static void showTextBox(TextBox textBox) {
        if (display.getCurrent() != textBox) {
            display.setCurrent(textBox);
        }
        longBacklightFlash();
    }

    /**
     * Reacts only to the loading frame's Exit event and always returns 0. After Continue either
     * shows the agreement at step 1, or moves to step 2 and starts login; After Close ends the
     * MIDlet. The loading screen is released for any action of that event.
     */
    public final int onFrameExit(String sourceId, String eventName, String actionName) {
        if (sourceId.equals("FrameLoading") && eventName.equals("Exit")) {
            if (actionName.equals("After Continue")) {
                if (sessionStep == 1) {
                    CallbackList.showAgreement(session, null);
                } else {
                    sessionStep = 2;
                    // Login starts automatically only with Auto Connect on and both the name and
                    // the password non-empty; otherwise the login form shows.
                    if (autoConnect && loginName.length() > 0 && loginPassword.length() > 0) {
                        session.beginLogin(0);
                    } else {
                        LoginForm.show(session);
                    }
                }
            } else if (actionName.equals("After Close")) {
                notifyDestroyed();
            }
            LoadingScreen.release();
        }
        return 0;
    }

    /**
     * Shows the window entry at index as a screen chosen by its type and sets its state to the
     * shown value; key is not read. An entry missing its data or type is dropped and the same
     * index selected again. When no entry comes back for a non-negative index, that slot is
     * removed the same way, and a negative index with no entry does nothing.
     */
    public final int lookup(String key, int index) {
        WindowEntry w;
        if ((w = windowStack.entryAt(index)) != null) {
            if (w.data == null || w.type == null) {
                windowStack.removeAt(index);
                windowStack.selectIndex(index);
            } else if (w.type.equals("FrmFriend")) {
                showCanvas(FriendCanvas.instance);
            } else if (w.type.equals("FrmConnection")) {
                showCanvas(WaitCanvas.instance);
            } else if (w.type.equals("FrmChat")) {
                w.state = 1;
                ChatScreen2.show(this, (Buddy) w.data);
            } else if (w.type.equals("FrmConference")) {
                w.state = 5;
                ChatScreen.openRoom(this, (ChatRoom) w.data);
            } else if (w.type.equals("FrmNotify")) {
                w.state = 3;
                NotifyData data = (NotifyData) w.data;
                // The notify screen is created on first use, and its callback list is reset so
                // this MIDlet is its only listener before the data is shown.
                if (NotifyScreen.instance == null) {
                    NotifyScreen.instance = new NotifyScreen();
                }
                NotifyScreen.instance.callbacks.clearEntries();
                NotifyScreen.instance.callbacks.addIfAbsent(this);
                NotifyScreen.instance.show(data);
                showCanvas(NotifyScreen.instance);
            }
        } else if (index >= 0) {
            windowStack.removeAt(index);
            windowStack.selectIndex(index);
        }
        return 0;
    }
}
