/*
 * Describes text as font name, size, bold, italic, underline, a style index, a base colour and a
 * palette of colours with a rotating index into it; copyFrom gives another style the same values
 * without sharing colour objects.
 */
import java.util.Vector;

public class TextStyle {
    public String fontName      = "Arial";
    public int    fontSize      = 10;
    public boolean  bold          = false;
    public boolean  italic        = false;
    public boolean  underline     = false;
    public int    styleIndex       = 0;
    public int    nextColorIndex    = 0;
    public RgbColor baseColor;
    public Vector   colors;

    public TextStyle() {
        baseColor = new RgbColor(0, 0, 0);
        // Starts with three colours, so a new style's nextColorIndex of 0 is valid.
        colors = new Vector();
        colors.addElement(new RgbColor(180, 0, 0));
        colors.addElement(new RgbColor(0, 180, 0));
        colors.addElement(new RgbColor(0, 0, 180));
    }

    public static void copyFrom(TextStyle target, TextStyle source) {
        if (target != null && source != null) {
            target.fontName = source.fontName;
            target.fontSize = source.fontSize;
            target.bold     = source.bold;
            target.italic   = source.italic;
            target.underline= source.underline;
            target.styleIndex = source.styleIndex;
            target.nextColorIndex = source.nextColorIndex;
            // Colours are rebuilt from packed values so later changes to the source's colours do
            // not reach the target; source.baseColor must be non-null.
            target.baseColor = new RgbColor(source.baseColor.getPacked());
            target.colors.removeAllElements();
            int count = source.colors.size();
            for (int i = 0; i < count; i++) {
                RgbColor color = (RgbColor)source.colors.elementAt(i);
                // Null colours are skipped, so the target list can be shorter than the source's.
                if (color != null) {
                    target.colors.addElement(new RgbColor(color.getPacked()));
                }
            }
            // nextColorIndex is clamped to 0..size-1, for example 5 with 3 colours gives 2. The
            // upper clamp runs first, so an empty list gives -1 and then 0.
            if (target.nextColorIndex >= target.colors.size()) {
                target.nextColorIndex = target.colors.size() - 1;
            }
            if (target.nextColorIndex < 0) {
                target.nextColorIndex = 0;
            }
        }
    }
}
