/*
 * Reacts to server messages about chat rooms, chosen by msg.service, by updating the rooms held in
 * chatRooms. It adds, re-enables or removes members, queues formatted lines for a room, and raises
 * invite or failure notices. It also builds join, decline and leave packets with the session's
 * encoder and sends them on the session's connection. onFrameExit() carries out the user's answer
 * from the notify screen. joinRoom(), removeRoom() and leaveRoom() keep the registry in step with
 * rooms joined and left.
 */
import java.util.Vector;

public final class ServerMessageHandler implements FrameListener {
    /**
     * Rooms are found here by the name under key 57. joinRoom() adds to this registry, and
     * removeRoom() and service 23 remove from it.
     */
    public ConferenceRegistry chatRooms = new ConferenceRegistry();

    public final int handleServerMessage(KeyValueMessage msg) {
        // A case does nothing when its required keys are missing or the room is not registered;
        // the method always returns msg.readResult.
        switch (msg.service) {
            case 24: {
                // Services 24 and 28 differ only in the flag passed to createFromMessage; a null
                // result raises no invite.
                ChatRoom newRoom = this.chatRooms.createFromMessage(msg, true);
                if (newRoom != null) {
                    CallbackList.notifyConferenceInvite(newRoom);
                }
                break;
            }
            case 28: {
                ChatRoom newConf = this.chatRooms.createFromMessage(msg, false);
                if (newConf != null) {
                    CallbackList.notifyConferenceInvite(newConf);
                }
                break;
            }
            case 25: {
                ConferenceRegistry registry = this.chatRooms;
                String roomName = msg.get("57");
                String joinUser = msg.get("53");
                if (roomName != null && joinUser != null) {
                    ChatRoom joinRoom = registry.getByKey(roomName);
                    if (joinRoom != null) {
                        // A known member is re-enabled rather than added twice, and the join line
                        // is queued in both cases.
                        int idx = joinRoom.indexOfMember(joinUser);
                        if (idx < 0) {
                            joinRoom.addMember(-1, joinUser, true);
                        } else {
                            FlaggedText entry = joinRoom.getMember(idx);
                            if (entry != null) {
                                entry.enabled = true;
                            }
                        }
                        registry.queueMessage(joinRoom,
                            new StringBuffer().append("<green><b>Join: </b><blue>").append(joinUser).toString());
                    }
                }
                break;
            }
            case 27: {
                ConferenceRegistry registry = this.chatRooms;
                String roomName = msg.get("57");
                String leaveUser = msg.get("56");
                if (roomName != null && leaveUser != null) {
                    ChatRoom leaveRoom = registry.getByKey(roomName);
                    if (leaveRoom != null) {
                        int idx = leaveRoom.indexOfMember(leaveUser);
                        // The leave line is queued even when the user was not a member.
                        if (idx >= 0) {
                            leaveRoom.removeMember(idx);
                        }
                        registry.queueMessage(leaveRoom,
                            new StringBuffer().append("<red><b>Leave: </b><blue>").append(leaveUser).toString());
                    }
                }
                break;
            }
            case 26: {
                ConferenceRegistry registry = this.chatRooms;
                String roomName = msg.get("57");
                String declineUser = msg.get("54");
                String reason = msg.get("14");
                // Only the room and the user are required; a missing reason is appended by
                // StringBuffer as the text null.
                if (roomName != null && declineUser != null) {
                    ChatRoom declineRoom = registry.getByKey(roomName);
                    if (declineRoom != null) {
                        int idx = declineRoom.indexOfMember(declineUser);
                        if (idx >= 0) {
                            declineRoom.removeMember(idx);
                        }
                        registry.queueMessage(declineRoom,
                            new StringBuffer().append("<red><b>Decline: </b><blue>").append(declineUser)
                                .append(" <black>").append(reason).toString());
                    }
                }
                break;
            }
            case 29: {
                ConferenceRegistry registry = this.chatRooms;
                String roomName = msg.get("57");
                String sender = msg.get("3");
                String text = msg.get("14");
                String errorText = msg.get("16");
                int action = 0;
                if (roomName != null && sender != null && text != null) {
                    ChatRoom msgRoom = registry.getByKey(roomName);
                    if (msgRoom != null) {
                        // An unknown sender is first added with a join line, and a disabled member
                        // is re-enabled with one. The text itself then goes through
                        // queueUrgentMessage.
                        int idx = msgRoom.indexOfMember(sender);
                        if (idx < 0) {
                            msgRoom.addMember(-1, sender, true);
                            registry.queueMessage(msgRoom,
                                new StringBuffer().append("<green><b>Join: </b><blue>").append(sender).toString());
                        } else {
                            FlaggedText entry = msgRoom.getMember(idx);
                            if (entry != null && !entry.enabled) {
                                entry.enabled = true;
                                registry.queueMessage(msgRoom,
                                    new StringBuffer().append("<green><b>Join: </b><blue>").append(sender).toString());
                            }
                        }
                        registry.queueUrgentMessage(msgRoom,
                            new StringBuffer().append("<blue><b>").append(sender).append(": </b></blue>")
                                .append(text).toString());
                        action = 1;
                    } else if (roomName != null && sender != null) {
                        // Message for an unknown room: remember it so the room can be left below
                        registry.keys = new Vector();
                        registry.keys.addElement(roomName);
                        registry.keys.addElement(sender);
                        action = 2;
                    } else if (errorText != null) {
                        registry.queueMessage(msgRoom,
                            new StringBuffer().append("<red><b>Notify: </b></blue>").append(errorText).toString());
                    }
                } else if (errorText != null) {
                    CallbackList.notifyConferenceFailed(roomName, errorText);
                }
                // A throwaway room is built only to produce a leave packet. It gets settings from
                // Main.settings, the stored name, and the sender as a disabled member. It is never
                // registered, and keys is nulled afterward.
                if (action == 2) {
                    String roomName2 = (String) this.chatRooms.keys.elementAt(0);
                    String sender2 = (String) this.chatRooms.keys.elementAt(1);
                    ChatRoom declinedRoom = new ChatRoom();
                    TextStyle.copyFrom(declinedRoom, Main.settings);
                    declinedRoom.name = roomName2;
                    declinedRoom.addMember(-1, sender2, false);
                    byte[] leavePacket = Main.session.encoder.buildConferenceLeave(declinedRoom);
                    if (leavePacket != null) {
                        Main.session.connection.send(leavePacket);
                    }
                    this.chatRooms.keys.removeAllElements();
                    this.chatRooms.keys = null;
                    break;
                }
                break;
            }
            case 23: {
                ConferenceRegistry registry = this.chatRooms;
                String roomName = msg.get("57");
                String errorText = msg.get("14");
                String altError = msg.get("16");
                // Falls back to key "16" and then to fixed text, so notifyConferenceFailed always
                // gets a message.
                if (errorText == null) {
                    errorText = altError != null ? altError : "Unknown Error";
                }
                ChatRoom errorRoom = registry.getByKey(roomName);
                // A registered room is closed and removed before the failure is reported; an
                // unknown room is still reported.
                if (errorRoom != null) {
                    Main.closeConferenceWindow(errorRoom);
                    registry.removeByKey(roomName);
                }
                CallbackList.notifyConferenceFailed(roomName, errorText);
                break;
            }
        }
        return msg.readResult;
    }

    public final boolean joinRoom(ChatRoom chatRoom) {
        boolean isSuccess = false;
        if (chatRoom != null) {
            byte[] joinPacket = Main.session.encoder.buildConferenceJoin(chatRoom);
            if (joinPacket != null) {
                isSuccess = true;
                // The room is registered only when a packet was built, and before that packet is
                // sent.
                this.chatRooms.add(-1, chatRoom);
                Main.session.connection.send(joinPacket);
            }
        }
        return isSuccess;
    }

    public static boolean declineRoom(ChatRoom chatRoom, String message) {
        boolean isSuccess = false;
        if (chatRoom != null) {
            // A decline leaves the registry untouched; onFrameExit() removes the room separately.
            byte[] data = Main.session.encoder.buildConferenceDecline(chatRoom, message);
            if (data != null) {
                isSuccess = true;
                Main.session.connection.send(data);
            }
        }
        return isSuccess;
    }

    public final boolean leaveRoom(ChatRoom chatRoom) {
        boolean isSuccess = false;
        if (chatRoom != null) {
            byte[] packet = Main.session.encoder.buildConferenceLeave(chatRoom);
            if (packet != null) {
                isSuccess = true;
                Main.session.connection.send(packet);
            }
            // This runs even when no packet was built, so the room is dropped locally either way.
            // The return value reports only whether a packet was sent.
            removeRoom(chatRoom);
        }
        return isSuccess;
    }

    public final void removeRoom(ChatRoom chatRoom) {
        if (chatRoom != null) {
            Main.closeConferenceWindow(chatRoom);
            chatRoom.clear();
            this.chatRooms.removeByKey(chatRoom.name);
        }
    }

    public static void refreshRoom(ChatRoom chatRoom) {
        if (chatRoom != null) {
            int idx = Main.conferenceIndex(chatRoom);
            // A negative index means the room has no window, so nothing is refreshed.
            if (idx >= 0) {
                Main.windowStack.refreshWindow(idx);
            }
        }
    }

    public final int onFrameExit(String source, String event, String actionId) {
        if (source.equals("FrameNotify") && event.equals("Exit")) {
            // Element 0 of the notify screen's events must be the room; element 1, when present,
            // is the decline reason.
            Vector pending = NotifyScreen.instance.data.events;
            if (pending != null) {
                ChatRoom chatRoom = (ChatRoom) pending.elementAt(0);
                if (chatRoom != null) {
                    if (actionId.equals("After Join")) {
                        // A join that builds no packet leaves the room unregistered, but
                        // refreshRoom still runs.
                        joinRoom(chatRoom);
                        refreshRoom(chatRoom);
                    } else if (actionId.equals("After Decline")) {
                        String reason = pending.size() > 1 ? (String) pending.elementAt(1) : "";
                        declineRoom(chatRoom, reason);
                        removeRoom(chatRoom);
                    } else if (actionId.equals("After Close")) {
                        // Close drops the room without sending anything.
                        removeRoom(chatRoom);
                    }
                }
            }
        }
        return 0;
    }
}
