/*
 * Fills a template string from the values of an event.
 */
package com.miletor.shared.modules;

import com.miletor.shared.services.Event;

public abstract class EventTemplateResolver extends EventListenerModule {
    /**
     * Only the first ${...} is looked up, but replace swaps every copy of that same placeholder:
     * "${n} and ${n}" with n=3 gives "3 and 3", and other placeholders stay. An unclosed
     * placeholder, or a key with no value, returns the template unchanged.
     */
    protected String resolveTemplate(String template, Event event){
        int startIndex = template.indexOf("${");
        if (startIndex >= 0) {
            int endIndex = template.indexOf("}", startIndex + 2);
            if (endIndex < 0) {
                return template;
            }
            String key = template.substring(startIndex + 2, endIndex);
            Object value = event.getValue(key);
            if (value == null) {
                return template;
            }
            return template.replace("${" + key + "}", value.toString());
        }
        return template;
    }
}
