/*
 * Shows the friend ignore list on a canvas, using a T9ListBox filled from
 * Main.session.store.ignoreList. This screen does not change the store itself: Add and Remove only
 * put a name into ignoredName and report "After Add" or "After Remove" through the frame callbacks
 * for the caller to act on. Adding goes through TextInputScreen, whose result comes back in
 * onFrameExit. Key and pointer events flash the backlight and are passed on to the list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class IgnoreListScreen
    extends Canvas
    implements FrameListener, CommandListener
{
    private CommandMenu commands;
    private T9ListBox ignoreList;
    /**
     * The name picked by the last Add or Remove, which the caller reads after the callback. It is
     * set to "" when Remove has no target.
     */
    public String ignoredName = "";
    /**
     * Callbacks registered by show and fired with origin "Exit" and an "After ..." result.
     */
    private CallbackList frame = new CallbackList("FrameIgnore");
    public static IgnoreListScreen instance;

    public IgnoreListScreen()
    {
        setTitle("Friend Ignore");
        commands = new CommandMenu();
        ignoreList = new T9ListBox(this);
        ignoreList.wrapRows = false;
        ignoreList.textEntryEnabled = true;
        commands.addCommand("Close");
        commands.addCommand("Add");
        commands.addCommand("Remove");
        commands.attach(this, this);
    }

    /**
     * Names that give no line (empty ones) are left out of the list; each row keeps its name as
     * its label.
     */
    private void refreshList()
    {
        // The list is rebuilt from the store on every call, so earlier entries never linger. With
        // no store it stays empty.
        ignoreList.clear();
        if(Main.session.store != null)
        {
            Vector v = Main.session.store.ignoreList;
            ChatManager manager = Main.chatManager;
            int c = v.size();

            for(int i = 0; i < c; i++)
            {
                String name = (String)v.elementAt(i);
                if(name != null)
                {
                    LayoutGroup group = manager.parseMarkup(name);
                    if(group != null)
                    {
                        // -1 is passed as the position, and the raw name is kept as the entry
                        // label, which Remove reads back.
                        ignoreList.addEntry(-1, name, group);
                    }
                }
            }
        }
        // Refreshing also brings this canvas to the front. show and onFrameExit both depend on that.
        repaint();
        Main.showCanvas(this);
    }

    public final void paint(Graphics g)
    {
        int y = CanvasUtil.drawTitle(g, "Friend Ignore", getWidth());
        ignoreList.paint(g, 0, y, getWidth(), getHeight());
    }

    public final int onFrameExit(String frameId, String origin, String result)
    {
        // refreshList runs before the input screen is released so that this canvas is back on
        // screen. TextInputScreen.instance must be read before release.
        if(frameId.equals("FrameAddIgnore") && origin.equals("Exit"))
        {
            refreshList();
            if(result.equals("After OK"))
            {
                ignoredName = TextInputScreen.instance.getInput();
                TextInputScreen.release();
                frame.invokeStringCallbacks("Exit", "After Add");
            }
            else
            {
                TextInputScreen.release();
                frame.invokeStringCallbacks("Exit", "After Close");
            }
        }
        return 0;
    }

    public final void commandAction(Command command, Displayable d)
    {
        int index;
        String name;
        String label = command.getLabel();

        if(label.equals("Close"))
        {
            frame.invokeStringCallbacks("Exit", "After Close");
            return;
        }
        // The typed name arrives in onFrameExit under the frame id "FrameAddIgnore".
        if(label.equals("Add"))
        {
            // Starts with an empty input. The choice is only reported after TextInputScreen exits.
            TextInputScreen.show(this, "FrameAddIgnore", "Add Ignore", "");
        }
        else if(label.equals("Remove"))
        {
            // A negative index means nothing is selected, which is reported as a plain close.
            index = ignoreList.getSelectedIndex();
            if(Main.session.store != null && index >= 0)
            {
                if(Main.session.store.ignoreList != null)
                {
                    name = ignoreList.getEntry(index).label;
                    if(d != null)
                    {
                        // The selected entry's label is the stored name, so the caller gets the
                        // same string held in the ignore list.
                        ignoredName = name;
                        frame.invokeStringCallbacks("Exit", "After Remove");
                        return;
                    }
                    ignoredName = "";
                    frame.invokeStringCallbacks("Exit", "After Close");
                }
            }
            else
            {
                frame.invokeStringCallbacks("Exit", "After Close");
            }
        }
    }

    protected final void keyPressed(int keyCode)
    {
        Main.briefBacklightFlash();
        ignoreList.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        Main.briefBacklightFlash();
        ignoreList.keyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        Main.briefBacklightFlash();
        ignoreList.pointerPressed(x, y);
    }

    /**
     * Unlike press, release is not passed to the list; it only flashes the backlight.
     */
    protected final void pointerReleased(int x, int y)
    {
        Main.briefBacklightFlash();
    }

    protected final void showNotify()
    {
        Main.onCanvasShown(this);
    }

    protected final void hideNotify()
    {
        Main.onCanvasHidden(this);
    }

    /**
     * Reuses the shared instance and makes next the only callback target. refreshList then fills
     * the list and displays the canvas.
     */
    public static void show(Object next)
    {
        if(instance == null)
        {
            instance = new IgnoreListScreen();
        }
        instance.frame.clearEntries();
        instance.frame.addIfAbsent(next);
        instance.refreshList();
    }

    /**
     * Disposes the list box and command menu and clears instance, so the next show builds a new
     * screen.
     */
    public static void dispose()
    {
        if(instance != null)
        {
            IgnoreListScreen instance = IgnoreListScreen.instance;

            if(instance.frame != null)
            {
                instance.frame.clear();
                instance.frame = null;
            }
            if(instance.commands != null)
            {
                instance.commands.release();
                instance.commands = null;
            }
            if(instance.ignoreList != null)
            {
                instance.ignoreList.dispose();
                instance.ignoreList = null;
            }
            IgnoreListScreen.instance = null;
        }
    }
}
