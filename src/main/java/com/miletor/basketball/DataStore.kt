/*
 * Declares one Preferences DataStore named settings, reachable from any Context.
 */
package com.miletor.basketball

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore by preferencesDataStore("settings")
