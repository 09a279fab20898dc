/*
 * Turns client actions into binary request frames for the messaging server. Each builder clears
 * the shared body stream, appends key/value fields through addField, and passes the bytes to
 * buildFrame. buildFrame prepends headerBytes and 16 bytes holding the version, body length, type
 * and two four-byte key groups. Because every builder reuses the one body buffer, calls on one
 * instance must not interleave. lastPresence links successive status updates, and buildLogon makes
 * two HTTPS requests through HttpFetcher to obtain the cookies and hash it sends.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class YmsgPacketBuilder {

    /**
     * Second four-byte key group in every frame; only the low eight bits of each element are sent.
     * reset replaces it with a new zero array, so a caller holding the old array no longer affects
     * frames.
     */
    public int keys[];
    /**
     * First key group for frames built through buildPacket. The logon, chat, typing and presence
     * frames supply their own first group instead.
     */
    private int secondaryKeys[];
    public String username;
    /**
     * Sent only URL-encoded inside the first HTTPS request of buildLogon; no frame field carries
     * it.
     */
    public String password;

    public YmsgPacketBuilder() {
        keys = null;
        secondaryKeys = null;
        lastPresence = 0;
        body = new ByteArrayOutputStream();
        reset();
    }

    /**
     * After this, body is null, so any later builder call, including reset, throws
     * NullPointerException and the instance cannot be reused.
     */
    public final void dispose() {
        body.reset();
        body = null;
        keys = null;
    }

    /**
     * Clears the credentials and presence history and zeroes both key groups. The constructor must
     * have created body before this runs, since body is cleared here.
     */
    public final void reset() {
        username = "";
        password = "";
        lastPresence = 0;
        keys = new int[4];
        secondaryKeys = new int[4];
        body.reset();
    }

    /**
     * Appends key, separator, value, separator using the platform default encoding, so
     * addField("1", "bob") adds '1', separatorBytes, 'b', 'o', 'b', separatorBytes. An empty value
     * still produces both separators. Only IOException is caught, so a null key or value throws
     * NullPointerException out of the calling builder.
     */
    private void addField(String key, String value) {
        try {
            body.write(key.getBytes());
            body.write(AppInfo.separatorBytes);
            body.write(value.getBytes());
            body.write(AppInfo.separatorBytes);
        } catch (IOException ex) {
            CommonUtils.log("Error " + toString() + ",PacketAdd:" + ex.getMessage());
        }
    }

    private byte[] buildPacket(int type) {
        return buildFrame(17, type, secondaryKeys, keys, body.toByteArray());
    }

    private byte[] buildPacketWithKeys(int type, int[] ka, int[] kb) {
        return buildFrame(17, type, ka, kb, body.toByteArray());
    }

    /**
     * After headerBytes come 16 bytes: 0 and ver, two zero bytes, the two values
     * CommonUtils.splitIntToBytes gives for data.length, 0 and the type, then ka[0..3] and
     * kb[0..3]. write(int) keeps only the low eight bits, so a type or key above 255 is truncated,
     * and both arrays need at least four elements. If an exception occurs, the partial frame
     * written so far is returned.
     */
    private byte[] buildFrame(int ver, int type, int[] ka, int[] kb, byte[] data) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int[] aux = CommonUtils.splitIntToBytes(data.length);
        try {
            result.write(AppInfo.headerBytes);
            result.write(0);
            result.write(ver);
            result.write(0);
            result.write(0);
            result.write(aux[0]);
            result.write(aux[1]);
            result.write(0);
            result.write(type);
            result.write(ka[0]);
            result.write(ka[1]);
            result.write(ka[2]);
            result.write(ka[3]);
            result.write(kb[0]);
            result.write(kb[1]);
            result.write(kb[2]);
            result.write(kb[3]);
            result.write(data);
        } catch (Exception ex) {
            CommonUtils.log("Error " + toString() + ",PacketHeader:" + ex.getMessage());
        }
        return result.toByteArray();
    }
    private ByteArrayOutputStream body;

    public final byte[] buildIdentityPacket() {
        body.reset();
        addField("1", username);
        return buildPacket(0x57);
    }

    /**
     * Returns the logon frame, or null with a reason left in CommonUtils.buffer. It needs field 94
     * from the challenge; without it the reason is only logged and the buffer stays empty. The
     * first HTTPS request sends username, password and challenge, and the token is taken from
     * between "ymsgr=" and CRLF. The second request sends that token, and the crumb, Y and T
     * values are cut out the same way. An empty value, failed request or exception ends with null,
     * and failures and exceptions also reset HttpFetcher.
     */
    public final byte[] buildLogon(KeyValueMessage challenge, int status) {
        String chal = challenge.get("94");
        // Cleared first so that a caller reading the buffer after a null return sees only this
        // attempt's reason.
        CommonUtils.buffer.delete(0, CommonUtils.buffer.length());

        if (chal != null) {
            try {
                boolean ok = false;
                WaitCanvas.instance.setMessage("HTTPS Logon");
                String r = "https://login.yahoo.com/config/pwtoken_get?src=ymsgr&ts=&login=" + CommonUtils.urlEncode(username) +
                        "&passwd=" + CommonUtils.urlEncode(password) + "&chal=" + CommonUtils.urlEncode(chal);

                ok = HttpFetcher.getInstance().fetch(r);
                if (ok) {
                    String res = HttpFetcher.getInstance().getContent();
                    String userToken = CommonUtils.substringBetween(res, "ymsgr=", "\r\n");
                    if (userToken.length() == 0) {
                        CommonUtils.buffer.append("No token data, sometimes yahoo does'nt response correctly, so please try another time");
                        return null;
                    }

                    WaitCanvas.instance.setMessage("HTTPS Token");
                    String rt = "https://login.yahoo.com/config/pwtoken_login?src=ymsgr&ts=&token=" + userToken;

                    ok = HttpFetcher.getInstance().fetch(rt);
                    if (ok) {
                        String loginResponse = HttpFetcher.getInstance().getContent();
                        String crumb = CommonUtils.substringBetween(loginResponse, "crumb=", "\r\n");
                        if (crumb.length() == 0) {
                            CommonUtils.buffer.append("No Crumb data");
                            return null;
                        }

                        String yCookie = CommonUtils.substringBetween(loginResponse, "Y=", "\r\n");
                        if (yCookie.length() == 0) {
                            CommonUtils.buffer.append("No YCookies data");
                            return null;
                        }

                        String tCookie = CommonUtils.substringBetween(loginResponse, "T=", "\r\n");
                        if (tCookie.length() == 0) {
                            CommonUtils.buffer.append("No TCookies data");
                            return null;
                        }

                        // Hash crumb + challenge with MD5, then Base64-encode the digest
                        byte msgBytes[] = CommonUtils.toAsciiBytes(crumb + chal);
                        MD5Digest digester = new MD5Digest();
                        digester.update(msgBytes, 0, msgBytes.length);
                        // MD5 always yields 16 bytes.
                        byte[] out = new byte[16];
                        digester.digest(out, 0);
                        CommonUtils.fromAsciiBytes(out);
                        String hash = UrlSafeBase64.encode(out);

                        CommonUtils.log("Challenge=\"" + chal + "\"");
                        CommonUtils.log("Challenge=\"" + CommonUtils.urlEncode(chal) + "\"");

                        // Field 2 is written twice, first with the username and then with "1";
                        // fields keep their call order and duplicate keys are not merged.
                        body.reset();
                        addField("1", username);
                        addField("0", username);
                        addField("277", yCookie);
                        addField("278", tCookie);
                        addField("307", hash);
                        addField("244", "4194239");
                        addField("2", username);
                        addField("2", "1");
                        addField("98", "us");
                        addField("135", "10.0.0.525");

                        // The first key group is zero except its last byte, which carries status;
                        // keys stays the second group.
                        int[] kb = new int[4];
                        kb[3] = status;
                        return buildPacketWithKeys(0x54, kb, keys);
                    } else {
                        if (HttpFetcher.getInstance() != null) {
                            CommonUtils.buffer.append("Error, HTTPS Token:" + HttpFetcher.getInstance().errors.toString());
                            HttpFetcher.reset();
                        }

                    }

                } else {
                    if (HttpFetcher.getInstance() != null) {
                        CommonUtils.buffer.append("Error, HTTPS Login:" + HttpFetcher.getInstance().errors.toString());
                        HttpFetcher.reset();
                    }
                }
                return null;


            } catch (Exception ex) {
                CommonUtils.buffer.append("Error " + toString() + ",Logon:" + ex.getMessage());
                HttpFetcher.reset();
                return null;
            }

        } else {
            CommonUtils.log("Error " + toString() + ",Logon:Key or Version null value");
            return null;
        }
    }

    /**
     * The body is empty, so the length bytes encode zero and the frame is headerBytes plus the 16
     * fixed bytes.
     */
    public final byte[] buildPing() {
        body.reset();
        return buildPacket(0x12);
    }

    public final byte[] buildLogoff() {
        body.reset();
        addField("0", username);
        return buildPacket(0x02);
    }

    /**
     * Field 63 is sent with an empty value, still framed by two separators. The first key group is
     * a fixed four-byte constant in place of secondaryKeys.
     */
    public final byte[] buildChatMessage(String target, String text) {
        body.reset();
        addField("1", username);
        addField("5", target);
        addField("14", text);
        addField("97", "1");
        addField("63", "");
        addField("64", "2");

        int[] kb = new int[4];
        kb[0] = 0x5a;
        kb[1] = 0x55;
        kb[2] = 0xaa;
        kb[3] = 0x56;

        return buildPacketWithKeys(0x06, kb, keys);
    }

    /**
     * The sender comes from user, not the username field. Type 0x4b is shared with
     * buildWebcamInvite: field 49 and field 13 ("1" here, "0" there) tell them apart. This builder
     * also uses its own first key group, zero except 0x16 in the last byte.
     */
    public final byte[] buildTypingNotification(String user, String to) {
        body.reset();
        addField("49", "TYPING");
        addField("1", user);
        addField("14", "");
        addField("13", "1");
        addField("5", to);

        int[] kb = new int[4];
        kb[3] = 0x16;
        return buildPacketWithKeys(0x4b, kb, keys);
    }

    /**
     * message, group and the two tags must not be null. Empty ones are left out rather than sent
     * blank, while id and username are always sent.
     */
    public final byte[] buildAddBuddy(String id, String message, String group, String tagY, String tagZ) {
        body.reset();
        if (message.length() > 0) {
            addField("14", message);
        }

        if (group.length() > 0) {
            addField("65", group);
        }

        addField("97", "1");
        if (tagY.length() > 0) {
            addField("216", tagY);
        }

        if (tagZ.length() > 0) {
            addField("254", tagZ);
        }

        addField("1", username);
        // The 302/300 pair before field 7 and the 301/303 pair after it carry the same value. The
        // ignore, stealth and move builders keep this order.
        addField("302", "319");
        addField("300", "319");
        addField("7", id);
        addField("334", "0");
        addField("301", "319");
        addField("303", "319");
        return buildPacket(0x83);
    }

    /**
     * Unlike buildAddBuddy, group is written even when empty and no tag fields are sent; the frame
     * type is 0x84.
     */
    public final byte[] buildRemoveBuddy(String id, String group) {
        body.reset();
        addField("1", username);
        addField("7", id);
        addField("65", group);
        return buildPacket(0x84);
    }

    public final byte[] buildIgnoreBuddy(String id, boolean ignore) {
        body.reset();
        addField("1", username);
        if (ignore) {
            addField("13", "1");
        } else {
            addField("13", "2");
        }
        addField("302", "319");
        addField("300", "319");
        addField("7", id);
        addField("301", "319");
        addField("303", "319");
        return buildPacket(0x85);
    }

    /**
     * Field 31 is "1" when offline is true and "2" otherwise, while field 13 is always "2".
     */
    public final byte[] buildStealthSetting(String id, boolean offline) {
        body.reset();
        addField("1", username);
        if (offline) {
            addField("31", "1");
        } else {
            addField("31", "2");
        }
        addField("13", "2");
        addField("302", "319");
        addField("300", "319");
        addField("7", id);
        addField("301", "319");
        addField("303", "319");
        return buildPacket(0xb9);
    }

    /**
     * Same layout as the add, ignore and stealth builders, but the four tag fields carry "240",
     * with field 224 for the old group and 264 for the new. buildMoveFriend uses type 0xdc and
     * different field keys.
     */
    public final byte[] buildMoveBuddy(String id, String oldGroup, String newGroup) {
        body.reset();
        addField("1", username);
        addField("302", "240");
        addField("300", "240");
        addField("7", id);
        addField("224", oldGroup);
        addField("264", newGroup);
        addField("301", "240");
        addField("303", "240");
        return buildPacket(0xe7);
    }

    public final byte[] buildApproveContact(String id) {
        body.reset();
        addField("1", username);
        addField("5", id);
        addField("13", "1");
        addField("334", "0");
        return buildPacket(0xd6);
    }

    /**
     * Shares type 0xd6 with buildApproveContact; field 13 is "2" here and "1" there. message must
     * not be null, and an empty one is still sent as field 14.
     */
    public final byte[] buildRejectContact(String id, String message) {
        body.reset();
        addField("1", username);
        addField("5", id);
        addField("13", "2");
        addField("334", "0");
        addField("97", "1");
        addField("14", message);
        return buildPacket(0xd6);
    }

    /**
     * Framed with secondaryKeys, unlike the typing notification that shares its type.
     */
    public final byte[] buildWebcamInvite(String to, String message) {
        body.reset();
        addField("1", username);
        addField("5", to);
        addField("14", message);
        addField("13", "0");
        addField("49", "WEBCAMINVITE");
        return buildPacket(0x4b);
    }

    /**
     * The username goes into both field 0 and field 1.
     */
    public final byte[] buildAddGroup(String id, String group) {
        body.reset();
        addField("0", username);
        addField("1", username);
        addField("5", id);
        addField("221", "1");
        addField("222", group);
        return buildPacket(0xd2);
    }

    /**
     * old is optional: when it is null, field 265 is left out and only the new group, field 222,
     * is sent.
     */
    public final byte[] buildMoveFriend(String id, String group, String old) {
        body.reset();
        addField("1", username);
        addField("5", id);
        if (old != null) {
            addField("265", old);
        }
        addField("222", group);
        return buildPacket(0xdc);
    }
    /**
     * Last value given to buildStatusUpdate, after unknown values are mapped to 0. A value of 12
     * here makes the next non-12 update first send visibility "1".
     */
    private int lastPresence = 0;

    /**
     * Type 0xc5 frame holding only the visibility value in field 13. buildStatusUpdate sends "2"
     * for status 12 and "1" when leaving it.
     */
    private byte[] buildStatus(String visibility) {
        body.reset();
        addField("13", visibility);
        return buildPacket(0xc5);
    }

    /**
     * message must not be null. When it is empty, field 19 is left out. status goes into one key byte:
     * 99 fits, anything above 255 loses its high bits.
     */
    private byte[] buildPresence(int status, String statusField, String message, boolean busy) {
        body.reset();
        addField("10", statusField);
        if (message.length() > 0) {
            addField("19", message); // custom status message
        }

        // Field 47 is always present; when not busy it is sent with an empty value.
        if (busy) {
            addField("47", "1");
        } else {
            addField("47", "");
        }
        int[] kb = new int[4];
        kb[3] = status;
        return buildPacketWithKeys(198, kb, keys);
    }

    /**
     * May return two frames joined in one array. For example, lastPresence 12 and presenceValue 2
     * give a visibility "1" frame, then a presence frame with field 10 "2", no field 19 and busy
     * set, because 2 is the only busy value in the 0 to 9 range. Value 12 sends only a visibility
     * "2" frame. Value 99 is the only case that uses customMsg and isBusy. Exceptions are
     * swallowed, so the array may be short or empty.
     */
    public final byte[] buildStatusUpdate(int presenceValue, String customMsg, boolean isBusy) {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();

        try {
            if (presenceValue != 12 && lastPresence == 12) {
                packets.write(buildStatus("1"));
            }

            if ((presenceValue >= 0) && (presenceValue <= 9)) {
                packets.write(buildPresence(presenceValue, String.valueOf(presenceValue), "", presenceValue == 2));
            } else if (presenceValue == 12) {
                packets.write(buildStatus("2"));
            } else if (presenceValue == 99) {
                packets.write(buildPresence(presenceValue, "99", customMsg, isBusy));
            } else {
                // Any other value is sent, and recorded in lastPresence, as 0.
                presenceValue = 0;
                packets.write(buildPresence(0, "0", "", false));
            }
        } catch (Exception ex) {
        }

        // lastPresence is updated even when an exception cut the output short.
        lastPresence = presenceValue;

        return packets.toByteArray();
    }

    public final byte[] buildRenameGroup(String oldName, String newName) {
        body.reset();
        addField("1", username);
        addField("65", oldName);
        addField("67", newName);
        return buildPacket(0x89);
    }

    public final byte[] buildFriendGroupUpdate(String group, String xid, String value) {
        body.reset();
        addField("1", username);
        addField("5", group);
        addField("180", xid);
        addField("13", value);
        return buildPacket(0xb7);
    }

    /**
     * Each member for which getMember returns non-null becomes a field 52 entry. If none does,
     * null is returned even though body was filled; this leaves nothing stale, because every
     * builder resets body first.
     */
    public final byte[] buildConferenceInvite(ChatRoom room) {
        boolean hasMember = false;
        body.reset();
        addField("1", username);
        addField("50", room.owner);
        addField("57", room.name);
        addField("58", room.note);
        addField("97", "1");

        int sz = room.members.size();
        FlaggedText ft;
        for (int i = 0; i < sz; i++) {
            ft = room.getMember(i);
            if (ft != null) {
                hasMember = true;
                addField("52", ft.text);
            }
        }
        addField("13", "0");

        if (hasMember) {
            return buildPacket(24);
        }
        return null;
    }

    /**
     * Returns null only when v holds no non-null entry; members alone do not produce a frame.
     * Elements of v are cast to String, so any other type throws ClassCastException. Enabled
     * members go into field 53 and the others into 52, and room.name appears again as field 234.
     */
    public final byte[] buildInviteToConference(ChatRoom room, Vector v, String msg) {
        boolean hasInvitee = false;
        body.reset();
        addField("1", username);
        addField("57", room.name);

        int sz = v.size();
        for (int i = 0; i < sz; i++) {
            String invitee;
            invitee = (String) v.elementAt(i);
            if (invitee != null) {
                hasInvitee = true;
                addField("51", invitee);
            }
        }
        sz = room.members.size();
        FlaggedText ft;
        for (int i = 0; i < sz; i++) {
            ft = room.getMember(i);
            if (ft != null) {
                if (ft.enabled) {
                    addField("53", ft.text);
                } else {
                    addField("52", ft.text);
                }
            }
        }
        addField("58", msg);
        addField("97", "1");
        addField("13", "256");
        addField("234", room.name);

        if (hasInvitee) {
            return buildPacket(28);
        }
        return null;
    }

    /**
     * Builds one type 25 frame per non-null member, each from a freshly reset body that names that
     * member in field 3, and concatenates them. For example, members a, null, b give two frames. A
     * frame whose write fails is dropped silently, and null is returned when no member is
     * non-null.
     */
    public final byte[] buildConferenceJoin(ChatRoom room) {
        boolean hasMember = false;
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        int sz = room.members.size();
        FlaggedText ft;
        for (int i = 0; i < sz; i++) {
            ft = room.getMember(i);
            if (ft != null) {
                hasMember = true;

                body.reset();
                addField("1", username);
                addField("3", ft.text);
                addField("57", room.name);
                try {
                    packets.write(buildPacket(25));
                } catch (Exception ex) {
                }
            }
        }

        if (hasMember) {
            return packets.toByteArray();
        }
        return null;
    }

    /**
     * Same per-member layout as buildConferenceJoin but with type 26. msg, when not null, is added
     * to every frame as field 14.
     */
    public final byte[] buildConferenceDecline(ChatRoom room, String msg) {
        boolean hasMember = false;
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        int sz = room.members.size();
        FlaggedText ft;
        for (int i = 0; i < sz; i++) {
            ft = room.getMember(i);
            if (ft != null) {
                hasMember = true;

                body.reset();
                addField("1", username);
                addField("3", ft.text);
                addField("57", room.name);
                if (msg != null) {
                    addField("14", msg);
                }

                try {
                    packets.write(buildPacket(26));
                } catch (Exception ex) {
                }
            }
        }

        if (hasMember) {
            return packets.toByteArray();
        }
        return null;
    }

    /**
     * Same per-member layout as buildConferenceJoin, with type 27 and no message.
     */
    public final byte[] buildConferenceLeave(ChatRoom room) {
        boolean hasMember = false;
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        int sz = room.members.size();
        FlaggedText ft;
        for (int i = 0; i < sz; i++) {
            ft = room.getMember(i);
            if (ft != null) {
                hasMember = true;

                body.reset();
                addField("1", username);
                addField("3", ft.text);
                addField("57", room.name);
                try {
                    packets.write(buildPacket(27));
                } catch (Exception ex) {
                }
            }
        }

        if (hasMember) {
            return packets.toByteArray();
        }
        return null;
    }

    /**
     * Only enabled members are addressed, as field 53. If the room has members but none is
     * enabled, null is returned.
     */
    public final byte[] buildConferenceMessage(ChatRoom room, String msg) {
        boolean hasJoined = false;
        body.reset();
        addField("1", username);
        addField("57", room.name);
        addField("14", msg);

        int sz = room.members.size();
        FlaggedText ft;
        for (int i = 0; i < sz; i++) {
            ft = room.getMember(i);
            if (ft != null) {
                if (ft.enabled) {
                    hasJoined = true;
                    addField("53", ft.text);
                }
            }
        }
        if (hasJoined) {
            return buildPacket(29);
        }
        return null;

    }
}
