/*
 * Formats dates as ISO-8601 text with an hh:mm zone offset, keeping one SimpleDateFormat per
 * thread.
 */
package app.json;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class IsoDateFormat {
    private static ThreadLocal formats = new ThreadLocal();

    public static String format(Date date) {
        SimpleDateFormat format = currentFormat();
        // The first 23 characters hold date, time and milliseconds, so index 26 falls between the
        // offset's hours and minutes.
        String text = format.format(date);
        // insert a colon into the zone offset (+hhmm -> +hh:mm)
        return text.substring(0, 26) + ":" + text.substring(26);
    }

    private static SimpleDateFormat currentFormat() {
        Object format = formats.get();
        if (format == null) {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            formats.set(format);
        }

        return (SimpleDateFormat)format;
    }
}
