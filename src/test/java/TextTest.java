/*
 * Checks ChatManager's markup parser by flattening each LayoutGroup into a string of its items. It
 * also checks the About and Agreement screens by sampling painted pixels for red and blue, how an
 * incoming message is formatted, and the emoticon picker in a chat and in the typing box. All
 * tests share one peer, max, opened after the MIDlet starts and closed after the last test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Markup to LayoutGroups (ChatManager), the info screens, chat text and the emoticon picker. */
public class TextTest {
    /**
     * Peer shared by every test in this class.
     */
    static Peer max;

    @BeforeClass
    public static void peer() throws Exception {
        Host.startMidlet();
        max = new Peer("max", "secret");
    }

    @AfterClass
    public static void close() throws Exception {
        max.close();
    }

    /** The lines' items: "," between items, "|" between lines. */
    static String items(LayoutGroup g) {
        StringBuffer b = new StringBuffer();
        // For a group with lines [Ta, M0] and [Tb], this gives "Ta,M0|Tb". A null group gives null
        // rather than "".
        for (int i = 0; g != null && i < g.size(); i++) {
            for (int j = 0; j < g.itemAt(i).items.size(); j++) b.append(j > 0 ? "," : i > 0 ? "|" : "").append(g.itemAt(i).items.elementAt(j));
        }
        return g == null ? null : b.toString();
    }

    static String markup(String s) {
        return items(Main.chatManager.parseMarkup(s));
    }

    @Test
    public void parserRules() throws Exception {
        ChatManager cm = Main.chatManager;
        // Closing a colour tag adds no item of its own: the next item after "</blue>" is the
        // colour of the next tag.
        assertEquals("C255,Ta,C16711680,Tb,C65280,Tc,C32768,Td,C0,Te", markup("<red>a<blue>b</blue><#00ff00>c</#00ff00><green>d<black>e"));
        assertEquals("B1,Tb,B0,I1,Ti,I0,U1,Tu", markup("<b>b</b><i>i</i><u>u</u>"));
        // The face becomes a "G" item, and closing the font resets both "S" and "G" to 0.
        assertEquals("S20,G32,Tbig,S0,G0,Ts", markup("<font size=\"20\" face=\"Courier\">big</font>s"));
        // ChatTypingScreen's style 1 with bold and italic, then a palette colour
        assertEquals("C255,S10,B1,I1,Thi,S0,B0,I0,T!,C32768,Tg", markup("\u001b[#ff0000m<font face=\"Arial\" size=\"10\">\u001b[1m\u001b[2mhi\u001b[x2m\u001b[x1m</font>!\u001b[34mg"));
        // ALT and FADE each contribute only their first colour as a "C" item.
        assertEquals("C255,Ta,C16711680,Tf", markup("<ALT #ff0000,#00ff00>a</ALT><FADE #0000ff,#00ff00>f</FADE>"));
        LayoutGroup emo = cm.parseMarkup("a :) >:D< :((");
        // Each emoticon code becomes an "M" item, and the text between codes stays as "T" items.
        assertEquals("Ta ,M0,T ,M5,T ,M19", items(emo));
        assertEquals(17, emo.height);
        // An unknown tag and a lone "<" are kept as literal text.
        assertEquals("T<x> 1 < 2", markup("<x> 1 < 2"));
        assertNull(markup(""));
        // A CRLF pair yields a single "N" item.
        assertEquals("N", markup("\r\n"));
        String words = "word word word word word word word word word word word word word word word word";
        LayoutGroup wrapped = cm.parseMarkup(words);
        assertTrue(wrapped.size() > 1);
        // Wrapping splits the words over several lines, each within lineWidth, without losing or
        // changing any text.
        for (int i = 0; i < wrapped.size(); i++) assertTrue(wrapped.itemAt(i).width <= cm.lineWidth);
        assertEquals(words, Host.text(wrapped));
        // dialog rows with user names: colours and bold stay, fonts and emoticons do not
        String chat = "<red><b>x</b> :) <font size=\"20\">y";
        cm.htmlEnabled = false;
        try {
            assertEquals("C255,B1,Tx,B0,T :) y", markup(chat));
        } finally {
            cm.htmlEnabled = true;
        }
        // Main.formatChat is static and shared across tests, so the old value is restored in
        // finally.
        boolean format = Main.formatChat;
        try {
            Main.formatChat = true;
            // formatMessage follows formatChat: when it is on, emoticons and fonts are kept; when
            // it is off, all tags are stripped to plain text.
            assertEquals("C255,B1,Tx,B0,T ,M0,T ,S20,Ty", items(cm.formatMessage(chat)));
            Main.formatChat = false;
            assertEquals("Tx :) y", items(cm.formatMessage(chat)));
        } finally {
            Main.formatChat = format;
        }
    }

    /** Whether the painted screen shows red and blue below its title. */
    static boolean redAndBlue() {
        Image img = Host.paint();
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int found = 0;
        // Starts 20 rows down to skip the title. Bit 1 is set by a pure red pixel and bit 2 by a
        // pure blue one, so found is 3 only when both appear.
        for (int i = img.getWidth() * 20; i < px.length; i++) found |= (px[i] & 0xffffff) == 0xff0000 ? 1 : (px[i] & 0xffffff) == 0xff ? 2 : 0;
        return found == 3;
    }

    /** About and Agreement (from the login form) paint their red and blue lines; Agree goes back to About. */
    @Test
    public void aboutAndAgreementShowTheirLines() throws Exception {
        Host.loginForm();
        Host.command("About");
        Host.awaitScreen(ChatScreen3.class);
        Host.await("About in red and blue", TextTest::redAndBlue);
        Host.command("Agreement");
        Host.await("Agreement", () -> Host.labels().contains("Agree"));
        assertTrue(redAndBlue());
        Host.command("Agree");
        // About is recognised as the screen again by its Agreement command.
        Host.await("About again", () -> Host.labels().contains("Agreement"));
        Host.command("Close");
        Host.awaitScreen(LoginForm.class);
    }

    /** A message with bold, a colour and an emoticon is formatted, and plain with Format Chat off. */
    @Test
    public void chatTextFormattedUnlessFormatChatOff() throws Exception {
        Host.logOn("lou");
        Buddy m = Main.session.store.findFriend("max");
        boolean format = Main.formatChat;
        try {
            Main.formatChat = true;
            max.send(6, "1", "max", "5", "lou", "14", "<b>hi</b> <red>x :)");
            Host.await("max's line", () -> m.entryCount() == 1);
            assertEquals("C255,B1,Tmax: ,C0,Thi,B0,T ,C255,Tx ,M0", items(m.entryAt(0).list));
            Main.formatChat = false;
            max.send(6, "1", "max", "5", "lou", "14", "<b>hi</b> <red>x :)");
            Host.await("max's second line", () -> m.entryCount() == 2);
            assertEquals("Tmax: hi x :)", items(m.entryAt(1).list));
        } finally {
            Main.formatChat = format;
        }
    }

    /** Key 1 in a chat opens the picker, OK sends the chosen code; in the typing screen OK inserts it. */
    @Test
    public void emoticonPickerInsertsCode() throws Exception {
        Host.logOn("lou");
        // Opens max's chat window and makes it the current one.
        Main.windowStack.selectIndex(Main.openChatWindow(Main.session.store.findFriend("max")));
        Canvas chat = (Canvas) Host.awaitScreen(ChatScreen2.class);
        Host.key(Canvas.KEY_NUM1);
        Canvas picker = (Canvas) Host.awaitScreen(EmoticonCanvas.class);
        // RIGHT moves from the first emoticon to the second, so OK sends the code at index 1.
        Host.key(picker.getKeyCode(Canvas.RIGHT));
        Host.settle();
        Host.paint();
        Host.command("OK");
        max.await(6, "4", "lou", "14", Main.contactStore.nameAt(1));
        Host.awaitScreen(ChatScreen2.class);
        Host.command("Chat");
        TextBox box = (TextBox) Host.awaitScreen(TextBox.class);
        box.setString("");
        Host.command("Emoticon");
        picker = (Canvas) Host.awaitScreen(EmoticonCanvas.class);
        Host.key(picker.getKeyCode(Canvas.LEFT));
        Host.settle();
        Host.paint();
        Host.command("OK");
        Host.awaitScreen(TextBox.class);
        // LEFT from the first emoticon wraps to the last one. Its index is taken as the picker
        // width over 20, minus 1; a picker 240 pixels wide gives index 11.
        String last = Main.contactStore.nameAt(((EmoticonCanvas) picker).getWidth() / 20 - 1);
        assertEquals(last, box.getString());
        Host.command("Close");
        // Close returns to the same chat canvas instance that was shown before the typing box.
        assertSame(chat, Host.awaitScreen(ChatScreen2.class));
    }
}
