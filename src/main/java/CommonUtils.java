/*
 * Static helpers used across the program: string parsing, splitting and replacing, ASCII byte
 * conversion, colour and duration formatting, key-code checks for a MIDP Canvas, saving and
 * restoring a Graphics clip, and a reversible byte shift. Most methods stand alone. urlEncode and
 * parseHexByte go through toAsciiBytes, parseColor uses replaceAll, and extensionOf uses
 * lastIndexOf. The methods keep no state between calls.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CommonUtils {
	public static StringBuffer buffer = new StringBuffer();

    public static String stripYahooDomain(String raw) {
        String value = raw.toLowerCase().trim();
        int atIndex = value.indexOf("@yahoo");
        if (atIndex > 0) {
            value = value.substring(0, atIndex);
        }
        return value;
    }

    /**
     * System.gc is only a hint to the VM; any exception from it is swallowed so callers need not
     * handle one.
     */
    public static void collectGarbage() {
        try {
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * True for the FIRE game action (8) or any of three raw key codes, so either an abstract
     * action or a device-specific key counts.
     */
    public static boolean isActionKey(int keyCode, int gameAction) {
        if (gameAction == 8 || keyCode == -5 || keyCode == -20 || keyCode == -10) {
            return true;
        }
        return false;
    }

    /**
     * Matches only three raw device key codes; game actions are not consulted.
     */
    public static boolean isBackKey(int keyCode) {
        if (keyCode == -16 || keyCode == -204 || keyCode == -8) {
            return true;
        }
        return false;
    }

    /**
     * Returns true unless every letter has a key name and A, D, W, Z map to LEFT, RIGHT, UP, DOWN;
     * an exception thrown while probing also yields true.
     */
    public static boolean isKeypadBroken(Canvas canvas) {
    	try {

    		// The bound works out to 'Z' + 1, so 'A' through 'Z' are probed; the names are
    		// discarded and only a thrown exception matters.
    		for (int i = 'A'; i < 'Z'+'A'-Math.min('A', 'Z') + 1; i++)
    			canvas.getKeyName(i);

    		// Check specific keys for proper keyboard layout:
    		// A, D, W and Z must map to the directional game actions
    		if (canvas.getGameAction('A') == Canvas.LEFT && canvas.getGameAction('D') == Canvas.RIGHT && canvas.getGameAction('W') == Canvas.UP
    				&& canvas.getGameAction('Z') == Canvas.DOWN)
    			return false;
    	} catch (Exception e) {
    		// Ignore and use default
    	}

    	return true;
    }

    /**
     * Splits into high and low byte by repeated subtraction, e.g. 300 gives [1, 44]; values up to
     * 255, negatives included, give [0, value], and values above 65535 leave result[0] above 255.
     */
    public static int[] splitIntToBytes(int value) {
        int[] result = new int[2];
        result[0] = 0;
        result[1] = value;
        while (result[1] > 255) {
            result[1] -= 256;
            result[0]++;
        }
        return result;
    }

    /**
     * Builds a day/hour/minute string, e.g. 90061 gives "1d1h1m" and 3600 gives "1h"; leftover
     * seconds are dropped, so input under 60 yields "".
     */
    public static String formatDuration(int seconds) {
        StringBuffer result = new StringBuffer();
        int remaining = seconds;
        int baseUnit = 86400;
        int value = remaining / baseUnit;
        if (value > 0) {
            result.append(value + "d");
            remaining -= baseUnit * value;
        }
        baseUnit = 3600;
        value = remaining / baseUnit;
        if (value > 0) {
            result.append(value + "h");
            remaining -= baseUnit * value;
        }
        baseUnit = 60;
        value = remaining / baseUnit;
        if (value > 0) {
            result.append(value + "m");
        }
        return result.toString();
    }

    /**
     * Percent-escapes only the characters in the set string, as lowercase hex ('+' becomes "%2b",
     * '&' becomes "%26"); every other byte is copied through as a char.
     */
    public static String urlEncode(String source) {
        StringBuffer result = new StringBuffer();
        byte[] sequence = toAsciiBytes("[+|&%^]");
        byte[] bytes = toAsciiBytes(source);

        for (byte current : bytes) {
            int code = current & 0xff;
            boolean escaped = false;
            for (byte seq : sequence) {
                if (code == (seq & 0xff)) {
                    escaped = true;
                    break;
                }
            }
            if (escaped) {
                result.append("%" + Integer.toHexString(code).toLowerCase());
            } else {
                result.append((char) code);
            }
        }
        return result.toString();
    }

    // Position-dependent byte shift; undone by addShift
    public static byte[] subtractShift(byte[] payload) {
        // Byte i moves by length/(i%10+1), so in a 20-byte array byte 0 shifts by 20, byte 1 by 10
        // and byte 3 by 5; the pattern repeats every ten positions.
        byte[] result = new byte[payload.length];
        int total = result.length;

        for (int i = 0; i < total; i++) {
            // The byte cast keeps only the low eight bits, so a negative difference wraps and
            // addShift on an array of the same length restores the input.
            result[i] = (byte) (((payload[i] & 0xFF)-total/(i%10+1)) % (0x100));
        }
        return result;
    }

    /**
     * Adds the same per-position amount subtractShift removes; output length equals input length
     * so the offsets line up.
     */
    public static byte[] addShift(byte[] payload) {
    	byte[] result = new byte[payload.length];
    	int total = result.length;

    	for (int i = 0; i < total; i++) {
    		result[i] = (byte) (((payload[i] & 0xFF)+total/(i%10+1)) % (0x100));
    	}
    	return result;
    }

	/**
	 * Null or non-numeric text returns fallback instead of throwing; parseLongOr below does the
	 * same for long.
	 */
	public static int parseIntOr(String value, int fallback) {
        int parsed = fallback;
        try {
            parsed = Integer.parseInt(value);
        } catch (Exception ignored) {
        }
        return parsed;
    }

	public static long parseLongOr(String value, long fallback) {
        long parsed = fallback;
        try {
            parsed = Long.parseLong(value);
        } catch (Exception ignored) {
        }
        return parsed;
    }

    public static String defaultString(String value, String fallback) {
        String result = fallback;
        if (value != null) {
            result = value;
        }
        return result;
    }

    /**
     * Assumes min <= max; clamp(150, 0, 100) gives 100 and clamp(-3, 0, 100) gives 0.
     */
    public static int clamp(int value, int min, int max) {
        int result = value;
        if (result < min) {
            result = min;
        } else if (result > max) {
            result = max;
        }
        return result;
    }

    /**
     * A leading or inner empty token is kept but a trailing one is dropped, so "a,,b," on ","
     * gives ["a", "", "b"] and "" gives an empty array.
     */
    public static String[] split(String source, String delimiter) {
        Vector temp = new Vector();
        int delimiterLength = delimiter.length();
        int index = 0;
        String remaining = source;
        while (index >= 0) {
            index = remaining.indexOf(delimiter);
            if (index >= 0) {
                temp.addElement(remaining.substring(0, index));
                remaining = remaining.substring(index + delimiterLength);
            }
        }
        if (remaining.length() > 0) {
            temp.addElement(remaining);
        }
        String[] result = new String[temp.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) temp.elementAt(i);
        }
        temp.removeAllElements();
        return result;
    }

    /**
     * Replaces non-overlapping matches left to right, e.g. "aaa" with "aa" replaced by "b" gives
     * "ba".
     */
    public static String replaceAll(String source, String search, String replacement) {
        int searchLength = search.length();
        StringBuffer buffer = new StringBuffer();
        char[] chars = source.toCharArray();
        int total = chars.length;
        for (int i = 0; i < total; i++) {
            if (i + searchLength <= total) {
                String segment = source.substring(i, i + searchLength);
                if (segment.equals(search)) {
                    buffer.append(replacement);
                    // Skips the rest of the match; the loop increment supplies the last step.
                    i += searchLength - 1;
                } else {
                    buffer.append(chars[i]);
                }
            } else {
                buffer.append(chars[i]);
            }
        }
        return buffer.toString();
    }

    /**
     * Text between the first startToken and the next endToken after it, or "" if either is
     * missing; "<a>x</a>" with "<a>" and "</a>" gives "x".
     */
    public static String substringBetween(String source, String startToken, String endToken) {
        String result = "";
        int startIndex = source.indexOf(startToken);
        if (startIndex >= 0) {
            int endIndex = source.indexOf(endToken, startIndex + startToken.length());
            if (endIndex > startIndex) {
                result = source.substring(startIndex + startToken.length(), endIndex);
            }
        }
        return result;
    }

    /**
     * Accepts "RRGGBB", "#RRGGBB", "0xRRGGBB" or "#0xRRGGBB" with commas ignored; anything not
     * left with exactly six characters returns defaultValue.
     */
    public static int parseColor(String raw, int defaultValue) {
        String value = replaceAll(raw.trim(), ",", "");
        // Under six characters cannot hold six hex digits, and this also gives substring(0, 2)
        // below enough room.
        if (value.length() < 6) {
            return defaultValue;
        }
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        if (value.substring(0, 2).toLowerCase().equals("0x")) {
            value = value.substring(2);
        }
        if (value.length() != 6) {
            return defaultValue;
        }
        // packRgb puts red in the low byte and blue in the high byte, so "#FF0000" yields
        // 0x0000FF.
        return packRgb(
                parseHexByte(value.substring(0, 2), 0),
                parseHexByte(value.substring(2, 4), 0),
                parseHexByte(value.substring(4, 6), 0));
    }

    /**
     * r fills bits 0–7, g 8–15, b 16–23 with no masking, so a channel above 255 spills into the
     * next.
     */
    public static int packRgb(int r, int g, int b) {
        return r + (g << 8) + (b << 8 << 8);
    }

    /**
     * One or two lowercase hex characters become a number, e.g. "1f" gives 31; longer text uses
     * only the first two and "" gives 0.
     */
    private static int parseHexByte(String value, int fallback) {
        byte[] bytes = toAsciiBytes(value.toLowerCase());

        int result = 0;
        if (bytes.length > 1) {
            result = (hexDigitValue(bytes[0]) << 4) + hexDigitValue(bytes[1]);
        } else if (bytes.length == 1) {
            result = hexDigitValue(bytes[0]);
        }
        return result;
    }

	/**
	 * Case-insensitive match on "true"; a null value throws.
	 */
	public static boolean isTrue(String value) {
        return value.toLowerCase().equals("true");
    }

    /**
     * Maps '0'–'9' and 'a'–'f' to 0–15; any other byte comes back as its unsigned code.
     */
    private static int hexDigitValue(byte value) {
        int result = value & 0xff;
        if (result >= '0' && result <= '9') {
            result -= '0';
        }
        if (value >= 'a' && value <= 'f') {
            result -= 'a' - 10;
        }
        return result;
    }

    /**
     * Tests start positions from the end backwards, so the first hit is the last occurrence; a
     * needle longer than source gives -1.
     */
    public static int lastIndexOf(String source, String needle) {
        int result = -1;
        int length = needle.length();
        for (int i = source.length() - length; i >= 0; i--) {
            if (source.substring(i, i + length).equals(needle)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * On an encoding failure prints a message and returns null, which callers that iterate the
     * result do not check.
     */
    public static byte[] toAsciiBytes(String value) {
        byte[] result = null;
        try {
            result = value.toString().getBytes("US-ASCII");
        } catch (Exception e) {
            String message = "Error Function,ByteEncoding:" + e.getMessage();
            System.out.println(message);
        }
        return result;
    }

    /**
     * Mirror of toAsciiBytes: null result on failure.
     */
    public static String fromAsciiBytes(byte[] buffer) {
        String result = null;
        try {
            result = new String(buffer, "US-ASCII");
        } catch (Exception e) {
            String message = "Error Function,StringEncoding:" + e.getMessage();
            System.out.println(message);
        }
        return result;
    }

    public static String[] toStringArray(Vector values) {
        String[] result = new String[values.size()];
        int total = values.size();
        for (int i = 0; i < total; i++) {
            result[i] = (String) values.elementAt(i);
        }
        return result;
    }

    public static boolean isReadable(InputStream stream) {
        return true;
    }

    /**
     * Suffix from the last dot, dot included, e.g. "img/a.png" gives ".png"; a path with no dot is
     * returned unchanged.
     */
    public static String extensionOf(String path) {
        String result = path;
        int index = lastIndexOf(path, ".");
        if (index >= 0) {
            result = result.substring(index);
        }
        return result;
    }

    /**
     * Returns the clip as [x, y, width, height], the layout setClip reads, so a caller can save
     * and restore it around drawing.
     */
    public static int[] getClip(Graphics g) {
        return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
    }

    public static void setClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
