/*
 * Shows settings from R.xml.settings, stored in AndroidSettingsService's shared-preferences file.
 */
package com.miletor.basketball

import android.os.Bundle
import android.preference.PreferenceActivity
import com.miletor.shared.services.AndroidSettingsService

class SettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before addPreferencesFromResource so preferences load from and save to that
        // file.
        getPreferenceManager().setSharedPreferencesName(AndroidSettingsService.SHARED_PREF_KEY);
        addPreferencesFromResource(R.xml.settings)
    }
}
