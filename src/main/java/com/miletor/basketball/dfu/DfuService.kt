package com.miletor.basketball.dfu

import android.app.Activity
import com.miletor.basketball.MainActivity
import no.nordicsemi.android.dfu.DfuBaseService

/**
 * Runs the ball's firmware update that Application starts through DfuServiceInitiator. The
 * Nordic base class does the transfer; the app only names where its notification leads.
 */
class DfuService : DfuBaseService() {

    /**
     * A tap on the progress notification brings the app's main screen back.
     */
    override fun getNotificationTarget(): Class<out Activity> {
        return MainActivity::class.java
    }
}
