/*
 * Holds one notification's title, message, event and action vectors and its own callback list.
 * Each instance is named Notify-n from a shared counter, so the first is Notify-0 and the next
 * Notify-1; that name keys its notify window.
 */
import java.util.Vector;

public final class NotifyData {

    public int type;

    public CallbackList frame;

    public String name;

    public int selectedIndex;

    public int selectedSegment;

    public String title;

    public Vector messages;

    public Vector events;

    public Vector actions;

    private static int counter = 0;

    public NotifyData() {
        this.type = 0;
        this.frame = new CallbackList("NotifyObject");
        this.name = "";
        this.selectedIndex = 0;
        this.selectedSegment = 0;
        this.title = "";
        this.messages = new Vector();
        this.events = new Vector();
        this.actions = new Vector();
        this.name = new StringBuffer("Notify-").append(counter).toString();
        counter++;
    }
}
