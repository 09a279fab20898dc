import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test host: starts the stand-ins of stubs/ and the MIDlet in MicroEmulator's headless host once
 * per JVM, and drives the current screen the way the phone window does (keys, soft-key commands).
 */
public final class Host {
    private static Process stubs;
    private static boolean started;
    /** The soft keys of the first screen after loading: the Agreement on a first run. */
    public static Vector firstLabels;

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Polls until the check holds; fails the test after the timeout. */
    public static void await(String what, Check check) throws Exception {
        await(what, 15000, check);
    }

    static void await(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (check.ok()) return;
            } catch (RuntimeException e) {
                // the screen is still changing
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the stand-ins unless they already run (e.g. started by hand with the README command). */
    public static synchronized void startStubs() throws Exception {
        if (listening(5050) && listening(443)) return;
        stubs = new ProcessBuilder("bash", "stubs/start.sh").redirectErrorStream(true)
                .redirectOutput(new File("target/stubs.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(Host::stopStubs));
        await("the stand-ins", 120000, () -> listening(5050) && listening(443));
    }

    /** Stops the stand-ins started here (the server drops every client's line). */
    public static synchronized void stopStubs() {
        if (stubs != null) {
            stubs.descendants().forEach(ProcessHandle::destroy);
            stubs.destroy();
            stubs = null;
        }
    }

    /** Starts the MIDlet once, as MicroEmulator's headless host does, and waits for its loading screen to end. */
    public static synchronized void startMidlet() throws Exception {
        startStubs();
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "Messenger.jad", "Main"});
        await("the loading screen", () -> LoadingScreen.instance == null && current() instanceof ChatScreen3);
        firstLabels = labels();
    }

    /** Starts the MIDlet if need be and brings up the login form, logged off. */
    public static LoginForm loginForm() throws Exception {
        startMidlet();
        if (current() instanceof ChatScreen3 && labels().contains("Agree")) command("Agree");
        if (Main.sessionStep == 4) {
            Main.session.closeSession();
        }
        LoginForm form = (LoginForm) awaitScreen(LoginForm.class);
        settle(); // a log off releases the session's screens after the login form shows
        return form;
    }

    /** Logs on as that account of stubs/accounts.txt and waits for the friend list. */
    public static FriendCanvas logOn(String user) throws Exception {
        loginForm();
        type("Yahoo ID", user);
        type("Yahoo Password", "secret");
        command("Connect");
        await("log on of " + user, () -> Main.sessionStep == 4 && current() instanceof FriendCanvas);
        return (FriendCanvas) current();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
    }

    public static Displayable current() {
        return Main.display.getCurrent();
    }

    /** Waits until a screen of the given class is current, and returns it. */
    public static Displayable awaitScreen(final Class type) throws Exception {
        await(type.getName() + " on screen", () -> type.isInstance(current()));
        return current();
    }

    /** The labels of the soft-key commands on the current screen. */
    public static Vector labels() throws Exception {
        Vector labels = new Vector();
        for (Object c : commands(current())) labels.addElement(((Command) c).getLabel());
        return labels;
    }

    static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    /** Presses the soft-key command of that label on the current screen. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d + ": " + labels());
    }

    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Types into the text field of the current form whose label is given. */
    public static void type(String label, String text) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (label.equals(item.getLabel()) && item instanceof TextField) {
                ((TextField) item).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Presses the item command of that label on the item of that label of the current form, as with the item focused. */
    public static void itemCommand(String itemLabel, String label) throws Exception {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (!itemLabel.equals(item.getLabel())) continue;
            java.lang.reflect.Field cs = Item.class.getDeclaredField("commands"), l = Item.class.getDeclaredField("commandListener");
            cs.setAccessible(true);
            l.setAccessible(true);
            for (Object c : (Vector) cs.get(item)) {
                if (((Command) c).getLabel().equals(label)) {
                    ((javax.microedition.lcdui.ItemCommandListener) l.get(item)).commandAction((Command) c, item);
                    return;
                }
            }
        }
        throw new AssertionError("no item command " + label + " on " + itemLabel);
    }

    /** Waits until the display's event thread has run every event queued so far (keys, paints, screen changes). */
    public static void settle() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Main.display.callSerially(done::countDown);
        done.await();
    }

    /** The screen's list: its T9ListBox field. */
    public static T9ListBox list(Object screen) throws Exception {
        for (java.lang.reflect.Field f : screen.getClass().getDeclaredFields()) {
            if (f.getType() != T9ListBox.class) continue;
            f.setAccessible(true);
            return (T9ListBox) f.get(screen);
        }
        throw new AssertionError("no list on " + screen);
    }

    /** The text of each row of the screen's list; an image shows as [M<number>]. */
    public static Vector rows(Object screen) throws Exception {
        T9ListBox list = list(screen);
        Vector rows = new Vector();
        for (int i = 0; i < list.getEntryCount(); i++) rows.addElement(text(list.getEntry(i).layout));
        return rows;
    }

    /** The text items of a laid-out line, an image as [M<number>]. */
    public static String text(LayoutGroup g) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; g != null && i < g.size(); i++) {
            for (Object o : g.itemAt(i).items) {
                String s = (String) o;
                if (s.charAt(0) == 'T') b.append(s.substring(1));
                else if (s.charAt(0) == 'M') b.append('[').append(s).append(']');
            }
        }
        return b.toString();
    }

    /** Paints the current canvas into an image as the phone window would. */
    public static Image paint() {
        Displayable d = current();
        Image img = Image.createImage(d.getWidth(), d.getHeight());
        Graphics g = img.getGraphics();
        display().paint(g);
        return img;
    }
}
