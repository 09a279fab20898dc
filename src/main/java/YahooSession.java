import java.util.Vector;

/**
 * The messenger session: owns the socket (connection), the packet builder (encoder) and the
 * friend list (store). It listens to the login form ("FrameLogin") and the screens it opens from
 * there, to the wait screen ("FrameWait"), to the socket's events ("SockClient") and, one message
 * per "Arrival", to the server's packets; it signs in, keeps the friend list and presence, routes
 * chat lines, typing notices, contact requests and friend list acks, hands conference packets to
 * Main.conferenceHandler, and logs off.
 */
public final class YahooSession implements FrameListener, StreamCallback, Runnable {
    public SocketClient connection = new SocketClient();
    public YmsgPacketBuilder encoder = new YmsgPacketBuilder();
    public BuddyStore store = new BuddyStore();
    private KeyValueMessage message = new KeyValueMessage(this, CommonUtils.fromAsciiBytes(AppInfo.headerBytes));
    /** The status sent with the logon, kept for Reconnect. */
    private int logonStatus;
    /** Set while a log off is under way: the socket closing then ends the session quietly. */
    private boolean loggingOff;
    /** The connection the log off closes: a new log on may replace connection before run starts. */
    private SocketClient closing;

    /** Texts of the standard away states 1..9, as the status screen names them (2 is plain busy). */
    private static final String[] AWAY_TEXTS = { "", "Be Right Back", "", "Not At Home", "Not At My Desk",
            "Not In The Office", "On The Phone", "On Vacation", "Out To Lunch", "Stepped Out" };

    /**
     * Opens a new connection to Main.serverHost:Main.serverPort with a fresh friend list; status is
     * the status sent with the logon.
     */
    public final void beginLogin(int status) {
        logonStatus = status;
        loggingOff = false;
        connection.dispose();
        connection = new SocketClient();
        connection.listeners.addIfAbsent(this);
        store = new BuddyStore();
        store.loginName = Main.loginName;
        store.domain = Main.serverHost;
        encoder.reset();
        encoder.username = Main.loginName;
        encoder.password = Main.loginPassword;
        Main.sessionStep = 3;
        WaitCanvas.show(this, 0, "Connecting", "Connecting to " + Main.serverHost + ":" + Main.serverPort);
        WaitCanvas.instance.hasOverlay = true;
        Main.openConnectionWindow();
        connection.connect(Main.serverHost, Main.serverPort);
    }

    /** Sends the status chosen on the status screen. */
    public final void sendPresence() {
        connection.send(encoder.buildStatusUpdate(Main.defaultStatus, Main.defaultStatusText, Main.defaultBusy));
    }

    /** Logs off; the session ends, back at the login form, when the socket closes. */
    public final void closeSession() {
        loggingOff = true;
        closing = connection;
        connection.send(encoder.buildLogoff());
        new Thread(this).start();
    }

    /** Closes the socket once the log off has been written (at most about 3 s later). */
    public final void run() {
        SocketClient client = closing;
        Vector queue = SocketClient.getSendQueue(client);
        try {
            for (int i = 0; i < 30 && !queue.isEmpty(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        client.closeByClient();
    }

    public final void dispose() {
        connection.dispose();
        encoder.dispose();
        message.release();
        store = null;
    }

    /** Typing notice to id. */
    public final void sendTyping(String id) {
        connection.send(encoder.buildTypingNotification(encoder.username, id));
    }

    /** Chat line (or "<ding>", a buzz) to id. */
    public final void sendChatMessage(String id, String text) {
        connection.send(encoder.buildChatMessage(id, text));
    }

    public final void addFriend(String id, String message, String group) {
        connection.send(encoder.buildAddBuddy(id, message, group, "", ""));
    }

    public final void removeFriend(String id, String group) {
        connection.send(encoder.buildRemoveBuddy(id, group));
    }

    public final void ignoreFriend(String id, boolean ignore) {
        connection.send(encoder.buildIgnoreBuddy(id, ignore));
    }

    /** offline true keeps the user permanently offline to id. */
    public final void stealthFriend(String id, boolean offline) {
        connection.send(encoder.buildStealthSetting(id, offline));
    }

    public final void moveFriend(String id, String oldGroup, String newGroup) {
        connection.send(encoder.buildMoveBuddy(id, oldGroup, newGroup));
    }

    public final void approveContact(String id) {
        connection.send(encoder.buildApproveContact(id));
    }

    public final void rejectContact(String id, String message) {
        connection.send(encoder.buildRejectContact(id, message));
    }

    public final void renameGroup(String oldName, String newName) {
        connection.send(encoder.buildRenameGroup(oldName, newName));
    }

    public final int onFrameExit(String list, String event, String text) {
        if (list.equals("FrameLogin")) {
            if (text.equals("After Connect")) {
                beginLogin(0);
            } else if (text.equals("After Setting")) {
                SettingForm.show(this);
            } else if (text.equals("After Status")) {
                StatusScreen.show(this);
            } else if (text.equals("After System Info")) {
                CallbackList.showSystemInfo(this);
            } else if (text.equals("After About")) {
                CallbackList.showAbout(this);
            } else if (text.equals("After Close")) {
                Main.shutdown(true, true);
            }
        } else if (list.equals("FrameSetting") || list.equals("FrameStatus") || list.equals("FrameInfo")) {
            // the screens opened from the login form (and the first run's agreement) go back to it
            SettingForm.dispose();
            Main.closeForms(false);
            LoginForm.show(this);
        } else if (list.equals("FrameWait")) {
            if (text.equals("After Reconnect")) {
                beginLogin(logonStatus);
            } else {
                // Cancel, Close and Force Close
                connection.disconnect();
                endSession(null, null);
            }
        } else if (list.equals("SockClient")) {
            if (event.equals("Connecting") || event.equals("Connected")) {
                if (Main.sessionStep == 3 && WaitCanvas.instance != null) {
                    WaitCanvas.instance.setMessage(event + " " + Main.serverHost + ":" + Main.serverPort);
                }
                if (event.equals("Connected")) {
                    connection.send(encoder.buildIdentityPacket());
                }
            } else if (loggingOff) {
                endSession(null, null);
            } else {
                // the line dropped or could not be opened
                if (Main.sessionStep == 4) {
                    Main.soundPlayer.playDisconnect();
                }
                endSession("Disconnected", text);
            }
        } else {
            CommonUtils.log(list + "," + event + "," + text);
        }
        return 0;
    }

    /**
     * The socket's "Arrival": reads and handles one message. 2 tells the socket the read failed.
     */
    public final int onCallback(String list, String event, Object data) {
        if (message.read((SocketClient) data) != 1) {
            return 2;
        }
        KeyValueList f = message.fields;
        int svc = message.service;
        switch (svc) {
            case 0x57: // AUTH: the challenge
                if (message.get("94") != null && Main.sessionStep == 3) {
                    encoder.keys = message.keyBytes;
                    byte[] logon = encoder.buildLogon(message, logonStatus);
                    if (logon == null) {
                        connection.disconnect();
                        endSession("Sign In Failed", CommonUtils.buffer.toString());
                    } else {
                        connection.send(logon);
                        WaitCanvas.instance.setMessage("Sign in " + encoder.username);
                    }
                }
                break;
            case 0x54: // AUTHRESP from the server: the logon was refused
                connection.disconnect();
                String code = f.get("66");
                endSession("Sign In Failed", "13".equals(code) ? "Invalid password" : "3".equals(code) ? "Invalid Yahoo ID" : "Error " + code);
                break;
            case 0xF1: // LIST: the friend list, which also means logged on
                readFriendList(f);
                if (Main.sessionStep != 4) {
                    Main.sessionStep = 4;
                    store.startDate = System.currentTimeMillis();
                    if (FriendCanvas.instance == null) {
                        FriendCanvas.instance = new FriendCanvas();
                    }
                    // the menus are set before the friend list is shown: the host's display thread
                    // reads a screen's commands while it shows it
                    Main.refreshUi();
                    Main.closeConnectionWindow();
                    Main.windowStack.selectIndex(Main.openFriendListWindow());
                    sendPresence();
                }
                refreshFriends();
                break;
            case 0xF0: // presence: initial list, a friend logs on or off, changes status
            case 0x01:
            case 0x02:
            case 0xC6:
                readPresence(f, svc);
                break;
            case 0x06: { // MESSAGE, one per key 4
                Vector parts = KeyValueList.split(f, "4");
                for (int i = 0; i < parts.size(); i++) {
                    KeyValueList p = (KeyValueList) parts.elementAt(i);
                    String from = p.get("4");
                    String text = p.get("14");
                    if (from != null && text != null && accepts(from)) {
                        Buddy buddy = store.findOrCreate(from);
                        store.addLine(buddy, text, from);
                        if (text.equals("<ding>")) {
                            Main.soundPlayer.playBuzz();
                        } else {
                            Main.soundPlayer.playMessage();
                        }
                        Main.openChatWindow(buddy);
                    }
                }
                refreshFriends();
                break;
            }
            case 0x4B: { // TYPING
                Buddy buddy = store.findFriend(f.get("4"));
                if ("TYPING".equals(f.get("49")) && "1".equals(f.get("13")) && buddy != null && accepts(buddy.friendId)) {
                    buddy.typingTime = System.currentTimeMillis();
                    if (ChatScreen2.instance != null && ChatScreen2.instance.isShown()) {
                        ChatScreen2.instance.repaint();
                    }
                }
                break;
            }
            case 0xD6: { // contact request (no key 13), or the answer to the user's own request
                String from = f.get("4");
                String answer = f.get("13");
                String text = f.get("14");
                if (from != null && !store.ignoreList.contains(from)) {
                    Vector lines = new Vector();
                    lines.addElement("<blue>From: <black>" + from);
                    if (text != null && text.length() > 0) {
                        lines.addElement(text);
                    }
                    Vector events = new Vector();
                    events.addElement(from);
                    notify(answer == null ? 2 : 1, answer == null ? "Contact Request"
                            : answer.equals("1") ? "Contact Approved" : "Contact Rejected", lines, events);
                }
                break;
            }
            case 0x83: // friend list acks
            case 0x84:
            case 0x85:
            case 0xB9:
            case 0xE7:
            case 0x89:
                readAck(f, svc);
                break;
            default:
                if (svc >= 23 && svc <= 29) {
                    Main.conferenceHandler.handleServerMessage(message);
                    if (svc == 24 || svc == 28) {
                        Main.soundPlayer.playNotify();
                    } else if (svc == 29) {
                        Main.soundPlayer.playConference();
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Groups (65) with their friends (7, 317=2 when stealth-blocked) in the 319 sections, then the
     * ignored ids (7) in the 320 section.
     */
    private void readFriendList(KeyValueList f) {
        String section = "";
        String group = "";
        Buddy buddy = null;
        for (int i = 0; i < f.keys.size(); i++) {
            String key = (String) f.keys.elementAt(i);
            String value = (String) f.values.elementAt(i);
            if (key.equals("300")) {
                section = value;
            } else if (key.equals("65")) {
                group = value;
                store.addGroup(group);
            } else if (key.equals("7")) {
                if (section.equals("320")) {
                    mark(store.ignoreList, value, true);
                } else {
                    buddy = store.addBuddy(group, value);
                }
            } else if (key.equals("317") && buddy != null) {
                buddy.offline = value.equals("2");
                mark(store.stealthList, buddy.friendId, buddy.offline);
            }
        }
    }

    /**
     * One friend per key 7: 10 the status (0 available, 1..9 away states, 12 invisible, 99
     * custom, 999 idle), 19 the custom text, 47 1 busy or 2 idle, 13=0 offline; LOGOFF (0x02)
     * takes the friend offline. The initial list (0xF0) plays no sound.
     */
    private void readPresence(KeyValueList f, int svc) {
        Vector parts = KeyValueList.split(f, "7");
        for (int i = 0; i < parts.size(); i++) {
            KeyValueList p = (KeyValueList) parts.elementAt(i);
            Buddy buddy = store.findFriend(p.get("7"));
            if (buddy == null) {
                continue;
            }
            boolean wasOnline = buddy.isOnline();
            int state = CommonUtils.parseIntOr(p.get("10"), 0);
            int away = CommonUtils.parseIntOr(p.get("47"), 0);
            buddy.status = svc == 0x02 || state == 12 || "0".equals(p.get("13")) ? 3
                    : state == 999 || away == 2 ? 4 : state == 0 || state == 99 && away == 0 ? 1 : 5;
            buddy.statusText = buddy.status == 3 ? "" : state == 99 ? CommonUtils.defaultString(p.get("19"), "")
                    : state > 0 && state < AWAY_TEXTS.length ? AWAY_TEXTS[state] : "";
            BuddyStore.refreshRow(buddy);
            if (svc != 0xF0 && wasOnline != buddy.isOnline()) {
                if (wasOnline) {
                    Main.soundPlayer.playOffline();
                } else {
                    Main.soundPlayer.playOnline();
                }
            }
        }
        refreshFriends();
    }

    /**
     * The server's answer to add (0x83), remove (0x84), ignore (0x85), stealth (0xb9), move (0xe7)
     * and group rename (0x89): 66=0 applies it to the store, another 66 is reported.
     */
    private void readAck(KeyValueList f, int svc) {
        String id = f.get("7");
        String code = f.get("66");
        if (code != null && !code.equals("0")) {
            Vector lines = new Vector();
            lines.addElement("<blue>Friend: <black>" + CommonUtils.defaultString(id, f.get("65")));
            lines.addElement("<red>Refused by the server, error " + code);
            notify(1, "Friend List", lines, null);
            return;
        }
        if (id == null && svc != 0x89) {
            return;
        }
        if (svc == 0x83 || svc == 0xE7) {
            // a "not friend" added, or a friend moved, keeps its buddy (chat and presence)
            String group = f.get(svc == 0x83 ? "65" : "264");
            Buddy buddy = store.removeFriend(svc == 0x83 ? ":::Not Friend::" : f.get("224"), id);
            if (buddy == null) {
                store.addBuddy(group, id);
            } else {
                buddy.group = group;
                store.addGroup(group).add(buddy);
            }
        } else if (svc == 0x84) {
            store.removeFriend(f.get("65"), id);
        } else if (svc == 0x85) {
            mark(store.ignoreList, id, "1".equals(f.get("13")));
        } else if (svc == 0xB9) {
            boolean offline = "1".equals(f.get("31"));
            mark(store.stealthList, id, offline);
            Buddy buddy = store.findFriend(id);
            if (buddy != null) {
                buddy.offline = offline;
            }
        } else {
            SortedEntryList group = store.findGroup(f.get("65"));
            String name = f.get("67");
            if (group != null && name != null) {
                BuddyStore.setLabel(group, name);
                for (int i = 0; i < group.entries.size(); i++) {
                    group.get(i).group = name;
                }
            }
        }
        refreshFriends();
    }

    /** Whether a message from id is shown: not ignored, and a friend when "Ignore not Friend" is on. */
    private boolean accepts(String id) {
        Buddy buddy = store.findFriend(id);
        return !store.ignoreList.contains(id)
                && (!Main.ignoreNotFriend || buddy != null && !buddy.group.equals(":::Not Friend::"));
    }

    private static void mark(Vector list, String id, boolean on) {
        list.removeElement(id);
        if (on) {
            list.addElement(id);
        }
    }

    private static void notify(int type, String title, Vector lines, Vector events) {
        Main.soundPlayer.playNotify();
        CallbackList.postNotify(null, type, false, title, lines, events);
    }

    private static void refreshFriends() {
        if (FriendCanvas.instance != null) {
            FriendCanvas.instance.refreshList(true);
        }
    }

    /**
     * Leaves the session: closes its windows, screens and conferences, then shows the login form
     * (title null) or the wait screen with the title and text, Reconnect and Close.
     */
    private void endSession(String title, String text) {
        loggingOff = false;
        Main.sessionStep = 2;
        String[] types = { "FrmFriend", "FrmChat", "FrmConference", "FrmNotify", title == null ? "FrmConnection" : "" };
        for (int i = 0; i < types.length; i++) {
            Main.windowStack.removeByType(types[i]);
        }
        // the display switches to the next screen on its event thread: the old screens are released
        // after that, so none is painted released (the wait screen's paint takes that anyway)
        if (title == null) {
            LoginForm.show(this);
            WaitCanvas.dispose();
        } else {
            WaitCanvas.show(this, 6, title, text);
            WaitCanvas.instance.hasOverlay = true;
            Main.openConnectionWindow();
        }
        Main.display.callSerially(new Runnable() {
            public void run() {
                Main.closeScreens(false);
                Main.closeForms(false);
            }
        });
        Main.conferenceHandler.chatRooms = new ConferenceRegistry();
    }
}
