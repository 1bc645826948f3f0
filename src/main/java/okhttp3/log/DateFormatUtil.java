/*
 * Formats epoch milliseconds as local timestamps for the network logs.
 */
package okhttp3.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {

    public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    /**
     * Synchronized because SimpleDateFormat is not thread-safe. Non-positive times print "-".
     */
    public static synchronized String formatData(long timeMill) {
        return timeMill <= 0 ? "-" : format.format(new Date(timeMill));
    }

}
