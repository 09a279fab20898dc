/*
 * Keeps an ordered, duplicate-free list of callback objects and calls them one after another for
 * an event, passing the list's name as the first argument. It also holds static helpers that build
 * marked-up text lines for info screens and notification windows. The three invoke methods all go
 * through dispatch, which picks the callback interface by a kind number and stops at the first
 * callback that returns non-zero. The info helpers hand their lines to ChatScreen3.show with a
 * mode number. The notify helpers go through postNotify, which converts each line with the chat
 * manager's markup parser before opening a notification window.
 */
import java.util.Vector;

public class CallbackList {

	/**
	 * Callbacks in registration order; addIfAbsent keeps it free of duplicates by equals, and
	 * clear sets it to null.
	 */
	private Vector entries;
	/**
	 * Passed as the first argument of every callback call; PreviewCanvas sets it to the screen
	 * title.
	 */
	public String name;

	public CallbackList(String name) {
		entries = new Vector();
        this.name = name;
	}

	/**
	 * Empties the list and drops the vector itself; the null check makes a second call do nothing.
	 */
	public final void clear() {
		if ( entries != null ) {
			entries.removeAllElements();
			entries = null;
		}
	}

	/**
	 * indexOf compares with equals, so an object equal to one already held is skipped; a null can
	 * be added once and is later removed by dispatch.
	 */
	public final void addIfAbsent(Object obj) {
		if (entries.indexOf(obj) < 0) {
			entries.addElement(obj);
		}
	}

	/**
	 * Unlike clear, this keeps the vector, so callbacks can be added again afterwards.
	 */
	public final void clearEntries() {
		entries.removeAllElements();
	}

	/**
	 * Returns element 0; on an empty list elementAt throws ArrayIndexOutOfBoundsException.
	 */
	public final Object getFirst(int index) {
		return entries.elementAt(0);
	}

	// calls the registered callbacks in order and stops at the first non-zero result
	private int dispatch(String event, int kind, String text, int value, Object data) {
		int result = 0;
		// size is read once, so callbacks added during the loop are not reached; it is lowered by
		// hand whenever a null is removed.
		int size = entries.size();
		for (int i = 0; i < size; i++) {
			Object callback;
			if ((callback = entries.elementAt(i)) == null) {
				// Removing a null shifts the rest down, so i and size step back and the element
				// that moved into slot i is visited next. For example [null, A] becomes [A] and A
				// is still called.
				entries.removeElementAt(i);
				i--;
				size--;
			} else {
				try {
					// kind picks the interface the callback is cast to: 0 for text events, 1 for
					// an int lookup, 2 for an object payload; any other kind calls nothing and
					// leaves result at 0.
					switch (kind) {
						case 0:
							result = ((FrameListener) callback).onFrameExit(name, event, text);
							break;
						case 1:
							result = ((ValueLookup) callback).lookup(name, value);
							break;
						case 2:
							result = ((StreamCallback) callback).onCallback(name, event, data);
							break;
						default:
							break;
					}
				} catch (Exception e) {
					// A failing callback, including one of the wrong type for kind, which throws
					// ClassCastException, is logged with every argument and counts as 0, so the
					// next callback still runs.
					String kindName = "";
					switch (kind) {
						case 0:
							kindName = "CallbackString";
							break;
						case 1:
							kindName = "CallbackInt";
							break;
						case 2:
							kindName = "CallbackInputStream";
							break;
						default:
							break;
					}
					DebugLog.error(new StringBuffer().append(callback).append(" ").append(kindName).append(" Error,").append(e.getMessage())
							.append("\r").append(name).append(",").append(event).append(",").append(kind).append(",").append(text)
							.append(",").append(value).append(",").append(data).toString());
					result = 0;
				}
			}
			// Stops on the first non-zero result or when a callback has cleared this list. For
			// example callbacks returning 0, 5 and 7 yield 5 and the third is never called. An
			// empty or all-null list returns 0.
			if (i >= size || result != 0 || entries == null) {
				break;
			}
		}
		return result;
	}

	public final int invokeStringCallbacks(String event, String text) {
		return dispatch(event, 0, text, 0, null);
	}

	public final int invokeIntCallbacks(String event, int value) {
		return dispatch(event, 1, null, value, null);
	}

	public final int invokeStreamCallbacks(String event, Object data) {
		return dispatch(event, 2, null, 0, data);
	}

	/**
	 * Leaves entries and name null, so any method that reaches entries needs the named constructor
	 * instead.
	 */
	public CallbackList() {
	}

    /**
     * Hands the lines to ChatScreen3 in mode 0 with no second vector.
     */
    public static void showInfoList(Object frame,Vector messages) {
		ChatScreen3.show(frame, 0, messages, null);
	}

	public static void postNotify(Object frame, int type, boolean htmlEnabled, String title, Vector lines, Vector events) {
        NotifyData notify = new NotifyData();
        Vector messages = new Vector();
		// The html flag applies only while the lines are converted, and is set back to true
		// afterwards whatever it was before. Every element of lines must be a String, or the cast
		// throws.
		Main.chatManager.htmlEnabled = htmlEnabled;
        int i, count = lines.size();
        lines.trimToSize();
        for (i = 0; i < count; i++) {
        	messages.addElement(Main.chatManager.parseMarkup((String)lines.elementAt(i)));
        }
        messages.trimToSize();
		Main.chatManager.htmlEnabled = true;
		// events may be null, as notifyConferenceFailed passes it.
		if ( events != null ) events.trimToSize();
        // create overlay
        notify.frame.addIfAbsent(null);
        notify.type = type;
        notify.title = title;
        notify.messages = messages;
        notify.events = events;
        Main.windowStack.refresh();
		Main.openNotifyWindow(notify);
	}

    public static void showAbout(Object frame) {
        Vector items = AppInfo.getAboutList();
    	ChatScreen3.show(frame, 4, items, null);
    }

    /**
     * With no message only the agreement list is shown in mode 7; otherwise the message is wrapped
     * in a one-element vector and passed as the fourth argument.
     */
    public static void showAgreement(Object frame, Object message) {
    	Vector messages;
    	if ( message == null ) {
        	messages = AppInfo.getAgreementList();
        	ChatScreen3.show(frame, 7, messages, null);
        	return;
    	}

        messages = new Vector();
        messages.addElement(message);
        Vector items = AppInfo.getAgreementList();
    	ChatScreen3.show(frame, 7, items, messages);
    }

    public static void showSystemInfo(Object frame) {
        // display
		Vector messages = new Vector();
        messages.addElement("System Information");
        // The clock is read once, so Java Time and App Time show the same instant.
        long st = System.currentTimeMillis();
        messages.addElement(new StringBuffer("<blue>Java Time: <black>").append(DateFormatter.format(st,Main.timeOffset,18)).toString());
        messages.addElement(new StringBuffer("<blue>Time Fixed: <black>").append(Main.timeOffset).toString());
        messages.addElement(new StringBuffer("<blue>Start Time: <black>").append(DateFormatter.format(Main.startTime,Main.timeOffset,18)).toString());
        messages.addElement(new StringBuffer("<blue>App Time: <black>").append(DateFormatter.format(st,Main.timeOffset,18)).toString());
        messages.addElement(new StringBuffer("<blue>Screen: <black>").append(Main.screenWidth).append("x").append(Main.screenHeight).toString());
        messages.addElement(new StringBuffer("<blue>Double Buffer: <black>").append(Main.doubleBuffered).toString());
        // Byte counts are divided by 1024 with integer division, so 2,100,000 bytes show as 2050
        // KB. Used is total minus free, each read at its own call.
        messages.addElement(new StringBuffer("<blue>Max Memory: <black>").append(Runtime.getRuntime().totalMemory() / 1024).append(" KB").toString());
        messages.addElement(new StringBuffer("<blue>Used Memory: <black>").append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024).append(" KB").toString());
        messages.addElement(new StringBuffer("<blue>Free Memory: <black>").append(Runtime.getRuntime().freeMemory() / 1024).append(" KB").toString());
        // A property the device does not define comes back null, and StringBuffer appends it as
        // the text null.
        messages.addElement(new StringBuffer("<blue>Platform: <black>").append(System.getProperty("microedition.platform")).toString());
        messages.addElement(new StringBuffer("<blue>Encoding: <black>").append(System.getProperty("microedition.encoding")).toString());
        messages.addElement(new StringBuffer("<blue>Locale: <black>").append(System.getProperty("microedition.locale")).toString());
        messages.addElement(new StringBuffer("<blue>CLDC: <black>").append(System.getProperty("microedition.configuration")).toString());
        messages.addElement(new StringBuffer("<blue>MIDP: <black>").append(System.getProperty("microedition.profiles")).toString());
        ChatScreen3.show(frame, 6, messages, null);
	}

    /**
     * buddy must be non-null, since its fields are read directly. The all-chat total is summed
     * here from allIn and allOut, while the current total comes from the buddy.
     */
    public static void showFriendInfo(Object frame, Buddy buddy) {
        // display
		Vector messages = new Vector();
        messages.addElement("Friend Information");
        messages.addElement(BuddyStore.formatBuddy(buddy));
        messages.addElement("");
        messages.addElement("<blue>Time");
        messages.addElement(new StringBuffer("<green>Message: <black>").append(DateFormatter.format(buddy.messageTime,Main.timeOffset,18)).toString());
        messages.addElement(new StringBuffer("<green>Typing: <black>").append(DateFormatter.format(buddy.typingTime,Main.timeOffset,18)).toString());
        messages.addElement("<blue>Current Chat");
        messages.addElement(new StringBuffer("<green>In: <black>").append(buddy.currentIn).toString());
        messages.addElement(new StringBuffer("<green>Out: <black>").append(buddy.currentOut).toString());
        messages.addElement(new StringBuffer("<green>Total: <black>").append(buddy.currentTotal()).toString());
        messages.addElement("<blue>All Chat");
        messages.addElement(new StringBuffer("<green>In: <black>").append(buddy.allIn).toString());
        messages.addElement(new StringBuffer("<green>Out: <black>").append(buddy.allOut).toString());
        messages.addElement(new StringBuffer("<green>Total: <black>").append(buddy.allIn + buddy.allOut).toString());
        showInfoList(frame, messages);
    }

    public static void notifyConferenceInvite(ChatRoom room) {
        // A null room posts nothing.
        if (room == null) return;

        // message
        Vector messages = new Vector();
        Vector events = new Vector();
        events.addElement(room);
        messages.addElement(new StringBuffer("<blue>From: <black>").append(room.owner).toString());
        messages.addElement(new StringBuffer("<blue>Room: <black>").append(room.name).toString());
        messages.addElement(new StringBuffer("<blue>Max User: <black>").append(room.maxUsers).toString());
        if ( room.note != null && room.note.length() > 0 )
            messages.addElement(new StringBuffer("<blue>").append(room.note).toString());

        int i, header, size, count;

        // participants
        count = 0;
        // This blank line reserves the header slot, and header remembers its index. The count is
        // only known after the loop, when the slot is overwritten. For example, 3 enabled and 1
        // disabled member give "User: 3" followed by three names.
        messages.addElement("");
        header = messages.size() - 1;
        for (i = 0, size = room.members.size(); i < size; i++) {
            FlaggedText member = room.getMember(i);
            // Null members are skipped in both passes; enabled ones count as users here and
            // disabled ones as invitees below, so each non-null member lands in exactly one
            // section.
            if (member != null) {
                if (member.enabled) {
                    messages.addElement(new StringBuffer("<green>").append(member.text).toString());
                    count++;
                }
            }
        }
        messages.setElementAt(new StringBuffer("<blue>User: ").append(count).toString(), header);

        // invitations
        count = 0;
        // A second header slot is reserved the same way for the invite count.
        messages.addElement("");
        header = messages.size() - 1;
        for (i = 0, size = room.members.size(); i < size; i++) {
            FlaggedText member = room.getMember(i);
            if (member != null) {
                if (!member.enabled) {
                    messages.addElement(new StringBuffer("<green>").append(member.text).toString());
                    count++;
                }
            }
        }
        messages.setElementAt(new StringBuffer("<blue>Invite: ").append(count).toString(), header);

        // The text lines are passed in the lines slot, so each goes through parseMarkup. The
        // vector holding the room travels as events.
        postNotify(null, 3, false, "Conference Invite", messages, events);
    }

    public static void notifyConferenceFailed(String session, String text) {
        // message
        Vector messages = new Vector();
        // Without a session only the text line is shown.
        if ( session != null )
        	messages.addElement(new StringBuffer("<blue>Room: <black>").append(session).toString());
        messages.addElement(text);

        postNotify(null, 1, false, "Conference Failed", messages, null);
    }
}
