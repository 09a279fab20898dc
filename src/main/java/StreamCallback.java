/**
 * Receives a CallbackList's stream events: the list's name, the event and the object it carries.
 */
public interface StreamCallback {
   int onCallback(String list, String event, Object data);
}
