/*
 * Callback for a JavascriptEvent, registered per event name through
 * JavascriptWrapper.addEventListener.
 */
package com.miletor.shared.javascript;

public interface JavascriptEventListener {


	void onEvent(JavascriptEvent event);
}
