package com.miletor.basketball

import android.content.Context
import android.widget.Toast

/**
 * The error to show inside a toast to the user when a problem occurs.
 *
 * @param context The context of the app.
 */
class FriendsScreenErrorToast(private val context: Context) : (Exception) -> Unit {

    /**
     * @param exception The exception that occurred
     */
    override fun invoke(exception: Exception) {
        // The message comes from the exception and is null for exceptions created without one.
        Toast.makeText(context, exception.localizedMessage, Toast.LENGTH_SHORT).show()
    }
}
