/**
 * Holder for per-alert-type notification settings (7 slots:
 * level0..level6 + 7 sound resource paths). Provides factory defaults,
 * parsing from/serialization to persistence strings, and static accessors.
 */
public final class ChatSettings {

    // --- Fields ---
    public int variant;
    public String title;

    public int level0;
    public int level1;
    public int level2;
    public int level3;
    public int level4;
    public int level5;
    public int level6;

    public String onlineSound;
    public String offlineSound;
    public String buzzSound;
    public String messageSound;
    public String conferenceSound;
    public String notifySound;
    public String disconnectSound;

    // --- Factory defaults ---

    /**
     * Returns the 7-element level array for a variant: 0=sound, 1=vibrate, 2=light.
     */
    public static final int[] defaultLevels(final int variant) {
        // Math.abs maps negative variants into 0..2. For example, -4 % 3 is -1, which gives 1
        // (vibrate).
        final int idx = Math.abs(variant % 3);

        if (idx == 0) {
            // sound: levels 2, 3, 5 and 6 at 100
            final int[] a = new int[7];
            a[2] = 100;
            a[3] = 100;
            a[5] = 100;
            a[6] = 100;
            return a;
        }
        if (idx == 1) {
            // vibrate: levels 2 and 6 at 3000
            final int[] a = new int[7];
            a[2] = 3000;
            a[6] = 3000;
            return a;
        }
        // light: levels 2, 3 and 6 at 3000
        final int[] a = new int[7];
        a[2] = 3000;
        a[3] = 3000;
        a[6] = 3000;
        return a;
    }

    /**
     * Returns the 7-element sound path array for a variant.
     */
    public static final String[] defaultSounds(final int variant) {
        final int idx = Math.abs(variant % 3);
        if (idx == 0) {
            return new String[] { "/online.mid", "/offline.mid", "/buzz.mid",
                    "/new.mid", "/new.mid", "/notify.mid", "/disconnect.mid" };
        }
        // Variants other than sound get 7 null paths.
        return new String[7];
    }

    // --- Setter helpers ---

    public static final void setLevels(ChatSettings out, final int[] levels) {
        // levels must have at least 7 elements, or this throws ArrayIndexOutOfBoundsException.
        out.level0 = levels[0];
        out.level1 = levels[1];
        out.level2 = levels[2];
        out.level3 = levels[3];
        out.level4 = levels[4];
        out.level5 = levels[5];
        out.level6 = levels[6];
    }

    private static void setSounds(ChatSettings out, final String[] sounds) {
        out.onlineSound = sounds[0];
        out.offlineSound = sounds[1];
        out.buzzSound = sounds[2];
        out.messageSound = sounds[3];
        out.conferenceSound = sounds[4];
        out.notifySound = sounds[5];
        out.disconnectSound = sounds[6];
    }

    // --- Getters ---

    public static final int[] getLevels(final ChatSettings a) {
        return new int[] { a.level0, a.level1, a.level2, a.level3, a.level4,
                a.level5, a.level6 };
    }

    public static final String[] getSounds(final ChatSettings a) {
        return new String[] { a.onlineSound, a.offlineSound, a.buzzSound,
                a.messageSound, a.conferenceSound, a.notifySound, a.disconnectSound };
    }

    // --- Serialization ---

    /**
     * Serializes level+sound pairs to a persistence string. Format:
     * "level0$sound0#level1$sound1#...#level6$sound6"
     */
    public static final String serialize(final ChatSettings a) {
        final StringBuffer buf = new StringBuffer();
        final int[] levels = getLevels(a);
        final String[] sounds = getSounds(a);

        for (int i = 0; i < 7; ++i) {
            if (i == 0) {
                buf.append(levels[i]);
                // String concatenation writes a null sound as the text "null", which parse reads
                // back as null.
                buf.append("$" + sounds[i]);
            } else {
                buf.append("#" + levels[i]);
                buf.append("$" + sounds[i]);
            }
        }
        return buf.toString();
    }

    // --- Parsing ---

    /**
     * Builds the defaults for the variant selected by variantKey mod 3 and
     * overlays the values found in a persisted settings string.
     *
     * @param variantKey
     *            seed for default selection
     * @param serialized
     *            persisted string
     */
    public static final ChatSettings parse(final int variantKey,
            final String serialized) {
        final ChatSettings cs = new ChatSettings();

        // variantKey 5 gives 2, so the light defaults and "Light Settting" are used.
        final int v = Math.abs(variantKey % 3);
        final int[] defLevels = defaultLevels(variantKey);
        final String[] defSounds = defaultSounds(variantKey);

        cs.variant = v;
        cs.title = (new String[] { "Sound Settting", "Vibrate Settting",
                "Light Settting" })[Math.abs(v % 3)];

        setLevels(cs, defLevels);
        setSounds(cs, defSounds);

        final String[] slots = CommonUtils.split(serialized, "#");
        // Any slot count other than 7 keeps all defaults.
        if (slots.length != 7) {
            return cs;
        }

        // Both arrays are new on each call, so overwriting them changes no shared state.
        final int[] levels = defLevels;
        final String[] sounds = defSounds;

        for (int i = 0; i < 7; ++i) {
            final String[] kv = CommonUtils.split(slots[i], "$");
            // A slot without exactly one "$" keeps that slot's defaults. Bad numbers fall back
            // through parseIntOr.
            if (kv.length == 2) {
                levels[i] = CommonUtils.parseIntOr(kv[0], defLevels[i]);
                // serialize writes a null sound as "null"
                sounds[i] = kv[1].equals("null") ? null : CommonUtils.defaultString(kv[1], defSounds[i]);
            }
        }

        setLevels(cs, levels);
        setSounds(cs, sounds);
        return cs;
    }
}
