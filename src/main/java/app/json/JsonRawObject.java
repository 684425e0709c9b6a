/*
 * Marks getters whose string BeanSerializer parses and embeds as a JSON object.
 */
package app.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsonRawObject {
}
