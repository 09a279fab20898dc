/**
 * URL-safe Base64 encoder that maps characters to the URL-safe alphabet instead
 * of the standard Base64 alphabet.
 */
public final class UrlSafeBase64 {

    public UrlSafeBase64() {
        new MD5Digest();
    }

    /**
     * Encodes each 3 input bytes as 4 characters from table. For example, "Man" (77, 97, 110)
     * gives indexes 19, 22, 5, 46, which is "TWFu". The output length is always 4 times the number
     * of started 3-byte groups. Empty input returns "", and null input throws.
     */
    public static String encode(final byte[] data) {
        final String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";
        String encoded = "";
        // This is the length rounded down to a multiple of 3, so 7 bytes give 6. The last 1 or 2
        // bytes are left for the switch below.
        final int chunks = data.length - data.length % 3;
        final int[] values = new int[data.length];
        for (int i = 0; i < data.length; ++i) {
            // Bytes are signed in Java, so masking keeps the values in 0..255. Without it, the
            // shifts below would give negative table indexes for bytes of 128 and up.
            values[i] = (data[i] & 0xFF);
        }
        for (int i = 0; i < chunks; i += 3) {
            final String alloc = encoded;
            final StringBuffer buf2 = new StringBuffer(String.valueOf(alloc));
            final String b64 = table;
            final int[] values2 = values;
            final int n = i;
            buf2.append(b64.charAt(values2[n] >> 2));
            final String alloc2 = buf2.toString();
            final StringBuffer buf3 = new StringBuffer(String.valueOf(alloc2));
            final String b65 = table;
            final int[] values3 = values;
            final int n2 = i;
            final int n3 = 48;
            // 48 keeps the low 2 bits of the first byte as the top of this 6-bit index.
            final int n4 = values3[n2] << 4 & n3 | values3[i + 1] >> 4;
            buf3.append(b65.charAt(n4));
            final String alloc3 = buf3.toString();
            final StringBuffer buf4 = new StringBuffer(String.valueOf(alloc3));
            final String b66 = table;
            final int[] values4 = values;
            final int n5 = i + 1;
            final int n6 = 60;
            // 60 keeps the low 4 bits of the second byte as the top of this 6-bit index.
            final int n7 = values4[n5] << 2 & n6 | values[i + 2] >> 6;
            buf4.append(b66.charAt(n7));
            encoded = buf4.toString();
            final String alloc4 = encoded;
            final StringBuffer buf5 = new StringBuffer(String.valueOf(alloc4));
            final String b67 = table;
            final int n8 = values[i + 2] & 0x3F;
            buf5.append(b67.charAt(n8));
            encoded = buf5.toString();
        }
        // A remainder of 0 adds nothing. One leftover byte gives 2 characters plus "--", and two
        // give 3 characters plus "-".
        switch (values.length - chunks) {
            case 1: {
                final String alloc5 = encoded;
                final StringBuffer buf6 = new StringBuffer(String.valueOf(alloc5));
                final String b68 = table;
                final int n9 = values[chunks] >> 2;
                buf6.append(b68.charAt(n9));
                final String alloc6 = buf6.toString();
                final StringBuffer buf7 = new StringBuffer(String.valueOf(alloc6));
                final String b69 = table;
                // The missing second byte counts as zero, so only the first byte's low 2 bits
                // remain.
                final int n10 = values[chunks] << 4 & 0x30;
                buf7.append(b69.charAt(n10));
                final String alloc7 = buf7.toString();
                final StringBuffer buf8 = new StringBuffer(String.valueOf(alloc7)).append("--");
                encoded = buf8.toString();
                break;
            }
            case 2: {
                final String alloc8 = encoded;
                final StringBuffer buf9 = new StringBuffer(String.valueOf(alloc8));
                final String b70 = table;
                final int n11 = values[chunks] >> 2;
                buf9.append(b70.charAt(n11));
                final String alloc9 = buf9.toString();
                final StringBuffer buf10 = new StringBuffer(String.valueOf(alloc9));
                final String b71 = table;
                final int n12 = 48;
                final int n13 = values[chunks] << 4 & n12 | values[chunks + 1] >> 4;
                buf10.append(b71.charAt(n13));
                final String alloc10 = buf10.toString();
                final StringBuffer buf11 = new StringBuffer(String.valueOf(alloc10));
                final String b72 = table;
                final int n14 = values[chunks + 1] << 2 & 0x3C;
                buf11.append(b72.charAt(n14));
                encoded = buf11.toString();
                final String alloc11 = encoded;
                final StringBuffer buf12 = new StringBuffer(String.valueOf(alloc11)).append("-");
                encoded = buf12.toString();
                break;
            }
        }
        return encoded;
    }
}
