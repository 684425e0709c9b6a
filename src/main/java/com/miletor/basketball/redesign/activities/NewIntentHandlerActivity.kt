/*
 * Routes app links that arrive in intents to navigation. onNewIntent forwards each new intent to
 * handleIntent, which subclasses can also call with their launch intent. A VIEW intent whose
 * normalized link has host tab, or else the first siqapp URI among the string extras, goes to
 * Navigation.handleLink on the main thread. The result is true when a link was dispatched.
 */
package com.miletor.basketball.redesign.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.miletor.basketball.MainActivity
import com.miletor.basketball.Navigation
import com.miletor.basketball.fixSiqappLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class NewIntentHandlerActivity : PermissionRequesterActivity() {
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    protected fun handleIntent(intent: Intent?): Boolean {
        // Lets Dynamic Links see every incoming intent; LoginActivity reads the link itself.
        intent?.let { FirebaseDynamicLinks.getInstance().getDynamicLink(it) }
        // Only the data URI is normalized; links found in extras are parsed as they are.
        val uri = intent?.data?.fixSiqappLink()

        if (intent?.action == Intent.ACTION_VIEW && uri?.host == "tab") {
            CoroutineScope(Dispatchers.Main).launch {
                Navigation.handleLink(uri) {
                    if (this@NewIntentHandlerActivity is MainActivity) {
                        // MainActivity handles the resulting intent itself instead of starting a
                        // new activity.
                        handleDeepLink(it, true)
                    } else {
                        startActivity(it)
                    }
                }
            }
            // True is returned before the launched coroutine has handled the link.
            return true
        } else {
            val bundle: Bundle? = intent?.extras
            if (bundle != null) {
                // Any string extra may carry an app link; the first one with the app scheme wins
                val deepLinks: List<Uri> = bundle.keySet().mapNotNull { key ->
                    val uriString = bundle.getString(key)
                    uriString?.let { Uri.parse(it) }
                }
                deepLinks.firstOrNull { it.scheme == "siqapp" }?.let { deepLink ->
                    CoroutineScope(Dispatchers.Main).launch {
                        Navigation.handleLink(deepLink) {
                            startActivity(it)
                        }
                    }
                    return true
                }
            }
        }
        return false
    }
}
