/*
 * Full-screen notification view: show() fills a T9ListBox with a notification's message layouts
 * and picks soft commands by its type, where 1 is ready to chat, 2 a contact request and 3 a
 * conference invite. commandAction() acts on the notification's first event, a user id for
 * requests or a ChatRoom for invites. It either finishes at once through Main.closeNotifyWindow or
 * opens a text-input or add-friend frame, which reports back through onFrameExit() to complete or
 * abandon the action. Key and pointer input go to Main.windowStack before the list box, and each
 * notification keeps its own list selection across shows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Serves as the command listener for its own menu and as the frame listener for the child frames
 * it opens.
 */
public final class NotifyScreen extends Canvas implements FrameListener, CommandListener {
   private CommandMenu commandMenu;
   private T9ListBox listBox;
   public NotifyData data;
   /**
    * Type whose commands are currently attached, so updateCommands() rebuilds the menu only when
    * the type changes.
    */
   private int lastType = 0; // 0- Not assigned, -1 - Close only, 1 - READY TO CHAT, 2 - CONTACT REQUEST, 3 - CONF

   public CallbackList callbacks = new CallbackList("FrameNotify");
    public static NotifyScreen instance;

    /**
     * Sets up the list box for display only: rows wrap, text entry is off, and the accent colour
     * is packed from RGB 200, 224, 250.
     */
    public NotifyScreen() {
          this.setTitle("Nefanasa Yahoo");

          commandMenu = new CommandMenu();

          listBox = new T9ListBox(this);
          listBox.imageStore = Main.imageStore;
          listBox.accentColor = CommonUtils.packRgb(200, 224, 250);
          listBox.wrapRows = true;
          listBox.textEntryEnabled = false;
    }

    /**
     * Frees the menu and list; painting or input after this would use null fields.
     */
    public final void release() {
          if (callbacks != null) {
               callbacks.clear();
               callbacks = null;
          }
          if (commandMenu != null) {
               commandMenu.release();
               commandMenu = null;
          }
          if (listBox != null) {
               listBox.dispose();
               listBox = null;
          }
    }

    public final void updateCommands() {
          // Without a notification, or when Main.sessionStep is not 4, only Close is offered;
          // setting lastType to -1 stops repeated rebuilds.
          if ((data == null) || (Main.sessionStep != 4)) {
               if (lastType != -1) {
                    commandMenu.removeCommands(this);
                    commandMenu.addCommand("Close");
                    commandMenu.attach(this, this);
                    lastType = -1;
               }
               return;
          }
          // A type outside 1 to 3 leaves the menu empty but still records the type.
          if (data.type != lastType) {
               commandMenu.removeCommands(this);
               if (data.type == 1)
                    commandMenu.addCommand("Close");
               else if (data.type == 2) {
                    commandMenu.addCommand("Approve");
                    commandMenu.addCommand("Reject");
                    commandMenu.addCommand("Private Message");
                    commandMenu.addCommand("Approve and Add");
                    commandMenu.addCommand("Ignore");
                    commandMenu.addCommand("Close");
               } else if (data.type == 3) {
                    commandMenu.addCommand("Join");
                    commandMenu.addCommand("Decline");
                    commandMenu.addCommand("Close");
               }
               lastType = data.type;
               commandMenu.attach(this, this);
          }
    }

    /**
     * The selection is saved into the outgoing notification before data is replaced; the list is
     * then rebuilt and the incoming notification's own saved row and segment are restored.
     */
    public final void show(NotifyData data) {
          saveSelection();

          this.data = data;
          updateCommands();

          this.listBox.clear();
          int count = this.data.messages.size();
          for (int i=0; i<count; i++)
               this.listBox.addEntry(i, "", (LayoutGroup)this.data.messages.elementAt(i));
          this.listBox.select(this.data.selectedIndex, this.data.selectedSegment);

          repaint();
    }

    /**
     * The selection is kept in the notification's selectedIndex and selectedSegment.
     */
    private void saveSelection()
    {
        // There is nothing to save before the first show.
        if (data != null)
        {
            data.selectedIndex = listBox.getSelectedIndex();
            data.selectedSegment = listBox.getSelectedSegment();
        }
    }

    /**
     * Called when a child frame exits, with query_id naming the button used. Any answer other than
     * After OK or After Add returns to this canvas without acting. The input is read before the
     * text-input screen is released. The result is always 0.
     */
    public final int onFrameExit(String frame_id, String exit_name, String query_id) {

          if (frame_id.equals("FrameDecline") && exit_name.equals("Exit")) {
               if (query_id.equals("After OK")) {
                    ChatRoom room = (ChatRoom)data.events.elementAt(0);

                    String message = TextInputScreen.instance.getInput();

                    // declineRoom runs only for a non-null room, but the notification closes
                    // either way.
                    if (room != null)
                         ServerMessageHandler.declineRoom(room, message);

                    // Listeners on the notification's frame are told which action ended it.
                    data.frame.invokeStringCallbacks("Exit", "After Decline");
                    Main.closeNotifyWindow(data);
               } else
                    Main.showCanvas(this);

               TextInputScreen.release();
          }

          else if (frame_id.equals("FrameReject") && exit_name.equals("Exit")) {
               if (query_id.equals("After OK")) {
                    String user_id = (String)data.events.elementAt(0);
                    String message = TextInputScreen.instance.getInput();
                    Main.session.rejectContact(user_id, message);
                    data.frame.invokeStringCallbacks("Exit", "After Reject");
                    Main.closeNotifyWindow(data);
               } else
                    Main.showCanvas(this);

               TextInputScreen.release();
          }

          else if (frame_id.equals("FrameFriendAdd") && exit_name.equals("Exit")) {
               if (query_id.equals("After Add")) {
                    Main.session.addFriend(AddFriendForm.instance.friendId, // user name
                                                             AddFriendForm.instance.message,  // msg
                                                             AddFriendForm.instance.group); // group
                    Main.closeNotifyWindow(data);
               } else
                    Main.showCanvas(this);

               // The form is disposed on both paths, after its values have been used.
               AddFriendForm.dispose();
          }

          return 0;
    }

    public final void commandAction(Command command, Displayable screen) {
          // Dispatches on the command label; actions that need a message open a TextInputScreen
          // whose frame id routes the reply back to onFrameExit.
          String label = command.getLabel();
          if (label.equals("Join")) {
               ChatRoom room = (ChatRoom)data.events.elementAt(0);
               if (room != null) {
                    // Join registers the room with the conference handler, then asks
                    // ServerMessageHandler to refresh it.
                    Main.conferenceHandler.joinRoom(room);
                    ServerMessageHandler.refreshRoom(room);
               }
               Main.closeNotifyWindow(data);

          } else if (label.equals("Decline"))
               TextInputScreen.show(this, "FrameDecline", "Conference Reject", "No Thanks !");

          else if (label.equals("Approve and Add")) {
               String user_id = (String)data.events.elementAt(0);
               // Approves straight away, then opens the add-friend form; the window closes only
               // when that form exits through onFrameExit.
               Main.session.approveContact(user_id);
               AddFriendForm.show(this, user_id);

          } else if (label.equals("Approve")) {
               String user_id = (String)data.events.elementAt(0);
               Main.session.approveContact(user_id);
               data.frame.invokeStringCallbacks("Exit", "After Approve");
               Main.closeNotifyWindow(data);

          } else if (label.equals("Private Message")) {
               String user_id = (String)data.events.elementAt(0);
               // Opens a chat but leaves the notification open and the request unanswered.
               FriendCanvas.instance.openChatWith(user_id);

          } else if (label.equals("Reject"))
               TextInputScreen.show(this, "FrameReject", "Contact Reject", "No Thanks !");

          else if (label.equals("Ignore")) {
               String user_id = (String)data.events.elementAt(0);
               // Ignore rejects with an empty message and marks the user as ignored before
               // closing.
               Main.session.rejectContact(user_id, "");
               Main.session.ignoreFriend(user_id, true);
               data.frame.invokeStringCallbacks("Exit", "After Ignore");
               Main.closeNotifyWindow(data);

          } else if (label.equals("Close")) {
               // Closing a conference invite also drops the room from the conference handler.
               if (data.type == 3) {
                    ChatRoom room = (ChatRoom)data.events.elementAt(0);
                    Main.conferenceHandler.removeRoom(room);
               }
               Main.closeNotifyWindow(data);
          }
    }

    public final void paint(Graphics g) {
          // drawTitle returns the y just below the title, and the list takes the remaining height;
          // the window stack is painted last so it sits on top.
          int base_y = CanvasUtil.drawTitle(g, data.title, getWidth());
          listBox.paint(g, 0, base_y, getWidth(), getHeight() - base_y);
          Main.windowStack.paint(this, g);
    }

    protected final void keyPressed(int key_code) {
          // Saving before the key is handled records the selection as it stood; show() saves again
          // when switching notifications.
          saveSelection();
          Main.briefBacklightFlash();
          // The key goes to both the window stack and the list box.
          Main.windowStack.handleKey(key_code);
          listBox.keyPressed(key_code);
    }

    protected final void keyReleased(int key_code) {
          Main.briefBacklightFlash();
          listBox.keyReleased(key_code);
    }

    protected final void pointerPressed(int x, int y) {
          Main.briefBacklightFlash();
          // A pointer press that the window stack handles does not reach the list.
          if (Main.windowStack.handlePointer(x, y))
               return;
          listBox.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
          Main.briefBacklightFlash();
    }

    protected final void showNotify() {
          // Lets Main track which canvas is visible.
          Main.onCanvasShown(this);
    }

    protected final void hideNotify() {
          Main.onCanvasHidden(this);
    }
}
