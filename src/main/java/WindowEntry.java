/**
 * One open window of the NavigatorView stack: its id ("chat-" name, "conf-" room, "notify-" name,
 * "system-..."), its type ("FrmFriend", "FrmConnection", "FrmChat", "FrmConference", "FrmNotify"),
 * the object it shows, and its state: 0 friend list, 3 connection, chat 1 shown / 2 unseen, notify
 * 3 / 4, conference 5 / 6.
 */
public final class WindowEntry {
    public String id;
    public String type;
    public Object data;
    public int state;

    public WindowEntry(String id, String type, Object data, int state) {
        this.id = id;
        this.type = type;
        this.data = data;
        this.state = state;
    }
}
