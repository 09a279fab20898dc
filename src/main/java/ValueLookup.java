public interface ValueLookup {
   /**
    * Receives a CallbackList's int events: the list's name and the value (a timer's ticks, the
    * navigator's selected index). A non-zero result ends the dispatch.
    */
   int lookup(String list, int value);
}
