/*
 * Lets code ask the application object for its current Activity without knowing the application's
 * concrete class.
 */
package com.miletor.shared.util;

import android.app.Activity;

public interface ActivityAwareApplication {
    Activity getCurrentActivity();
}
