/**
 * Receives a CallbackList's string events: the list's name, the event and its text.
 */
public interface FrameListener {
   int onFrameExit(String list, String event, String text);
}
