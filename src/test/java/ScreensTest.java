/*
 * Drives the running MIDlet through Host from the logged-off login form, and calls a few static
 * drawing and date helpers directly. Each test that opens the login form presses soft-key or item
 * commands, waits for the expected screen class, and ends back on the login form so the next test
 * starts in the same place. Private state is read by reflection (ChatScreen3's chatView), and
 * painting is checked by comparing image pixels with RGB constants.
 */
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** The login form's commands, System Info, About, Check Date, the colour picker, CanvasUtil and DateFormatter. */
public class ScreensTest {
    /**
     * Blocks until a screen of that class is current; fails after Host.await's timeout if another
     * screen stays.
     */
    static Displayable open(String command, Class screen) throws Exception {
        Host.command(command);
        return Host.awaitScreen(screen);
    }

    /**
     * Returns row i's laid-out line object itself, so systemInfoAndRunGc can compare rows by
     * identity to tell which were rebuilt.
     */
    static LayoutGroup row(int i) throws Exception {
        java.lang.reflect.Field f = ChatScreen3.class.getDeclaredField("chatView");
        f.setAccessible(true);
        return ((T9ListBox) f.get(ChatScreen3.instance)).getEntry(i).layout;
    }

    /** The painter items (T text, C colour, B bold ...) of a row of the info screen. */
    static Vector items(int r) throws Exception {
        // Flattens the painter codes of every item in the row into one list, so tests can check
        // membership and order.
        LayoutGroup g = row(r);
        Vector v = new Vector();
        for (int i = 0; i < g.size(); i++) v.addAll(g.itemAt(i).items);
        return v;
    }

    static int[] pixels(Image img) {
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        // Drops the alpha byte so pixels compare equal to plain 0xRRGGBB constants.
        for (int i = 0; i < p.length; i++) p[i] &= 0xffffff;
        return p;
    }

    @Test
    public void loginFormCommands() throws Exception {
        Host.loginForm();
        assertEquals("[Connect, Close, Status, Setting, System Info, About]", Host.labels().toString());
        // An empty ID makes Connect show an alert instead of logging on.
        Host.type("Yahoo ID", "");
        assertEquals("Please enter Yahoo ID and Password!", ((Alert) open("Connect", Alert.class)).getString());
        open("OK", LoginForm.class);
        open("Status", StatusScreen.class);
        open("Cancel", LoginForm.class);
    }

    @Test
    public void systemInfoAndRunGc() throws Exception {
        Host.loginForm();
        open("System Info", ChatScreen3.class);
        assertEquals("[Close, Run GC]", Host.labels().toString());
        Vector rows = Host.rows(ChatScreen3.instance), before = new Vector();
        assertTrue(rows.get(0).toString().matches("Java Time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(rows.contains("Platform: MicroEmulator-2.0"));
        for (int i = 0; i < rows.size(); i++) before.addElement(row(i));
        Host.command("Run GC");
        // new Max and Free Memory lines; every row keeps its label
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.get(i).toString().split(":")[0], Host.rows(ChatScreen3.instance).get(i).toString().split(":")[0]);
            // Rows 6 and 8 must be new objects after Run GC, and every other row the identical
            // object.
            assertEquals(i == 6 || i == 8, before.get(i) != row(i));
        }
        open("Close", LoginForm.class);
    }

    @Test
    public void aboutInColoursAndBoldWithItsAgreement() throws Exception {
        Host.loginForm();
        open("About", ChatScreen3.class);
        // <#ff0000><b><u>: red (in the low byte), bold, underlined; then <b><blue>Sam Doe
        assertTrue(items(0).containsAll(Arrays.asList("C255", "B1", "U1", "TPocketline Yahoo")));
        Vector v = items(7);
        // The three items just before the text "Sam Doe" must hold bold and the colour code
        // 0xff0000, written in decimal as "C16711680".
        assertTrue(v.subList(v.indexOf("TSam Doe") - 3, v.indexOf("TSam Doe")).containsAll(Arrays.asList("B1", "C" + 0xff0000)));
        // Painting must not throw with these items; the image itself is not inspected.
        Host.paint();
        Host.command("Agreement");
        assertEquals("[Agree]", Host.labels().toString());
        Host.command("Agree");
        assertEquals("[Agreement, Close]", Host.labels().toString());
        open("Close", LoginForm.class);
    }

    @Test
    public void checkDateAppliesTimeFixed() throws Exception {
        Host.loginForm();
        open("Setting", SettingForm.class);
        // Parses the alert's exact text, a "Current Date" line followed by the time, in GMT so the
        // result can be compared with epoch millis.
        SimpleDateFormat f = new SimpleDateFormat("'Current Date\n'yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (int offset : new int[] {7, 0}) {
            Host.type("Time Fixed", String.valueOf(offset));
            Host.itemCommand("Time Fixed", "Check Date");
            long shown = f.parse(((Alert) Host.awaitScreen(Alert.class)).getString()).getTime();
            // Offset 7 means 7 * 3600000 = 25200000 ms ahead of now; 5000 ms absorbs the time
            // between the check and the alert.
            assertEquals(System.currentTimeMillis() + offset * 3600000L, shown, 5000);
            open("OK", SettingForm.class);
        }
        open("Cancel", LoginForm.class);
    }

    @Test
    public void colourPickerBarsFollowKeys() throws Exception {
        Host.loginForm();
        open("Setting", SettingForm.class);
        open("Font Setting", FontSettingScreen.class);
        Host.itemCommand("Font Color", "Edit Color");
        ColorPickerScreen p = (ColorPickerScreen) Host.awaitScreen(ColorPickerScreen.class);
        // 2/5/8 pick red/green/blue, 0 sets 128, # +20, 3 +1, 7 -10, * -20, 4 -5
        for (char k : "20#350780**4".toCharArray()) Host.key(k);
        // Keys run on the display thread, hence the wait. Red 128+20+1 = 149, green 128-10 = 118,
        // blue 128-20-20-5 = 83.
        Host.await("the keys", () -> p.getColor() == RgbColor.pack(149, 118, 83));
        Image img = Host.paint();
        // Each bar scales its channel to 38 pixels with integer division: red 149*38/255 = 22,
        // green 17, blue 12.
        int[] px = pixels(img), ends = {149 * 38 / 255, 118 * 38 / 255, 83 * 38 / 255}, bars = {0xff0000, 0xff00, 0xff};
        for (int i = 0; i < 3; i++) {
            // bar i starts at x 30 on a box that is white for the selected channel
            int at = (img.getHeight() - 42 + 16 * i) * img.getWidth() + 30 + ends[i];
            assertEquals(bars[i], px[at - 1]);
            assertEquals(i == 2 ? 0xffffff : 0x808080, px[at]);
        }
        open("OK", FontSettingScreen.class);
        open("Cancel", SettingForm.class);
        open("Cancel", LoginForm.class);
    }

    @Test
    public void titleBarAndWrapping() throws Exception {
        Host.startMidlet();
        Image img = Image.createImage(120, 80);
        Graphics g = img.getGraphics();
        int h = CanvasUtil.drawTitle(g, "Title", 120), px[] = pixels(img);
        assertTrue(h >= 20 && h > Font.getFont(0, Font.STYLE_BOLD, 0).getHeight());
        // The title colour reaches row h-1 and white starts at row h, so h is exactly the bar's
        // height.
        assertEquals(0x0b369d, px[(h - 1) * 120 + 119]);
        assertEquals(0xffffff, px[h * 120 + 119]);
        Vector lines = new Vector();
        // wrapText must clear this entry, or the join below would start with it.
        lines.addElement("stale");
        CanvasUtil.wrapText(g, "one two three four five\nabcdefghijklmnopqrstuvwxyz0123456789", lines, 60);
        for (Object l : lines) assertTrue(l + " fits", g.getFont().stringWidth((String) l) <= 60);
        // cut at spaces and the newline, the long word anywhere
        String all = String.join("|", lines), word = all.substring(24);
        // "one two three four five" is 23 characters, so the first 24 include the separator after
        // it; removing separators from the rest restores the long word.
        assertEquals("one two three four five abcdefghijklmnopqrstuvwxyz0123456789", all.replace('|', ' ').substring(0, 24) + word.replace("|", ""));
        assertTrue(all.indexOf('|') < 23 && word.contains("|"));
    }

    @Test
    public void dateFormatMovesByHourOffset() {
        assertEquals("1970-01-01 00:00:00", DateFormatter.format(0L, 0, 18));
        assertEquals("2027-01-01 03:05:09", DateFormatter.format(1798747509000L, 7, 18)); // 2026-12-31 20:05:09 GMT
        // 3 h - 5 h gives -2 h, so the date falls before the epoch, at 22:00 of the previous day.
        assertEquals("1969-12-31 22:00:00", DateFormatter.format(3 * 3600000L, -5, 18));
    }
}
