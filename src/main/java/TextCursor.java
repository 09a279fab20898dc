/**
 * Holds a text buffer and an offset into it.
 */
final class TextCursor {
 /**
  * The offset is an index into buffer; nothing here keeps it in range.
  */
 StringBuffer buffer = new StringBuffer();
 /**
  * The current offset in the StringBuffer. 
  */
 int offset = 0;
}
