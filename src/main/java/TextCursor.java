/**
 * One wrapped line of MultiTapTextCanvas's text.
 */
final class TextCursor {
 /**
  * The line's characters as drawn; a line break that ends the line is not kept here.
  */
 StringBuffer buffer = new StringBuffer();
 /**
  * How many characters of the text the line covers, counting a line break that ends it.
  */
 int offset = 0;
}
