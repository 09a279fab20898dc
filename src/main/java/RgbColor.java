/**
 * Holds a color as separate red, green and blue values plus a packed int with red in the low byte.
 * It can be built from an int, from a string via CommonUtils.parseColor, or from three components,
 * and it formats itself as six hex digits.
 */
public final class RgbColor {
    public int red;
    public int green;
    public int blue;
    private int packed;

    public RgbColor() {
        this.unpack(0);
    }

    public RgbColor(int rgb) {
        this.unpack(rgb);
    }
	
	public RgbColor(String color) {
        this.unpack(CommonUtils.parseColor(color, 0));
    }

    public RgbColor(int r, int g, int b) {
        this.red = r;
        this.green = g;
        this.blue = b;
        this.packed = pack(r, g, b);
    }

    private void unpack(int rgb) {
        // Only the low 24 bits count. For example, 0x0000ff gives red 255, green 0 and blue 0.
        int work = rgb & 0xffffff;
        this.red = work % 256;
        work = (work - this.red) / 256;
        this.green = work % 256;
        this.blue = (work - this.green) / 256;
        this.packed = pack(this.red, this.green, this.blue);
    }

    public final int getPacked() {
        return this.packed;
    }

    public final String toHex() {
        String r = Integer.toHexString(this.red);
        String g = Integer.toHexString(this.green);
        String b = Integer.toHexString(this.blue);
        // Each component is padded to two digits, so red 10, green 0 and blue 255 give 0a00ff.
        if (r.length() < 2) {
            r = new StringBuffer().append("0").append(r).toString();
        }
        if (g.length() < 2) {
            g = new StringBuffer().append("0").append(g).toString();
        }
        if (b.length() < 2) {
            b = new StringBuffer().append("0").append(b).toString();
        }
        return new StringBuffer().append(r).append(g).append(b).toString();
    }

    // Red goes in the lowest byte, blue in the highest
    public static int pack(int r, int g, int b) {
        // The shifted values are added without masking, so each component must be 0 to 255 to stay
        // in its own byte.
        return r + (g << 8) + (b << 8 << 8);
    }
}
