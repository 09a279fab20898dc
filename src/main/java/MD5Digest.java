/**
 * Computes an MD5 hash from input bytes taken four at a time by compressBlock, which packs them
 * little-endian into a 16-word block. A full block runs processBlock, which mixes it into the four
 * state words through four rounds and then empties the block. processLength places the 64-bit
 * message bit length in the last two words. digest calls finish, writes the 16-byte result from
 * the state words and resets the object for a new message.
 */
public final class MD5Digest extends DigestBase {
    /**
     * Running hash state, four words added to after each block and written out in A, B, C, D order
     * by digest.
     */
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    /**
     * Current block of 16 little-endian words; blockWords counts how many are filled, from 0 to
     * 16.
     */
    private int[] block = new int[16];
    private int blockWords;

    public MD5Digest() {
        reset();
    }

    protected final void compressBlock(byte[] input, int offset) {
        // Bytes combine low byte first: input bytes 01 02 03 04 become the word 0x04030201.
        block[blockWords++] = input[offset] & 0xFF | (input[offset + 1] & 0xFF) << 8 | (input[offset + 2] & 0xFF) << 16 | (input[offset + 3] & 0xFF) << 24;
        if (blockWords == 16) {
            processBlock();
        }
    }

    protected final void processLength(long bitLength) {
        // The length needs words 14 and 15; with more than 14 words already filled the block is
        // processed first, so the length lands in a fresh zeroed block.
        if (blockWords > 14) {
            processBlock();
        }
        // Low 32 bits go in word 14 and high bits in word 15; a 3-byte message has bit length 24,
        // giving block[14] = 24 and block[15] = 0.
        block[14] = (int) bitLength;
        block[15] = (int) (bitLength >>> 32);
    }

    private static void writeLE(int value, byte[] out, int offset) {
        out[offset] = (byte) value;
        out[offset + 1] = (byte) (value >>> 8);
        out[offset + 2] = (byte) (value >>> 16);
        // The byte cast keeps only the low 8 bits, so the signed shift yields the same byte as an
        // unsigned one would.
        out[offset + 3] = (byte) (value >> 24);
    }

    /**
     * Writes 16 bytes from offset and returns that count; because reset follows, the same hash
     * cannot be read twice.
     */
    public final int digest(byte[] output, int offset) {
        finish();
        writeLE(stateA, output, offset);
        writeLE(stateB, output, offset + 4);
        writeLE(stateC, output, offset + 8);
        writeLE(stateD, output, offset + 12);
        reset();
        return 16;
    }

    public final void reset() {
        // Base state is reset first, then the starting state words are loaded and the block is
        // zeroed.
        super.reset();
        stateA = 0x67452301;
        stateB = 0xEFCDAB89;
        stateC = 0x98BADCFE;
        stateD = 0x10325476;
        blockWords = 0;
        for (int i = 0; i != block.length; i++) {
            block[i] = 0;
        }
    }

    private static int rotateLeft(int x, int n) {
        // Bits shifted out on the left come back on the right; every call here uses a count
        // between 4 and 23.
        return x << n | x >>> (32 - n);
    }

    private static int choose(int x, int y, int z) {
        // Bit by bit, takes y where x is 1 and z where x is 0.
        return x & y | ~x & z;
    }

    private static int majority(int x, int y, int z) {
        // Bit by bit, takes x where z is 1 and y where z is 0; round two calls it as (b, c, d), so
        // d chooses between b and c.
        return x & z | y & ~z;
    }

    /**
     * Each step adds a round function, one block word and a constant to a register, rotates it and
     * adds the next register; the four rounds read the block words in different orders.
     */
    protected final void processBlock() {
        int a = stateA;
        int b = stateB;
        int c = stateC;
        int d = stateD;

        // Round one reads words 0 to 15 in order with rotations 7, 12, 17 and 22.
        a = rotateLeft(a + choose(b, c, d)        + block[0]   - 680876936, 7)  + b;
        d = rotateLeft(d + choose(a, b, c)        + block[1]   - 389564586, 12) + a;
        c = rotateLeft(c + choose(d, a, b)        + block[2]   + 606105819, 17) + d;
        b = rotateLeft(b + choose(c, d, a)        + block[3]   - 1044525330, 22) + c;
        a = rotateLeft(a + choose(b, c, d)        + block[4]   - 176418897, 7)  + b;
        d = rotateLeft(d + choose(a, b, c)        + block[5]   + 1200080426, 12) + a;
        c = rotateLeft(c + choose(d, a, b)        + block[6]   - 1473231341, 17) + d;
        b = rotateLeft(b + choose(c, d, a)        + block[7]   - 45705983, 22)  + c;
        a = rotateLeft(a + choose(b, c, d)        + block[8]   + 1770035416, 7)  + b;
        d = rotateLeft(d + choose(a, b, c)        + block[9]   - 1958414417, 12) + a;
        c = rotateLeft(c + choose(d, a, b)        + block[10]  - 42063, 17)    + d;
        b = rotateLeft(b + choose(c, d, a)        + block[11]  - 1990404162, 22) + c;
        a = rotateLeft(a + choose(b, c, d)        + block[12]  + 1804603682, 7)  + b;
        d = rotateLeft(d + choose(a, b, c)        + block[13]  - 40341101, 12) + a;
        c = rotateLeft(c + choose(d, a, b)        + block[14]  - 1502002290, 17) + d;
        b = rotateLeft(b + choose(c, d, a)        + block[15]  + 1236535329, 22) + c;

        // Round two starts at word 1 and steps by 5 modulo 16 (1, 6, 11, 0, ...), with rotations
        // 5, 9, 14 and 20.
        a = rotateLeft(a + majority(b, c, d)      + block[1]   - 165796510, 5) + b;
        d = rotateLeft(d + majority(a, b, c)      + block[6]   - 1069501632, 9) + a;
        c = rotateLeft(c + majority(d, a, b)      + block[11]  + 643717713, 14) + d;
        b = rotateLeft(b + majority(c, d, a)      + block[0]   - 373897302, 20) + c;
        a = rotateLeft(a + majority(b, c, d)      + block[5]   - 701558691, 5) + b;
        d = rotateLeft(d + majority(a, b, c)      + block[10]  + 38016083, 9) + a;
        c = rotateLeft(c + majority(d, a, b)      + block[15]  - 660478335, 14) + d;
        b = rotateLeft(b + majority(c, d, a)      + block[4]   - 405537848, 20) + c;
        a = rotateLeft(a + majority(b, c, d)      + block[9]   + 568446438, 5) + b;
        d = rotateLeft(d + majority(a, b, c)      + block[14]  - 1019803690, 9) + a;
        c = rotateLeft(c + majority(d, a, b)      + block[3]   - 187363961, 14) + d;
        b = rotateLeft(b + majority(c, d, a)      + block[8]   + 1163531501, 20) + c;
        a = rotateLeft(a + majority(b, c, d)      + block[13]  - 1444681467, 5) + b;
        d = rotateLeft(d + majority(a, b, c)      + block[2]   - 51403784, 9) + a;
        c = rotateLeft(c + majority(d, a, b)      + block[7]   + 1735328473, 14) + d;
        b = rotateLeft(b + majority(c, d, a)      + block[12]  - 1926607734, 20) + c;

        // Round three XORs the other three registers and starts at word 5 stepping by 3 modulo 16,
        // with rotations 4, 11, 16 and 23.
        a = rotateLeft(a + (b ^ c ^ d)            + block[5]   - 378558, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c)            + block[8]   - 2022574463, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b)            + block[11]  + 1839030562, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a)            + block[14]  - 35309556, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d)            + block[1]   - 1530992060, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c)            + block[4]   + 1272893353, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b)            + block[7]   - 155497632, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a)            + block[10]  - 1094730640, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d)            + block[13]  + 681279174, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c)            + block[0]   - 358537222, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b)            + block[3]   - 722521979, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a)            + block[6]   + 76029189, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d)            + block[9]   - 640364487, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c)            + block[12]  - 421815835, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b)            + block[15]  + 530742520, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a)            + block[2]   - 995338651, 23) + c;

        // Round four starts at word 0 and steps by 7 modulo 16 (0, 7, 14, 5, ...), with rotations
        // 6, 10, 15 and 21.
        a = rotateLeft(a + (c ^ (b | ~d))         + block[0]   - 198630844, 6) + b;
        d = rotateLeft(d + (b ^ (a | ~c))         + block[7]   + 1126891415, 10) + a;
        c = rotateLeft(c + (a ^ (d | ~b))         + block[14]  - 1416354905, 15) + d;
        b = rotateLeft(b + (d ^ (c | ~a))         + block[5]   - 57434055, 21) + c;
        a = rotateLeft(a + (c ^ (b | ~d))         + block[12]  + 1700485571, 6) + b;
        d = rotateLeft(d + (b ^ (a | ~c))         + block[3]   - 1894986606, 10) + a;
        c = rotateLeft(c + (a ^ (d | ~b))         + block[10]  - 1051523, 15) + d;
        b = rotateLeft(b + (d ^ (c | ~a))         + block[1]   - 2054922799, 21) + c;
        a = rotateLeft(a + (c ^ (b | ~d))         + block[8]   + 1873313359, 6) + b;
        d = rotateLeft(d + (b ^ (a | ~c))         + block[15]  - 30611744, 10) + a;
        c = rotateLeft(c + (a ^ (d | ~b))         + block[6]   - 1560198380, 15) + d;
        b = rotateLeft(b + (d ^ (c | ~a))         + block[13]  + 1309151649, 21) + c;
        a = rotateLeft(a + (c ^ (b | ~d))         + block[4]   - 145523070, 6) + b;
        d = rotateLeft(d + (b ^ (a | ~c))         + block[11]  - 1120210379, 10) + a;
        c = rotateLeft(c + (a ^ (d | ~b))         + block[2]   + 718787259, 15) + d;
        b = rotateLeft(b + (d ^ (c | ~a))         + block[9]   - 343485551, 21) + c;

        // The results are added to the saved state rather than replacing it; int addition wraps
        // modulo 2^32, which this sum relies on.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;

        // Clearing the count and block here means words not written before the next processBlock
        // are zero.
        blockWords = 0;
        for (int i = 0; i != block.length; i++) {
            block[i] = 0;
        }
    }
}
