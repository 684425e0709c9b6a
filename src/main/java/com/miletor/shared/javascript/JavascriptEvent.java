/*
 * Declares a keyed event for script listeners, plus prefixes that Game's category, action and
 * extra constants begin with.
 */
package com.miletor.shared.javascript;

public interface JavascriptEvent {

    String CATEGORY_PREFIX = "com.miletor.basketball.category";
    String ACTION_PREFIX = "com.miletor.basketball.action";
    String EXTRA_PREFIX = "com.miletor.basketball.extra";

    Object get(String key);
    String getType();
    void stopPropagation();


}
