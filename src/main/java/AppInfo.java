/*
 * Holds the application's fixed user-facing text and two shared byte arrays. The version label is
 * joined into several strings. The help text comes back as one String, and the agreement, about
 * and attention screens each come back as a fresh Vector of lines carrying inline markup tags.
 * headerBytes and separatorBytes are read by YmsgPacketBuilder: the first starts every frame and
 * the second follows every field key and value. Both must therefore be assigned before any packet
 * is built.
 */
import java.util.Vector;

public final class AppInfo
{
    /**
     * version is a mutable static, but the two final messages below copy it once during class
     * initialization. Static initializers run in textual order, so moving this declaration below
     * them would make both embed "null". Assigning a new version later changes only the strings
     * and lists that are built on each call.
     */
    public static String version = "2.4 Series";

    public static String getDonationText() {
        return "Donate us at www.pocketline.example";
    }

    public static final String unsupportedVersionMessage =
            "'Pocketline Yahoo Ver " + version + "' not supported";

    public static final String startupMessage =
            "Using Pocketline Yahoo " + version + " " + "www.pocketline.example";

    public static String separator;

    public static String getEncodingError() {
        return "Unsupported character encoding 'US-ASCII' for Yahoo System";
    }

    /**
     * Written at the start of every frame by YmsgPacketBuilder.buildFrame, ahead of the 16 fixed
     * header bytes. Its length is not counted in the body length those bytes carry.
     */
    public static byte headerBytes[];
    /**
     * Written by YmsgPacketBuilder.addField after each key and again after each value, so a packet
     * body is key, separator, value, separator, repeated once per field.
     */
    public static byte separatorBytes[];

    /**
     * Builds 29 numbered entries, each followed by a blank line except the last, so the returned
     * string does not end in a newline. A new StringBuffer is filled on every call, so the text is
     * rebuilt each time rather than kept.
     */
    public static String getHelpText()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("1. Use 'Default Setting' if you dont have any experience\n\n");
        buffer.append("2. All changed in 'Quick Setting' not be saved\n\n");
        buffer.append("3. Goto 'www.pocketline.example' for more information\n\n");
        buffer.append("4. 'Yahoo Server' can be filled 'scs.msg.yahoo.com'\n\n");
        buffer.append("5. 'Yahoo Port' can be filled one of this '20,23,25,80,119,5050'\n\n");
        buffer.append("6. 'Time Fixed' this option to fixed current time with java system time\n\n");
        buffer.append("7. 'GMT Fixed' this option to fixed offline message time\n\n");
        buffer.append("8. 'Chat Max Message' to limited your private chat message.Smaller value saving 'Heap Memory'\n\n");
        buffer.append("9. 'Conference Max Message' to limited your conference chat message.Smaller value saving 'Heap Memory'\n\n");
        buffer.append("10. 'Keyboard Layout' to arrage layout 'Menu'\n\n");
        buffer.append("11. 'Auto Connect' enabled this feature to make Pocketline Yahoo automatic connect when it's lauch\n\n");
        buffer.append("12. 'Show Offline' disabled this show only online user on your friendlist\n\n");
        buffer.append("13. 'Ignore Not Friend' enabled this feature to prevent annoying message from other user which not in your friendlist\n\n");
        buffer.append("14. 'Format Chat' disabled this feature to make chat message not formating (color, emoticon, etc)\n\n");
        buffer.append("15. 'Clear Chat On Close' enabled this feature to automatic clear message after closing windows private chat.Use this option to saving 'Heap Memory'\n\n");
        buffer.append("16. 'Generic Light' enabled this feature to save LCD lightening in old handphone\n\n");
        buffer.append("17. 'Generic Insert Text' enabled this feature to force insert text/emoticon at the last text,use this option when your handphone has failure inserting text/emoticon\n\n");
        // This line holds two appends, entries 18 and 19. The numbers are literal text, so adding
        // or removing an entry means renumbering every later one by hand.
        buffer.append("18. 'Generic Keyboard' enabled this Pocketline keyboard typing (its much easy and faster typing)\n\n");        buffer.append("19. 'Sound' this feature to enabled/disable sound.This effect depending 'Handphone Setting' and 'Model'\n\n");
        buffer.append("20. 'Vibrate' this feature to enabled/disable vibrate.This effect depending 'Handphone Setting' and 'Model'\n\n");
        buffer.append("21. 'Light' this feature to enabled/disable back lighting.This effect depending 'Handphone Setting' and 'Model'\n\n");
        buffer.append("22. 'Hide Image Logo' enabled this feature to fixing textbox locked because of bugs in Nokia E series and nokia QWERTY\n\n");
        buffer.append("23. 'Incoming Email Notification' enabled this feature to prevent annoying incoming email notification when you joining mailing list\n\n");
        buffer.append("24. 'Default Setting' to reset all this setting.Use this option when you don't have any experience\n\n");
        buffer.append("25. 'Font Setting' to customize default your format chat.This effect depending 'Handphone Setting' and 'Model'\n\n");
        buffer.append("26. 'Sound Settting' to customize sound volume.This setting in 0-100, use 0 to disabled sound\n\n");
        buffer.append("27. 'Vibrate Setting' to customize vibrate length.This setting in milisecond\n\n");
        buffer.append("28. 'Light Setting' to customize light length.This setting in milisecond\n\n");
        buffer.append("29. 'Help' to display help");
        return buffer.toString();
    }

    /**
     * Returns a new Vector on each call, so a caller may change it without affecting later calls.
     * Element 0 is a plain title with no tags. Each later element is one line marked up with tags
     * such as font size, a #rrggbb colour and b, u or i. A lone "\r\n" element sits between blocks
     * as a spacer.
     */
    public static Vector getAgreementList() {
        Vector result = new Vector();
        result.addElement("Agreement");
        result.addElement("<font size=\"20\"><#ff0000><b><u>Pocketline Yahoo");
        result.addElement("<font size=\"10\"><#0000ff><b>Version: " + version);
        result.addElement("<font size=\"10\"><#0000ff>Build: 28 November 2009");
        result.addElement("\r\n");
        result.addElement("<font size=\"10\"><#0000ff><b>YM Version: 10.0.0.525");
        result.addElement("<font size=\"10\"><#0000ff>Protocol Version: 17");
        result.addElement("\r\n");
        result.addElement("<font size=\"10\">www.pocketline.example");
        result.addElement("\r\n");
        result.addElement("<font size=\"10\"><#ff0000><u>Warning:</u>");
        result.addElement("<font size=\"6\"><#000000>1. <i>Pocketline Yahoo</i> used standart J2ME programming, and doesn't responsible for any Handphone crashing");
        result.addElement("<font size=\"6\"><#000000>2. <i>Pocketline Yahoo</i> is mini client Yahoo Messenger in handphone and using protocol version Protocol Version, and doesn't responsible for any server update & illegally content");
        result.addElement("<font size=\"6\"><#000000>3. <i>Pocketline Yahoo</i> is <b><blue>Freeware</blue></b>.Dont distribute for commercially");
        result.addElement("<font size=\"6\"><#000000>4. Yahoo Messenger and Emoticon copyright by <i><b>Yahoo Inc");
        result.addElement("<font size=\"6\"><#000000>5. By pressing <red>Agree<black> you has been agreed with this term");
        return result;
    }

    /**
     * Same layout as getAgreementList: a plain title at element 0, then the same name, version and
     * protocol lines. Only the credit, donation and notice lines at the end differ.
     */
    public static Vector getAboutList() {
        Vector result = new Vector();
        result.addElement("About Program");
        result.addElement("<font size=\"20\"><#ff0000><b><u>Pocketline Yahoo");
        result.addElement("<font size=\"10\"><#0000ff><b>Version: " + version);
        result.addElement("<font size=\"10\"><#0000ff>Build: 28 November 2009");
        result.addElement("\r\n");
        result.addElement("<font size=\"10\"><#0000ff><b>YM Version: 10.0.0.525");
        result.addElement("<font size=\"10\"><#0000ff>Protocol Version: 17");
        result.addElement("\r\n");
        result.addElement("<font size=\"10\">Pocketline Yahoo created by <b><blue>Sam Doe<black></b> (Springdale-Exampleland)");
        result.addElement("<font size=\"10\">Please <b><blue>Donate<black></b> us to continues this project on www.pocketline.example");
        result.addElement("\r\n");
        result.addElement("<font size=\"10\"><#ff0000><u>Notice:</u>");
        result.addElement("<font size=\"6\"><#000000>1. Yahoo Messenger and Emoticon copyright by <i><b>Yahoo Inc");
        return result;
    }

    /**
     * Unlike the other two lists, this one has no title element; element 0 is the count line,
     * built by decimal concatenation. For example, counter 3 gives "<blue>Count: <black>3", and a
     * negative counter is printed with its sign.
     */
    public static Vector getAttentionList(int counter) {
        Vector result = new Vector();
        result.addElement("<blue>Count: <black>" + counter);
        result.addElement("\r\n");
        result.addElement("<font size=\"10\">Pocketline Yahoo Version: " + version);
        result.addElement("<font size=\"10\">created by <b><blue>Sam Doe</b><black> (Springdale-Exampleland)");
        result.addElement("\r\n");
        result.addElement("<font size=\"10\">Please <b><blue>Donate Us</b><black> to continues this project on www.pocketline.example");
        result.addElement("\r\n");
        result.addElement("<b><red><u>Attention:");
        result.addElement("<font size=\"8\">1. Sometimes <blue>GPRS network down without notice<black>, and your application cannot recieve/send any update data (Login, Chat message,Friend list, Etc)");
        result.addElement("<font size=\"8\">2. <blue>Status/Add/Remove/Move/Stealth/Ignore Friend, Rename Group<black> sometimes doesn't respond during Server busy on Yahoo");
        result.addElement("<font size=\"8\">3. Please <blue>Log Off<black> after used! Using <blue>Menu >> Log Off<black> to make sure you are exit from Yahoo Server and prevent <red>Applicaton Error");
        return result;
    }
}
