import java.util.Vector;

/**
 * The emoticon table of the emoticon grid and of ChatManager: emoticon i has the code
 * StringTable.get(i), read up to the first number with no text (so it is made before
 * StringTable.release), and the image number i of the image store it extends.
 */
public final class ContactStore extends ResourceLoader {
    public int count;
    private Vector codes = new Vector();

    public ContactStore() {
        String code;
        while ((code = StringTable.get(count)).length() > 0) {
            codes.addElement(code);
            count++;
        }
    }

    public final String nameAt(int index) {
        return (String) codes.elementAt(index);
    }

    public final void release() {
        super.release();
        codes.removeAllElements();
        count = 0;
    }
}
