import java.util.Vector;

/**
 * Paging state: pageIndex and pageSize start at zero over an empty item list.
 */
public final class PageState {
	public int pageIndex = 0;
	public int pageSize = 0;
	public Vector items = new Vector();
}
