/**
 * Pairs a label, empty by default, with its own LayoutGroup.
 */
public final class Section {
    public String label;
    public LayoutGroup layout;

    public Section() {
        label  = "";
        layout = new LayoutGroup();
    }
}
