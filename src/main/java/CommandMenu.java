import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * A soft-key menu: one SCREEN Command per label, in the order added (the priority is the
 * position), so the first label takes a soft key and the rest go in the device's menu.
 * commandAction methods tell the commands apart by label.
 */
public final class CommandMenu {
    private Vector commands = new Vector();

    /**
     * Takes this menu's commands off d and empties the menu.
     */
    public final void removeCommands(Displayable d) {
        for (int i = 0; i < commands.size(); i++) {
            d.removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
    }

    public final void addCommand(String label) {
        commands.addElement(new Command(label, Command.SCREEN, commands.size() + 1));
    }

    /**
     * Puts every command on d and makes listener its command listener.
     */
    public final void attach(Displayable d, CommandListener listener) {
        for (int i = 0; i < commands.size(); i++) {
            d.addCommand((Command) commands.elementAt(i));
        }
        d.setCommandListener(listener);
    }

    public final void attachItem(Item item, ItemCommandListener listener) {
        for (int i = 0; i < commands.size(); i++) {
            item.addCommand((Command) commands.elementAt(i));
        }
        item.setItemCommandListener(listener);
    }

    /**
     * Drops the commands without touching the screens that show them.
     */
    public final void release() {
        commands.removeAllElements();
    }
}
