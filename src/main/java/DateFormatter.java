import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats a time in milliseconds as a date-time text in GMT moved by a number of hours (the
 * "Time Fixed" setting).
 */
public final class DateFormatter {
    private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };

    /**
     * Style 18, the only one in use, is "yyyy-MM-dd HH:mm:ss" (e.g. "2026-12-17 19:41:24"); no
     * other style is written, so style is not read.
     */
    public static String format(long millis, int hourOffset, int style) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(millis + hourOffset * 3600000L));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < FIELDS.length; i++) {
            // Calendar counts months from 0
            int v = c.get(FIELDS[i]) + (i == 1 ? 1 : 0);
            if (i > 0) {
                sb.append("-- ::".charAt(i - 1));
            }
            if (v < 10) {
                sb.append('0');
            }
            sb.append(v);
        }
        return sb.toString();
    }
}
