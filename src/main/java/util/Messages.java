package util;

import com.google.common.base.Strings;

/**
 * Message formatting for failed checks. Lenient, as Guava's own checks are: a bad template never
 * hides the failure it describes.
 */
public final class Messages {

    private Messages() {
    }

    /**
     * Puts value in place of the first "%s" of template (or appends it in brackets).
     */
    public static String format(String template, Object value) {
        return Strings.lenientFormat(template, value);
    }

}
