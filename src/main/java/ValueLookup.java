public interface ValueLookup {
   /**
    * Implementations return an int for key, or fallback when they have none to give.
    */
   int lookup(String key, int fallback);
}
