/**
 * URL-safe Base64 encoder that maps characters to the URL-safe alphabet instead
 * of the standard Base64 alphabet.
 */
public final class UrlSafeBase64 {

    /**
     * Packs each group of three bytes into four 6-bit indices into a 64-character table whose last
     * two are '.' and '_', padding a short tail with '-'. For bytes 77 and 97: 77>>2 is 19 ('T'),
     * (77<<4&48)|97>>4 is 16|6=22 ('W'), 97<<2&60 is 4 ('E'), then "-", giving "TWE-". An empty
     * array returns "".
     */
    public static String encode(final byte[] data) {
        final String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";
        String encoded = "";
        // For 5 bytes this is 3, leaving a 2-byte tail for the switch.
        final int groupedLength = data.length - data.length % 3;
        final int[] values = new int[data.length];
        for (int i = 0; i < data.length; ++i) {
            // Masking with 0xFF turns signed bytes into 0..255 so the right shifts do not carry
            // the sign bit.
            values[i] = (data[i] & 0xFF);
        }
        for (int i = 0; i < groupedLength; i += 3) {
            encoded = new StringBuffer(encoded).append(table.charAt(values[i] >> 2)).toString();
            encoded = new StringBuffer(encoded).append(table.charAt(values[i] << 4 & 48 | values[i + 1] >> 4)).toString();
            encoded = new StringBuffer(encoded).append(table.charAt(values[i + 1] << 2 & 60 | values[i + 2] >> 6)).toString();
            encoded = new StringBuffer(encoded).append(table.charAt(values[i + 2] & 0x3F)).toString();
        }
        switch (values.length - groupedLength) {
            case 1: {
                encoded = new StringBuffer(encoded).append(table.charAt(values[groupedLength] >> 2)).toString();
                encoded = new StringBuffer(encoded).append(table.charAt(values[groupedLength] << 4 & 0x30)).toString();
                encoded = new StringBuffer(encoded).append("--").toString();
                break;
            }
            case 2: {
                encoded = new StringBuffer(encoded).append(table.charAt(values[groupedLength] >> 2)).toString();
                encoded = new StringBuffer(encoded).append(table.charAt(values[groupedLength] << 4 & 48 | values[groupedLength + 1] >> 4)).toString();
                encoded = new StringBuffer(encoded).append(table.charAt(values[groupedLength + 1] << 2 & 0x3C)).toString();
                encoded = new StringBuffer(encoded).append("-").toString();
                break;
            }
        }
        return encoded;
    }
}
