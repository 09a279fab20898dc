import java.util.Vector;

/**
 * The session's friend list: groups (SortedEntryLists of Buddies, each with its header row), the
 * stealth and ignore lists, and the private chat log (addLine). Rows and chat lines are markup
 * turned into LayoutGroups by Main.chatManager. Ids that are no friend live in the
 * ":::Not Friend::" group.
 */
public final class BuddyStore {
    public Vector groups = new Vector();
    public Vector stealthList = new Vector();
    public Vector ignoreList = new Vector();
    public String loginName = "";
    public String domain = "";
    public long startDate = System.currentTimeMillis();

    /**
     * An out-of-range index yields null instead of an exception.
     */
    public final SortedEntryList getGroup(int index) {
        try {
            return (SortedEntryList) groups.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public final SortedEntryList findGroup(String label) {
        for (int i = groups.size() - 1; i >= 0; i--) {
            SortedEntryList group = getGroup(i);
            if (group != null && group.label.equals(label)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Finds the group or appends a new one with its header row.
     */
    public final SortedEntryList addGroup(String label) {
        SortedEntryList group = findGroup(label);
        if (group == null) {
            group = new SortedEntryList();
            setLabel(group, label);
            groups.addElement(group);
        }
        return group;
    }

    /**
     * Names the group and rebuilds its header row.
     */
    public static void setLabel(SortedEntryList group, String label) {
        group.label = label;
        group.header = layout(Main.chatManager.parseMarkup("<black><b>" + label));
    }

    public final Buddy findBuddy(String group, String id) {
        SortedEntryList list = findGroup(group);
        return list != null ? list.find(id) : null;
    }

    /**
     * The first match over all groups, in group order.
     */
    public final Buddy findFriend(String id) {
        Buddy buddy = null;
        for (int i = 0; buddy == null && i < groups.size(); i++) {
            SortedEntryList group = getGroup(i);
            if (group != null) {
                buddy = group.find(id);
            }
        }
        return buddy;
    }

    /**
     * Returns the buddy of that id in the group, adding it (and the group) when missing. Ids are
     * kept lowercased, as SortedEntryList matches them.
     */
    public final Buddy addBuddy(String group, String id) {
        SortedEntryList list = addGroup(group);
        Buddy buddy = list.find(id);
        if (buddy == null) {
            buddy = new Buddy();
            TextStyle.copyFrom(buddy, Main.settings);
            buddy.friendId = id.toLowerCase();
            buddy.group = group;
            refreshRow(buddy);
            list.add(buddy);
        }
        return buddy;
    }

    /**
     * An id found in no group is added to the ":::Not Friend::" group.
     */
    public final Buddy findOrCreate(String id) {
        Buddy buddy = findFriend(id);
        return buddy != null ? buddy : addBuddy(":::Not Friend::", id);
    }

    /**
     * Returns the buddy taken out of the group, or null when it was not there.
     */
    public final Buddy removeFriend(String group, String id) {
        SortedEntryList list = findGroup(group);
        Buddy buddy = list != null ? list.find(id) : null;
        if (buddy != null) {
            list.remove(id);
        }
        return buddy;
    }

    /**
     * Group labels for a choice: every group but ":::Not Friend::" and exclude, then extra (when
     * not null) as the last item.
     */
    public final String[] listGroups(String extra, String exclude) {
        Vector labels = new Vector();
        for (int i = 0; i < groups.size(); i++) {
            SortedEntryList group = getGroup(i);
            if (group != null && !group.label.equals(":::Not Friend::") && !group.label.equals(exclude)) {
                labels.addElement(group.label);
            }
        }
        if (extra != null) {
            labels.addElement(extra);
        }
        return CommonUtils.toStringArray(labels);
    }

    /**
     * Called for the open chats when they are closed all at once: an id that is no friend leaves
     * the list with its chat.
     */
    public static void removeIfNotFriend(Buddy buddy) {
        if (buddy.group.equals(":::Not Friend::")) {
            Main.session.store.removeFriend(buddy.group, buddy.friendId);
        }
    }

    /**
     * Rebuilds the buddy's row in place, so the friend list and the chat header show it at the next
     * paint. The row starts with the status icon: 88 online or mobile, 91 idle, 92 busy, 90 offline.
     */
    public static void refreshRow(Buddy buddy) {
        LayoutGroup row = layout(Main.chatManager.parseMarkup(formatBuddy(buddy)));
        PageState first = row.itemAt(0);
        if (first != null) {
            int s = buddy.status;
            first.items.insertElementAt("M" + (s == 1 || s == 2 ? 88 : s == 4 ? 91 : s == 5 ? 92 : 90), 0);
            first.width += 16;
            first.height = Math.max(first.height, 17);
            row.refresh();
        }
        if (buddy.row == null) {
            buddy.row = row;
        } else {
            buddy.row.items = row.items;
            buddy.row.refresh();
        }
    }

    /**
     * The buddy's line: the id (red while it has unseen chat lines, blue when online, black when
     * offline), the state and the status text.
     */
    public static String formatBuddy(Buddy buddy) {
        int s = buddy.status;
        String state = s == 1 ? "Online" : s == 2 ? "Mobile" : s == 4 ? "Idle" : s == 5 ? "Busy" : "Offline";
        StringBuffer line = new StringBuffer(buddy.dirty ? "<red><b>" : buddy.isOnline() ? "<blue><b>" : "<black><b>");
        line.append(buddy.friendId).append("</b> <green>").append(state);
        if (buddy.statusText != null && buddy.statusText.length() > 0) {
            line.append(" <black>").append(buddy.statusText);
        }
        return line.toString();
    }

    /**
     * A chat line: kind 1 is from sender, kind 2 the user's own (sender null), any other kind is
     * the text alone. A buzz ("<ding>") is shown as BUZZ!!!.
     */
    public static LayoutGroup describe(int kind, String text, String sender) {
        if (text.equals("<ding>")) {
            text = "<b>BUZZ!!!</b>";
        }
        String who = sender != null ? sender : Main.session.encoder.username;
        String head = kind == 1 ? "<red><b>" + who + ": </b></red>" : kind == 2 ? "<blue><b>" + who + ": </b></blue>" : "";
        return layout(Main.chatManager.formatMessage(head + text));
    }

    /**
     * Appends a chat line to the buddy (sender null: the user's own line), keeping at most "Chat
     * Max Message" (Main.chatMaxMessages) lines, counts it and marks the buddy open and dirty.
     */
    public final ListHolder addLine(Buddy buddy, String text, String sender) {
        ListHolder line = new ListHolder();
        line.kind = sender == null ? 2 : 1;
        line.list = describe(line.kind, text, sender);
        synchronized (buddy) {
            buddy.lines.addElement(line);
            if (buddy.entryCount() > Main.chatMaxMessages) {
                buddy.lines.removeElementAt(0);
            }
            if (sender == null) {
                buddy.currentOut++;
                buddy.allOut++;
            } else {
                buddy.currentIn++;
                buddy.allIn++;
            }
            buddy.messageTime = System.currentTimeMillis();
            buddy.open = true;
            buddy.dirty = true;
        }
        refreshRow(buddy);
        return line;
    }

    private static LayoutGroup layout(LayoutGroup group) {
        return group != null ? group : new LayoutGroup();
    }
}
