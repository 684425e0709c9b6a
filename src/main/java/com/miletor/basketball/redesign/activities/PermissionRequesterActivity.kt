/*
 * Reacts to runtime permission results by sending the user to the app settings when a denial can
 * no longer be asked again.
 */
package com.miletor.basketball.redesign.activities

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import unnamed.openAppSettings

abstract class PermissionRequesterActivity : AppCompatActivity() {

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Pairs each permission with its result by index; an empty result, as on a cancelled
        // request, leaves nothing denied.
        val deniedPermission = permissions.filterIndexed { index, _ ->
            grantResults[index] == PackageManager.PERMISSION_DENIED
        }
        // A denied permission without rationale can only be granted from the app settings
        if (deniedPermission.any { !ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) {
            this.openAppSettings()
        }
    }
}
