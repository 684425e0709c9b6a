/*
 * Throws Guava's VerifyException with a message from Messages.format when the condition is false,
 * and otherwise returns without effect.
 */
package util;

import com.google.common.base.VerifyException;

public abstract class Verify {

    public static void verify(boolean condition, String template, Object value) {
        if (!condition) {
            throw new VerifyException(Messages.format(template, value));
        }
    }

}
