import java.util.Vector;

/**
 * A line of items: height and width start at zero over an empty item list.
 */
public final class PageState {
	public int height = 0;
	public int width = 0;
	public Vector items = new Vector();
}
