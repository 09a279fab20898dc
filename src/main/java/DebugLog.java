/**
 * Error log: one line per error, written where CommonUtils.log writes.
 */
public final class DebugLog {
    public static void error(String message) {
        CommonUtils.log(message);
    }
}
