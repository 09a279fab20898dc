/**
 * Text value with an on/off flag; starts empty and disabled.
 */
public final class FlaggedText {
  public String text = "";
  public boolean enabled = false;
}
