/*
 * Lists the session's buddy groups in a T9ListBox, sends menu commands to forms and screens, and
 * applies their answers when they close. A command opens a form with this canvas as its listener.
 * When the form exits, onFrameExit gets the frame name, the message "Exit" and a button label,
 * calls the matching session method, and disposes the form. Actions on the selection depend on the
 * row labels that refreshList builds, "group#" and "group#friendId", which getSelectedFriend
 * parses. Key 1 switches a quick-setting mode in which keys 2 to 4, 0, * and # toggle flags on
 * Main, and paint marks that mode with a small square.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 *  Friend list screen.
 */
public final class FriendCanvas extends Canvas implements FrameListener, CommandListener
                                 {	 
                                         
  public static FriendCanvas instance;
  public T9ListBox chatList;
  public CommandMenu chatMenu;
  /**
   * 0 is the normal menu and 1 is quick setting; keyPressed keeps the value in this range by
   * taking it modulo 2.
   */
  private int menuMode = 0;                  
  /**
   * Taken from the session store once, in the constructor; refreshList reads Main.session.store
   * again on every call.
   */
  private BuddyStore friendList;
  private YahooSession session;
  
  public CallbackList screenFrame = new CallbackList( "FrameFriend" );
  
  /**
   * Main.session must be set before construction, since the store is read through it here.
   */
  public FriendCanvas() {
    setTitle( "Nefanasa Yahoo" );
    
    session = Main.session;
    friendList = Main.session.store;

    chatMenu = new CommandMenu();
    
    chatList = new T9ListBox( this );
    chatList.imageStore = Main.imageStore;
    chatList.wrapRows = false;
    
    chatList.textEntryEnabled = true;
    
  }
  
  
  /**
   * Rebuilds the list from the session store: one header row per group, then its buddies. Status-3
   * buddies appear only when Main.showOffline is set or they are in the ":::Not Friend::" group.
   */
  public final void refreshList( boolean redraw ) {
     BuddyStore roster = Main.session.store;
    // The selected index is saved before the list is cleared so that refreshList can restore the
    // selection by position after the rebuild.
    int select = chatList.getSelectedIndex();
    chatList.clear();
    // put friends plus status in list
    int gcount = roster.groups.size();
    for ( int n = 0; n < gcount; n++ ) {
      SortedEntryList group = roster.getGroup( n );
      if ( group == null )
        continue;
      // group
      chatList.addEntry( -1, group.label + "#", group.header );
      boolean notFriend = group.label.equals( ":::Not Friend::" );
      // buddies
      int fcount = group.entries.size();
      for ( int m = 0; m < fcount; m++ ) {
        Buddy buddy = group.get( m );
        if ( buddy == null )
          continue;
        // status 3 is only listed when offline friends are shown or outside the friend groups
        if ( Main.showOffline )
          chatList.addEntry( -1, group.label + "#" + buddy.friendId, buddy.row );
        else if ( buddy.status != 3 || notFriend )
          chatList.addEntry( -1, group.label + "#" + buddy.friendId, buddy.row );
      }
    }
    // When entries exist and nothing was selected (index below 0), the first row is selected;
    // otherwise the old index is used again.
    chatList.compact();
    if (chatList.getEntryCount() > 0 && select < 0)
      chatList.selectEntry( 0 );
    else
      chatList.selectEntry( select );
    // Callers that repaint or switch windows themselves pass false, for example openChatWith and
    // the show-offline toggle in keyPressed.
    if ( redraw )
      repaint();
  }

                                        
  public final void paint( Graphics g ) {
    chatList.paint( g, 0, 0, getWidth(), getHeight() );          
    int hy = 0;                
    int hs = 7;
    // Draws a 7x7 blue square with a 5x5 white inset at the top right; with a width of 176 it
    // spans x 169 to 175. The position follows Main.windowStack.width, not this canvas's width.
    int hx = Main.windowStack.width - 7;

    // quick setting indicator
    if ( menuMode == 1 ) {
      
      g.setColor( 0, 0, 255 );
      g.fillRect( hx, hy, hs, hs );
      // Worked through: the blue 7x7 square fills y 0 to 6, hy becomes 7, and the white 5x5 inset
      // starts at hx+1, y 1.
      hy = hy + hs;
      g.setColor( 255, 255, 255 );
      g.fillRect( hx + 1, hy - hs + 1, hs - 2, hs - 2 );
    }

    // paint status & buttons     
    
    Main.windowStack.paint( this, g );

  }

  /**
   * Turns a flag into "On" or "Off" for the quick-setting messages in keyPressed.
   */
  private static final String onOffText( boolean onOff ) {
    String status = "Off";
    if ( onOff ) {
      status = "On";
    }
    return status;
  }
  
  
  //************************************************************************
  //*private events
  //************************************************************************
  
  private void removeFriend() {
    Buddy buddy = getSelectedFriend( 0 );
    if ( buddy == null )
      return;
    boolean notFriend = buddy.group.equals( ":::Not Friend::" );
    // Entries outside the friend groups are dropped locally at once. Real friends go through a
    // confirmation form whose answer arrives in onFrameExit under "FrameFriendRemove".
    if ( notFriend ) {
      // remove !
      friendList.removeFriend( buddy.group, buddy.friendId );
      // The row above is selected before the current row is removed, so the list is updated
      // without a full refreshList.
      int selidx = chatList.getSelectedIndex();
      chatList.selectEntry( selidx - 1 );
      chatList.removeEntry( selidx );
      // Any open chat window for the removed buddy is closed as well.
      Main.closeChatWindow( buddy );
    }
    else {
      RemoveFriendForm.show( this, buddy.friendId, buddy.group );
    }
  }
  
  /**
   * Works from a header row or a buddy row, because both have the group name before the last '#'.
   * "Friends#" and "Friends#bob" both give "Friends". The ":::Not Friend::" group cannot be
   * renamed.
   */
  private void renameGroup() {
    int selidx = chatList.getSelectedIndex();
    Section section = chatList.getEntry( selidx );
    if ( section == null )
      return;
    String entry= section.label;
    SortedEntryList group = null;
    int n;
    if ( ( n = CommonUtils.lastIndexOf( entry, "#" ) ) > 0 ) {
      String gname = entry.substring( 0, n );
      group = friendList.findGroup( gname );
    }
    if ( group == null || group.label.equals( ":::Not Friend::" ) )
      return;
    // The group label is the initial text; onFrameExit passes getInitialText() as the old name and
    // getInput() as the new one under "FrameGroupRename".
    TextInputScreen.show( this, "FrameGroupRename", "Group Rename", group.label );
  }
  
  private void chatSelected() {
    // select buddy to chat with
    Buddy buddy = getSelectedFriend( 1 );
    focusFriend( buddy );    
  }
  
  
  /**
   * A null id is pre-filled only from a selected row in the ":::Not Friend::" group (mode 3).
   * Otherwise it stays "". The form's answer arrives under "FrameFriendAdd".
   */
  public final void openAddFriend( String friendId ) {
    if ( friendId == null ) {
      friendId = "";
      Buddy buddy = getSelectedFriend( 3 );
      if ( buddy != null )
        friendId = buddy.friendId;
    }
    AddFriendForm.show( this, friendId );
  }
  
  public final void openChatWith( String friendId ) {
    // An unknown id is added to the store through findOrCreate, and the list is rebuilt so the new
    // row exists before its chat window is focused.
    Buddy buddy = session.store.findFriend( friendId );
    if ( buddy == null ) {
      // try to add
      buddy = session.store.findOrCreate( friendId );
    }
    refreshList( false );
    focusFriend( buddy );
  }
  
  //************************************************************************
  //*private utility
  //************************************************************************
  
  private static void focusFriend( Buddy buddy ) {
    if ( buddy == null )
      return;
    // focus to the friend's chat window
    int idx = Main.openChatWindow( buddy );
    // The index returned by openChatWindow is selected in the window stack.
    Main.windowStack.selectIndex( idx );
  }
  
  
  /**
   * Resolves the selected row to a buddy. Rows are labelled "group#friendId" and group headers
   * "group#", so a header, like no selected row, gives null. Mode 0 looks the id up within the
   * row's group, 1 by id across all groups, 2 only outside the ":::Not Friend::" group, 3 only
   * inside it; any other mode gives null.
   */
  private Buddy getSelectedFriend( int mode ) {
    int selidx = chatList.getSelectedIndex(); 
    Section section = chatList.getEntry( selidx );
    if ( section == null )
      return null;
    String entry = section.label;
    if ( entry.endsWith( "#" ) )
      return null;
    // lastIndexOf splits at the final '#', so "a#b#bob" gives group "a#b" and id "bob". n > 0
    // rejects a label that starts with '#'.
    int n = CommonUtils.lastIndexOf( entry, "#" );
    String group, friendId;
    if ( n > 0 ) {
      group = entry.substring( 0, n );
      friendId = entry.substring( n + 1 );
      switch ( mode ) {
        case 0:
          return friendList.findBuddy( group, friendId );
        case 1:
          return friendList.findFriend( friendId );
        case 2 :
          return !group.equals( ":::Not Friend::" ) ? friendList.findBuddy( group, friendId ) : null;
        case 3 : 
          return group.equals( ":::Not Friend::" ) ? friendList.findBuddy( group, friendId ) : null;
      }
    }
    return null;
  }
  
  //************************************************************************
  //*implement CommandListener
  //************************************************************************
  
  public final void commandAction( Command cmd, Displayable screen ) {
  
    // Commands are told apart by label text only. A label must match one of these strings exactly
    // to reach its branch.
    String name = cmd.getLabel();

    if ( name.equals( "Chat" ) ) {
      chatSelected();
    }
    else if ( name.equals( "Status" ) ) {
      StatusScreen.show( this );
    }
    else if ( name.equals( "New Private Chat" ) ) {
      // The typed id comes back in onFrameExit under "FrameNewPrivateChat".
      TextInputScreen.show( this, "FrameNewPrivateChat", "New Private Chat", "" );
    }
    else if ( name.equals( "New Conference" ) ) {                  
      ConferenceForm.show( this, null );
    }    
    else if ( name.equals( "Clear All Chat" ) ) {
      Main.clearAllChats();
      // Clearing or closing chats is followed by a rebuild and repaint of the list.
      refreshList( true );
    }
    else if ( name.equals( "Close All Chat" ) ) { 
      Main.closeAllChats();                                                
      refreshList( true );
    }    
    else if ( name.equals("Info User") ) {
      BuddyStore store = session.store;
      String line;
      
      Vector lines = new Vector();
      
      SortedEntryList group;
      // Counts groups and buddies outside ":::Not Friend::". The status tallies below partition
      // the counted buddies, so Online + Mobile + Idle + Busy + Offline equals Friend.
      int gcount = store.groups.size(), yahooginfo = 0, buddy = 0, bon = 0, boff = 0;
      int bidle = 0, bbusy = 0, bmobile = 0;
      for ( int c = 0; c < gcount; c++ ) {
        if (( group = store.getGroup( c ) ) == null )
          continue;
        boolean neither = group.label.equals( ":::Not Friend::" );
        if ( neither )
          continue;
        yahooginfo++;
        Buddy b;
        int fcount = group.entries.size();
        for ( int r = 0; r < fcount; r++ ) {
          if ( ( b = group.get( r ) ) == null )
            continue;
          buddy++;
          // Status 1 counts as online, 2 as mobile, 4 as idle, 5 as busy, and any other value, 3
          // included, as offline. Buddies with statuses 1, 3 and 5 give Online 1, Busy 1, Offline
          // 1 and Friend 3.
          if (b.status == 1)
            bon++;
          else
          if (b.status == 2)
            bmobile++;
          else
            if (b.status == 4)
              bidle++;
          else
            if (b.status == 5)
              bbusy++;
          else
              boff++;
          
        }
      }

      // The colour tags at the start of each line, such as "<blue>" and "<black>", are part of the
      // text handed to CallbackList.showInfoList.
      lines.addElement( "User Information" );
      line = Main.session.encoder.username;
      lines.addElement( "<red>"+ line );
      line = store.loginName + " " + store.domain;
      lines.addElement( "<red>" + line );
      line = DateFormatter.format( store.startDate, Main.timeOffset, 18 );        
      lines.addElement( "<blue>Start: <black>"+ line ) ;
      line = String.valueOf( yahooginfo );
      lines.addElement( "<blue>Group: <black>"+ line );
      line = String.valueOf( buddy );
      lines.addElement( "<blue>Friend: <black>"+ line );
      line = String.valueOf( bon );
      lines.addElement( "<green>Online: <black>"+ line );
      line = String.valueOf( bmobile );
      lines.addElement( "<green>Mobile: <black>"+ line );
      line = String.valueOf( bidle );
      lines.addElement( "<green>Idle: <black>"+ line );
      line = String.valueOf( bbusy );
      lines.addElement( "<green>Busy: <black>"+ line );
      line = String.valueOf( boff );
      lines.addElement( "<green>Offline: <black>"+ line );
      line = String.valueOf( 0 ); //not friend
      lines.addElement( "<blue>Not Friend: " + line);   

      // The count is the list size including null entries, while the loop below lists only the
      // non-null names.
      line = String.valueOf( store.stealthList.size() );
      lines.addElement( "<blue>Stealth: "+ line );
      int i = 0, n;
      n = store.stealthList.size();
      for ( i = 0; i < n; i++ ) {                    
        line = (String) store.stealthList.elementAt( i );
        if ( line != null )
          lines.addElement( "<green>" + line );
      }          
      line = String.valueOf( store.ignoreList.size() );
      lines.addElement( "<blue>Ignored: "+ line );
      i = 0; n = store.ignoreList.size();
      for ( i = 0; i < n; i++ ) {                    
        line = (String) store.ignoreList.elementAt( i );                                            
        if ( line != null )
          lines.addElement( "<green>" + line );
      }           
      CallbackList.showInfoList( this, lines );
    }else
    if ( name.equals( "Info Friend" ) ) {
      // Mode 0 finds the buddy within its own row's group; a header row or no selection does
      // nothing.
      Buddy buddy = getSelectedFriend( 0 );
      if ( buddy != null )
      CallbackList.showFriendInfo( this, buddy );
    }
    else if ( name.equals( "Add Friend" ) ) {
      openAddFriend( null );
    }
    else if ( name.equals( "Remove Friend" ) ) {
      removeFriend();
    }
    else if ( name.equals( "Move Friend" ) ) {
      // Mode 2 excludes rows in ":::Not Friend::", so those buddies cannot be moved; the answer
      // arrives under "FrameFriendMove".
      Buddy buddy = getSelectedFriend( 2 );
      if ( buddy != null )
      MoveFriendForm.show( this, buddy.friendId, buddy.group );
    }
    else if ( name.equals( "Stealth Friend" ) ) {
      // The buddy's current offline flag is passed to the form; the answer arrives under
      // "FrameFriendStealth".
      Buddy buddy = getSelectedFriend( 2 );
      if ( buddy != null )
      StealthFriendForm.show( this, buddy.friendId, buddy.offline );
    }
    else if ( name.equals( "Ignore Friend" ) ) {
      // Ignore does not depend on the selected row; the ignore screen supplies the name.
      IgnoreListScreen.show( this );
    }
    else if ( name.equals( "Rename Group" ) ) {
      renameGroup();
    }
    else if ( name.equals( "Setting" ) ) {
      SettingForm.show( this );
    }
    else if ( name.equals( "System Info" ) ) {
      CallbackList.showSystemInfo( this );
    }
    else if ( name.equals( "About" ) ) {
     CallbackList.showAbout( this );
    }
    else if ( name.equals( "Log Off" ) ) {
      // The wait canvas is renamed "FrameAlert" so its answer comes back through the FrameAlert
      // branch of onFrameExit.
      WaitCanvas.show( this, 2, "Log Off", "Are you sure to logoff ?" );
      WaitCanvas.instance.setMessageAnchor( 1 );
      WaitCanvas.instance.frameWait.name = "FrameAlert";
      // The overlay is off while the question shows, and onFrameExit turns it back on when the
      // logoff goes ahead.
      WaitCanvas.instance.hasOverlay = false;
    }
  }


  //************************************************************************                
  //*implement FrameListener
  //************************************************************************
  
  public final int onFrameExit( String frameName, String frameMessage, String buttonLabel ) {
                   
    // Each branch reacts only to the message "Exit". The session action runs only for that form's
    // "After ..." label, and any other button just closes. The form's shared instance is read
    // before it is disposed. Every branch except a confirmed logoff refreshes the current screen.
    // The return value is always 0.
    if ( frameName.equals( "FrameAlert" ) && frameMessage.equals( "Exit" ) ) {
      if ( buttonLabel.equals( "After Yes" ) ) { //logoff
        // The same WaitCanvas instance is reused as a progress screen. Its frame gets the name
        // "FrameWait" back and the session as its only entry.
        WaitCanvas.instance.frameWait.name = "FrameWait";
        WaitCanvas.instance.frameWait.clearEntries();
        WaitCanvas.instance.frameWait.addIfAbsent( Main.session );
        WaitCanvas.instance.hasOverlay = true;
        WaitCanvas.instance.setMode( 3 );
        WaitCanvas.instance.setMessageAnchor( 4 );
        WaitCanvas.instance.setMessage( "Logoff in progress..." );
        Main.showCanvas( WaitCanvas.instance );
        Main.openConnectionWindow();
        //leave all room
        ServerMessageHandler server = Main.conferenceHandler;
        // Every conference room in the handler's registry is left before the session is closed.
        int n = server.chatRooms.items.size();
        for ( int i = 0; i < n; i++ ) {
          server.leaveRoom( server.chatRooms.get( i ) );
        }
        Main.session.closeSession();
      } 
      else {
        Main.refreshCurrent( true );
        WaitCanvas.dispose();
      }
    }
    else if ( frameName.equals( "FrameFriendAdd" ) && frameMessage.equals( "Exit" ) ) {
      if ( buttonLabel.equals( "After Add" ) ) {
        // The form's fields are read here, before AddFriendForm.dispose() below.
        session.addFriend( AddFriendForm.instance.friendId, AddFriendForm.instance.message, AddFriendForm.instance.group );
      }
      Main.refreshCurrent( true );
      AddFriendForm.dispose(); 
    }
    else if ( frameName.equals( "FrameFriendRemove" ) && frameMessage.equals( "Exit" ) ) {
      if ( buttonLabel.equals( "After Remove" ) ) {
        session.removeFriend( RemoveFriendForm.instance.friendId, RemoveFriendForm.instance.group );
      }
      Main.refreshCurrent( true );
      RemoveFriendForm.dispose(); 
    }
    else if ( frameName.equals( "FrameFriendMove" ) && frameMessage.equals( "Exit" ) ) {
      if ( buttonLabel.equals( "After Move" ) ) {
        session.moveFriend( MoveFriendForm.instance.friendId, MoveFriendForm.instance.oldGroup, MoveFriendForm.instance.newGroup );
      }
      Main.refreshCurrent( true );
      MoveFriendForm.dispose(); 
    }
    else if ( frameName.equals( "FrameFriendStealth" ) && frameMessage.equals( "Exit" ) ) {
      if ( buttonLabel.equals( "After OK" ) ) {
       session.stealthFriend( StealthFriendForm.instance.friendId, StealthFriendForm.instance.offline );
      }
      Main.refreshCurrent( true );
      StealthFriendForm.dispose(); 
    }
    else if ( frameName.equals( "FrameIgnore" ) && frameMessage.equals( "Exit" ) ) {
      if ( buttonLabel.equals( "After Add" ) ) {
          // The same ignoredName field is used to add or remove, depending on which button closed
          // the screen.
          session.ignoreFriend( IgnoreListScreen.instance.ignoredName, true );
      }
      else if ( buttonLabel.equals( "After Remove" ) ) {
          session.ignoreFriend( IgnoreListScreen.instance.ignoredName, false );
      }
      Main.refreshCurrent( true );
      IgnoreListScreen.dispose(); 
    }
    else if ( frameName.equals( "FrameStatus" ) && frameMessage.equals( "Exit" ) ) {
      if ( buttonLabel.equals( "After OK" ) ) {
        Main.session.sendPresence();
      }
      Main.refreshCurrent( true );
      StatusScreen.dispose(); 
    }
    else if ( frameName.equals( "FrameGroupRename" ) && frameMessage.equals( "Exit" ) ) {
      if ( buttonLabel.equals( "After OK" ) ) {
          // The old name is the form's initial text, set from the group label in renameGroup.
          session.renameGroup( TextInputScreen.instance.getInitialText() , TextInputScreen.instance.getInput() );
      }
      Main.refreshCurrent( true );
      TextInputScreen.release(); 
    }
    else if ( frameName.equals( "FrameConferenceInvite" ) && frameMessage.equals( "Exit" ) ) {                    
      if ( buttonLabel.equals( "After OK" ) ) {
        String roomName = ConferenceForm.instance.roomName;
        Vector members = ConferenceForm.instance.invitees;
        String message = ConferenceForm.instance.message;
        	ConferenceRegistry registry = Main.conferenceHandler.chatRooms;          
		// The new room takes its text style from the settings, the current user as owner, and the
		// message as note. maxUsers is 0xff, which is 255.
		ChatRoom room = new ChatRoom();
                TextStyle.copyFrom(room, Main.settings);                                                
		room.name = roomName;
                
                room.owner = Main.session.encoder.username;
		room.note = message;
		room.maxUsers = 0xff;
        // Null invitees and the current user are skipped, so the own name never becomes a member.
        int n = members.size();
        for ( int i = 0; i < n; i++ ) {
            String user = (String) members.elementAt( i );
            if ( user == null )
                continue;
            // dont add self
            if ( user.equals( Main.session.encoder.username ) )
                continue;
            ConferenceRegistry.setMember( room, user, false );
        }
        // The room is registered before the invite is sent and the room display is refreshed.
        registry.add( -1, room );
		if ( room != null ) {                    
                        Main.session.connection.send( Main.session.encoder.buildConferenceInvite( room ) );
			ServerMessageHandler.refreshRoom( room );
		}
      }
      Main.refreshCurrent( true );
      ConferenceForm.dispose();  
    }
    else if ( frameName.equals( "FrameNewPrivateChat" ) && frameMessage.equals( "Exit" ) ) {
      if ( buttonLabel.equals( "After OK" ) ) {
        // The id is lower-cased before lookup, so "Bob" and "bob" open the same chat.
        openChatWith( TextInputScreen.instance.getInput().toLowerCase() );
      }
      Main.refreshCurrent( true );
      TextInputScreen.release();  
    }
    else if ( frameName.equals( "FrameSetting" ) && frameMessage.equals( "Exit" ) ) {                    
      if ( buttonLabel.equals( "After Save" ) ) {
        // New settings are applied to the interface only when the form was closed with Save.
        Main.refreshUi();
      }
      Main.refreshCurrent( true );
      SettingForm.dispose();  
    }
    else if ( frameName.equals( "FrameInfo" ) && frameMessage.equals( "Exit" ) ) {                    
      Main.refreshCurrent( true );
      ChatScreen3.dispose();  
    }

    return 0;
  }




  //************************************************************************
  //*  event listeners 
  //************************************************************************

  protected final void keyPressed( int code ) {
    // Every key press flashes the backlight before anything else.
    Main.briefBacklightFlash();
    // Key 1 toggles menuMode between 0 and 1, only once sessionStep is 4; the key is consumed either
    // way.
    if ( code == KEY_NUM1 ) {
      if (Main.sessionStep == 4) {
        // Pressing 1 goes 0 → 1 → 0, and each change shows a message and repaints.
        menuMode++;
        menuMode = (menuMode % 2);
        if ( menuMode == 0 )
        	chatList.showInfo( "Menu Normal" );           
        else
        if ( menuMode == 1 )
        	chatList.showInfo( "Menu Quick Setting" );           
        repaint();
      }
      return;
    }
    
    // In quick-setting mode keys 2 to 9, 0, * and # are consumed even when no setting is tied to
    // them (5 to 9) or sessionStep is not 4.
    if ( menuMode > 0
        && ( ( code >= KEY_NUM2 && code <= KEY_NUM9 )
          || ( code == KEY_STAR )
          || ( code == KEY_NUM0 )
          || ( code == KEY_POUND ) ) ) {
        if (Main.sessionStep == 4 && menuMode == 1) {
          switch ( code ) {
            case KEY_NUM2 : 
            	Main.showOffline = !Main.showOffline;
                chatList.showInfo( "Show Offline-" + onOffText( Main.showOffline ) );
                // Only show-offline changes which rows exist, so only it rebuilds the list; the
                // repaint comes at the end of this block.
                refreshList(false);
                break;
            case KEY_NUM3 : 
            	Main.ignoreNotFriend = !Main.ignoreNotFriend;
            	chatList.showInfo( "Ignore not Friend-" + onOffText( Main.ignoreNotFriend ) );
            	break;
            case KEY_NUM4 : 
            	Main.incomingEmailNotification = !Main.incomingEmailNotification;
                chatList.showInfo( "Incoming Email Notification-" + onOffText( Main.incomingEmailNotification) );
            	break;
            case KEY_STAR : 
            	Main.soundEnabled = !Main.soundEnabled;
            	chatList.showInfo( "Sound Enabled-" + onOffText( Main.soundEnabled ) );
            	break;
            case KEY_NUM0 : 
            	Main.vibrateEnabled = !Main.vibrateEnabled;
            	chatList.showInfo( "Vibrate Enabled-" + onOffText( Main.vibrateEnabled ) );
                break;
            case KEY_POUND : 
            	Main.lightEnabled = !Main.lightEnabled;                                                                
            	chatList.showInfo( "Light Enabled-" + onOffText( Main.lightEnabled ) );                                                
            	break;
          }
        }
      repaint();
      return;
    }

    // Key 5 is left out even when the device maps it to FIRE, so 5 goes on to the window stack and
    // the list.
    if ( code != KEY_NUM5 && getGameAction( code ) == FIRE ) {
      // select buddy
      chatSelected();
      return;
    }

    // The window stack and the list both receive the key, in that order.
    Main.windowStack.handleKey(code);
    chatList.keyPressed(code);
          

  }


  protected final void keyReleased( int code ) {
    Main.briefBacklightFlash();
    // Releases go only to the list, not to the window stack.
    chatList.keyReleased( code );
  }


  protected final void pointerPressed( int x, int y ) {      
    Main.briefBacklightFlash();
    // The window stack gets the tap first. If it handles the tap, the list never sees it.
    if ( Main.windowStack.handlePointer( x, y ) ) {
	return;    
    }
    
    int n;
    
    chatList.pointerPressed( x, y );
    // Once sessionStep is 4, tapping a buddy row opens its chat. Tapping a header or empty space
    // puts the earlier selection back.
    if (Main.sessionStep == 4) {
    	if ( ( n = chatList.entryAt( x, y ) ) < 0 )
    		return;
    	int select = chatList.getSelectedIndex();
    	chatList.selectEntry( n );
    	Buddy send = getSelectedFriend( 0 );
    	if ( send != null ) {
    		chatSelected();
    		return;
    	}
    	chatList.selectEntry( select );
    }
  }

  

  protected final void pointerReleased( int x, int y ) {
    Main.briefBacklightFlash();
  }
  
  protected final void showNotify() {
    // Visibility changes are reported to Main.
    Main.onCanvasShown( this );
  }


  protected final void hideNotify() {
    Main.onCanvasHidden( this );
  }
    
}
