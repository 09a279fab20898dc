/*
 * Builds a form for editing a TextStyle: format mode, bold/italic/underline, font name and size,
 * one base color and a list of effect colors. show fills the form from the given style and
 * displays the single shared instance. Color entries open ColorPickerScreen, and the picked color
 * comes back through onFrameExit under the frame id passed to the picker. On OK, commandAction
 * writes the form back into the same settings object and reports "After OK" through the frame
 * callbacks. On Cancel it reports "After Cancel" and leaves the style untouched.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class FontSettingScreen
    extends Form
    implements FrameListener, CommandListener, ItemCommandListener
{
    /**
     * Three separate command sets: mainCommands holds OK/Cancel on the whole form, colorCommands
     * hangs on the base color group, and effectCommands hangs on the effect list, so each item
     * offers only its own commands.
     */
    private CommandMenu mainCommands;
    private CommandMenu colorCommands;
    private CommandMenu effectCommands;
    private ChoiceGroup fontStyleChoice;
    private ChoiceGroup fontNameChoice;
    /**
     * Constraint 2 is TextField.NUMERIC and the size limit is 2, so at most "99" can be typed;
     * commandAction still clamps the value to 6..30.
     */
    private TextField fontSizeField = new TextField("Font Size", "10", 2, 2);
    private TextField customFontField = new TextField("Font Name", "", 100, 0);
    private ChoiceGroup formatModeChoice;
    private ChoiceGroup fontColorChoice;
    private ChoiceGroup colorEffectChoice;
    /**
     * Holds the very object passed to show, so OK changes the caller's TextStyle in place rather
     * than a copy.
     */
    public TextStyle settings;
    /**
     * Callbacks registered by show, fired with origin "Exit" and a result string on OK or Cancel.
     */
    private CallbackList frame = new CallbackList("FrameSettingFont");
    /**
     * Shared instance that show creates lazily and reuses on later calls; dispose sets it back to
     * null.
     */
    public static FontSettingScreen instance;

    public FontSettingScreen()
    {
        super("Font Setting");
        mainCommands = new CommandMenu();
        colorCommands = new CommandMenu();
        effectCommands = new CommandMenu();
        // The position in this list is stored as TextStyle.styleIndex, so the order must stay in
        // step with whatever reads that index; show maps any index outside 0..4 to "None".
        String[] formatModes = new String[] {
            "None",
            "Simple",
            "Wild",
            "Fade",
            "Auto Change"
        };
        formatModeChoice = new ChoiceGroup("Format Mode",
            Choice.EXCLUSIVE, formatModes, null);
        append(formatModeChoice);

        String[] styles = new String[] {
            "Bold",
            "Italic",
            "Underline"
        };
        fontStyleChoice = new ChoiceGroup("Font Style",
            Choice.MULTIPLE, styles, null);
        append(fontStyleChoice);
        // Index 3 is not a real font: commandAction and show both treat it as "use the text in
        // customFontField".
        String[] fonts = new String[] {
            "Arial",
            "Times New Roman",
            "Courier New",
            "Custom Font"
        };
        fontNameChoice = new ChoiceGroup("Font Name", Choice.EXCLUSIVE,
            fonts, null);
        append(fontNameChoice);
        append(customFontField);
        append(fontSizeField);
        // Both color groups start empty; show fills them with swatch entries whose labels
        // parseColor can read back.
        fontColorChoice = new ChoiceGroup("Font Color",
            Choice.EXCLUSIVE);
        append(fontColorChoice);
        colorEffectChoice = new ChoiceGroup("Color Effect",
            Choice.EXCLUSIVE);
        append(colorEffectChoice);
        mainCommands.addCommand("OK");
        mainCommands.addCommand("Cancel");
        mainCommands.attach(this, this);
        colorCommands.addCommand("Edit Color");
        // Attached to a single item, so "Edit Color" here arrives in commandAction(Command, Item)
        // with that group as the item.
        colorCommands.attachItem(fontColorChoice, this);
        effectCommands.addCommand("Add Color");
        effectCommands.addCommand("Edit Color");
        effectCommands.addCommand("Delete Color");
        effectCommands.addCommand("Clear Color");
        effectCommands.attachItem(colorEffectChoice, this);
    }

    // index -1 appends; otherwise inserts after index or replaces the entry at index
    private static void appendColorItem(ChoiceGroup choice,
        int index, RgbColor color, boolean inserting)
    {
        // Paints a 16x16 swatch in the color and labels the entry "r,g,b (#hex)". That label is
        // the only place the color is kept, and parseColor recovers it from the part in brackets.
        Image image = Image.createImage(16, 16);
        Graphics g = image.getGraphics();
        CanvasUtil canvas = new CanvasUtil(g);
        g.setGrayScale(0);
        canvas.setColor(color.red, color.green, color.blue);
        g.fillRect(0, 0, 16, 16);
        // an immutable copy: ChoiceGroup.set refuses a mutable image on the host
        image = Image.createImage(image);

        // index -1 always appends, whatever inserting says. For example, with index 2, inserting
        // true puts the entry at position 3, and inserting false overwrites position 2.
        if(index == -1)
        {
            choice.append(new StringBuffer(String.valueOf(color.red))
                .append(",").append(color.green).append(",")
                .append(color.blue).append(" (#").append(color.toHex())
                .append(")").toString(), image);
        }
        else if(inserting)
        {
            choice.insert(index + 1, new StringBuffer(String.valueOf(color.red))
                .append(",").append(color.green).append(",")
                .append(color.blue).append(" (#").append(color.toHex())
                .append(")").toString(), image);
        }
        else
        {
            choice.set(index, new StringBuffer(String.valueOf(color.red))
                .append(",").append(color.green).append(",")
                .append(color.blue).append(" (#").append(color.toHex())
                .append(")").toString(), image);
        }
    }

    /**
     * Takes the text between " (" and the first ")". For a label made by appendColorItem, that
     * text is "#" followed by toHex output. It returns null when the brackets are missing or out
     * of order.
     */
    private static RgbColor parseColor(String str)
    {
        RgbColor retVal = null;
        int open = str.indexOf(" (");
        int close = str.indexOf(")");

        if(open >= 0 && close > open)
        {
            String rag = str.substring(open + 2, close);
            retVal = new RgbColor(rag);
        }
        return retVal;
    }

    /**
     * A negative index means "the current selection". Any exception, such as an index out of range
     * or no selection (getSelectedIndex gives -1), yields null instead of propagating.
     */
    private RgbColor getColorItem(ChoiceGroup choice, int index)
    {
        RgbColor retVal = null;
        try
        {
            if(index < 0)
            {
                index = choice.getSelectedIndex();
            }
            String str = choice.getString(index);
            retVal = parseColor(str);
        }
        catch(Exception ex)
        {
            retVal = null;
        }
        return retVal;
    }

    public final void commandAction(Command command, Displayable d)
    {
        int index;
        String label = command.getLabel();

        if(label.equals("Cancel"))
        {
            frame.invokeStringCallbacks("Exit", "After Cancel");
            return;
        }
        if(label.equals("OK"))
        {
            // Shown with no settings, OK makes a new style from the form.
            if(settings == null)
            {
                settings = new TextStyle();
            }
            settings.bold = fontStyleChoice.isSelected(0);
            settings.italic = fontStyleChoice.isSelected(1);
            settings.underline = fontStyleChoice.isSelected(2);
            index = fontNameChoice.getSelectedIndex();

            // "Custom Font" takes the typed name, or falls back to "Arial" when the field is
            // empty, so fontName is never left empty this way.
            if(index == 3)
            {
                if(customFontField.getString().length() > 0)
                {
                    settings.fontName = customFontField.getString();
                }
                else
                {
                    settings.fontName = "Arial";
                }
            }
            else
            {
                settings.fontName = fontNameChoice.getString(index);
            }
            // The size is parsed with 10 as the fallback, then clamped: "3" becomes 6, "45"
            // becomes 30, and "12" stays 12.
            settings.fontSize = CommonUtils.parseIntOr(fontSizeField.getString(), 10);

            if(settings.fontSize < 6)
            {
                settings.fontSize = 6;
            }
            if(settings.fontSize > 30)
            {
                settings.fontSize = 30;
            }
            settings.styleIndex =
                formatModeChoice.getSelectedIndex();
            // Only entry 0 of the base color group is read. If its label does not parse, the old
            // baseColor is kept.
            RgbColor color = parseColor(fontColorChoice.getString(0));

            if(color != null)
            {
                settings.baseColor = color;
            }
            // The effect colors are rebuilt from scratch in list order. Entries whose labels fail
            // to parse are skipped rather than stored as null.
            settings.colors.removeAllElements();
            int count = colorEffectChoice.size();

            for(index = 0; index < count; index++)
            {
                color = getColorItem(colorEffectChoice, index);
                if(color != null)
                {
                    settings.colors.addElement(color);
                }
            }
            frame.invokeStringCallbacks("Exit", "After OK");
            return;
        }
    }

    public final void commandAction(Command command, Item item)
    {
        String label = command.getLabel();

        // Only the base color group and the effect list carry item commands, so anything that is
        // not fontColorChoice is handled as the effect list.
        if(item == fontColorChoice)
        {
            if(label.equals("Edit Color"))
            {
                ColorPickerScreen.show(this, "FrameFontColorEdit", "Edit Color",
                    getColorItem(fontColorChoice, 0));
            }
        }
        else if(label.equals("Add Color"))
        {
            // New effect colors start from a mid grey (128,128,128). onFrameExit inserts the
            // result after the current selection.
            ColorPickerScreen.show(this, "FrameColorEffectAdd", "Add Color",
                new RgbColor(128, 128, 128));
        }
        else if(label.equals("Edit Color"))
        {
            ColorPickerScreen.show(this, "FrameColorEffectEdit", "Edit Color",
                getColorItem(colorEffectChoice, -1));
        }
        else if(label.equals("Delete Color"))
        {
            // After deleting, selection moves to entry 0. If the list is now empty,
            // setSelectedIndex throws, hasColor stays false, and a placeholder entry is appended.
            boolean hasColor = false;
            int selectedIndex = colorEffectChoice.getSelectedIndex();
            if(selectedIndex >= 0)
            {
                colorEffectChoice.delete(selectedIndex);
                try
                {
                    colorEffectChoice.setSelectedIndex(0, true);
                    if(colorEffectChoice.getSelectedIndex() == 0)
                    {
                        hasColor = true;
                    }
                }
                catch (Exception exception)
                {
                }
                // the effect list is never left empty
                if(!hasColor)
                {
                    appendColorItem(colorEffectChoice, -1, new RgbColor(0), true);
                }
            }
        }
        else if(label.equals("Clear Color"))
        {
            // Clearing leaves one placeholder entry, in line with the rule that the effect list
            // never ends up empty.
            colorEffectChoice.deleteAll();
            appendColorItem(colorEffectChoice, -1, new RgbColor(0), true);
        }
    }

    public final int onFrameExit(String frameId, String origin, String result)
    {
        if(frameId.equals("FrameFontColorEdit") && origin.equals("Exit"))
        {
            if(result.equals("After OK"))
            {
                // The picked color must be read before ColorPickerScreen.release. The form is
                // shown again first, and then the picker is released.
                RgbColor color = new RgbColor(ColorPickerScreen.instance.getColor());
                appendColorItem(fontColorChoice, 0, color, false);
            }
            Main.showForm(this);
            ColorPickerScreen.release();
        }
        else if(frameId.equals("FrameColorEffectAdd") && origin.equals("Exit"))
        {
            if(result.equals("After OK"))
            {
                RgbColor color = new RgbColor(ColorPickerScreen.instance.getColor());
                // Inserts after the selected effect. For example, with entry 1 selected, the new
                // color lands at position 2; with no selection (-1), it is appended.
                appendColorItem(colorEffectChoice, colorEffectChoice.getSelectedIndex(),
                    color, true);
            }
            Main.showForm(this);
            ColorPickerScreen.release();
        }
        else if(frameId.equals("FrameColorEffectEdit") && origin.equals("Exit"))
        {
            if(result.equals("After OK"))
            {
                RgbColor color = new RgbColor(ColorPickerScreen.instance.getColor());
                // Overwrites the selected effect entry in place, keeping its position in the list.
                appendColorItem(colorEffectChoice, colorEffectChoice.getSelectedIndex(),
                    color, false);
            }
            Main.showForm(this);
            ColorPickerScreen.release();
        }
        return 0;
    }

    /**
     * Each call resets the callbacks so that next is the only listener, then loads the form from
     * settings. A null settings skips the loading and shows the form as it last was.
     */
    public static void show(Object next, TextStyle settings)
    {
        if(instance == null)
        {
            instance = new FontSettingScreen();
        }
        instance.frame.clearEntries();
        instance.frame.addIfAbsent(next);
        instance.settings = settings;
        if(instance.settings != null)
        {
            instance.fontStyleChoice.setSelectedIndex(0,
                instance.settings.bold);
            instance.fontStyleChoice.setSelectedIndex(1,
                instance.settings.italic);
            instance.fontStyleChoice.setSelectedIndex(2,
                instance.settings.underline);
            String fontName = instance.settings.fontName;
            int fontSize = instance.settings.fontSize;
            // The name is compared case-insensitively with all four entries, defaulting to index
            // 3. For example, "times new roman" selects index 1, and the field then shows the
            // list's spelling "Times New Roman".
            String lowerName = fontName.toLowerCase();
            int selectedIndex = 3;

            for(int i = 0; i < 4; i++)
            {
                String str = instance.fontNameChoice.getString(i);
                if(str.toLowerCase().equals(lowerName))
                {
                    selectedIndex = i;
                    break;
                }
            }
            // Every entry is set explicitly so the exclusive group ends with exactly selectedIndex
            // chosen.
            for(int i = 0; i < 4; i++)
            {
                instance.fontNameChoice.setSelectedIndex(i, (i == selectedIndex));
            }
            if(selectedIndex >= 0 && selectedIndex < 3)
            {
                fontName = instance.fontNameChoice.getString(selectedIndex);
            }
            instance.fontSizeField.setString(String.valueOf(fontSize));
            instance.customFontField.setString(fontName);
            int fontFormat = instance.settings.styleIndex;

            // A stored styleIndex outside 0..4 would be out of range for the five format modes, so
            // it falls back to "None".
            if(fontFormat < 0 || fontFormat > 4)
            {
                fontFormat = 0;
            }
            instance.formatModeChoice.setSelectedIndex(fontFormat, true);
            instance.fontColorChoice.deleteAll();
            RgbColor color = instance.settings.baseColor;
            // The base color group always holds exactly one entry, at index 0, which is what OK
            // and "Edit Color" read.
            appendColorItem(instance.fontColorChoice, -1, color, false);
            instance.fontColorChoice.setSelectedIndex(0, true);
            int count = 0;
            instance.colorEffectChoice.deleteAll();
            int effectCount = instance.settings.colors.size();

            for(int i = 0; i < effectCount; i++)
            {
                color = (RgbColor)instance.settings.colors.elementAt(i);
                appendColorItem(instance.colorEffectChoice, -1, color, false);
                count++;
            }
            // A style with no effect colors still gets one placeholder entry, so the list has an
            // entry 0 to select on the next line.
            if(count == 0)
            {
                appendColorItem(instance.colorEffectChoice, -1, new RgbColor(0), false);
            }
            instance.colorEffectChoice.setSelectedIndex(0, true);
        }
        Main.showForm(instance);
    }

    /**
     * Releases the command menus and callbacks and drops every reference, so the next show builds
     * a new form.
     */
    public static void dispose()
    {
        if(instance != null)
        {
            FontSettingScreen instance = FontSettingScreen.instance;

            if(instance.frame != null)
            {
                instance.frame.clear();
                instance.frame = null;
            }
            if(instance.mainCommands != null)
            {
                instance.mainCommands.release();
                instance.mainCommands = null;
            }
            if(instance.colorCommands != null)
            {
                instance.colorCommands.release();
                instance.colorCommands = null;
            }
            if(instance.effectCommands != null)
            {
                instance.effectCommands.release();
                instance.effectCommands = null;
            }
            instance.fontStyleChoice = null;
            instance.fontNameChoice = null;
            instance.fontSizeField = null;
            instance.customFontField = null;
            instance.formatModeChoice = null;
            instance.fontColorChoice = null;
            instance.colorEffectChoice = null;
            FontSettingScreen.instance = null;
        }
    }
}
