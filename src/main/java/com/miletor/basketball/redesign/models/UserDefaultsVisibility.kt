package com.miletor.basketball.redesign.models

import com.miletor.basketball.Application
import com.miletor.basketball.dataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.core.booleanPreferencesKey

/**
 * Shows the view from a space-separated expression of preference keys joined by "&&" and "||".
 */
class UserDefaultsVisibility(
    val visibilityKey : String
) : ActionViewVisibility {
    override fun isVisible(): Flow<Boolean> {
        val dataStore = Application.instance.dataStore;
        return dataStore.data
            .map { preferences ->
                // Once a false term is followed by "&&", the remaining terms are ignored.
                var shortCircuit = false;
                // Terms apply left to right, each replacing the result; "a && !b" with a stored
                // yields false at "&&", skipping b.
                var exists = true;
                val keyString = visibilityKey;
                val keys = keyString.split(" ");
                for (key in keys) {
                    if (shortCircuit) continue
                    when (key) {
                        "&&" ->
                            if (!exists) shortCircuit = true;
                        "||" ->
                            if (exists) shortCircuit = true;
                        else -> {
                            // A stored key hides the view; a "!"-prefixed key shows it only when stored.
                            if (key.startsWith("!")) {
                                exists = preferences.contains(booleanPreferencesKey(key.substringAfter("!")));
                            }
                            else {
                                exists = !preferences.contains(booleanPreferencesKey(key));
                            }
                        }
                    }
                }
                // This is the last term evaluated, or the true term followed by "||".
                exists
            }
    }
}
