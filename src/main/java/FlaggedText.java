/**
 * Text value with an on/off flag; starts empty and disabled. A conference member in
 * ChatRoom.members is one: text is the id, enabled tells that the member has joined.
 */
public final class FlaggedText {
  public String text = "";
  public boolean enabled = false;
}
