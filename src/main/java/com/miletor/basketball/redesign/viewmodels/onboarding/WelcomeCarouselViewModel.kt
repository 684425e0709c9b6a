/*
 * Builds the welcome carousel pages from a JSON list in Firebase Remote Config and, when the
 * carousel ends, records that it was shown and opens the welcome screen. The pages are read once
 * at construction and pushed into the inherited item state. The finish handler writes the
 * preference first and then schedules the fragment change on the main thread.
 */
package com.miletor.basketball.redesign.viewmodels.onboarding

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.miletor.basketball.R
import com.miletor.basketball.WelcomeFragment
import com.miletor.basketball.redesign.models.CarouselItem
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppPreferences
import com.miletor.basketball.redesign.viewmodels.base.CarouselViewModel
import kotlinx.coroutines.flow.update
import unnamed.runOnUiThread

class WelcomeCarouselViewModel : CarouselViewModel() {

    /**
     * Calls the getter at construction, so the items reflect the config values active at that
     * moment.
     */
    init {
        itemsInternal.update { carouselPages }
    }

    override val carouselPages: List<CarouselItem>
        get() {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val welcomeCarouselRemote = remoteConfig.getString("welcome_carousel").ifBlank { null }
            val welcomeCarousel =
                welcomeCarouselRemote?.let {
                    Gson().fromJson<List<Map<String, Any>>>(
                        it,
                        object : TypeToken<List<Any>>() {}.type
                    )
                }

            // Entries whose id is health are dropped before mapping, and hidden items after it; a
            // blank or missing config value gives an empty list.
            return welcomeCarousel
                ?.filter { it["id"] != "health" }
                ?.map { CarouselItem.from(it) }
                ?.filter { it.isVisible }
                ?: emptyList()
        }

    override suspend fun onCarouselFinishedInternal(context: Context) {
        AppPreferences.isWelcomeCarouselShown = true

        val fragment = WelcomeFragment.newInstance(true, null)

        // Fragment transactions have to run on the main thread; if no activity resolves, the
        // safe-call chain does nothing.
        context.runOnUiThread {
            (AppHelper.getActivity(this))?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.container, fragment, "welcome")?.commit()
        }
    }

}
