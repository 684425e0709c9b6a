/*
 * Exposes stored flags and strings from one private SharedPreferences file as Kotlin properties.
 * Each setter writes with apply(), so a read right after a write in the same process already sees
 * the new value while the disk write may still be pending. Missing keys read as false or an empty
 * string. appVersion differs from the others because it reads the installed package's version name
 * and stores nothing.
 */
package com.miletor.basketball.redesign.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.miletor.basketball.Application

object AppPreferences {

    /**
     * Fetched through the application singleton on every access.
     */
    val sharedPreferences: SharedPreferences
        get() = Application.getInstance().getSharedPreferences("siq-basketball", Context.MODE_PRIVATE)

    var isOnBoardingFlowShown: Boolean
        get() = sharedPreferences.getBoolean("onboarding_flow", false)
        set(value) {
            sharedPreferences.edit().putBoolean("onboarding_flow", value).apply()
        }

    var isWelcomeCarouselShown: Boolean
        get() = sharedPreferences.getBoolean("onBoardingScreen", false)
        set(value) {
            sharedPreferences.edit().putBoolean("onBoardingScreen", value).apply()
        }

    var leaderboardOptIn: Boolean
        get() = sharedPreferences.getBoolean("leaderboardOptIn", false)
        set(value) {
            sharedPreferences.edit().putBoolean("leaderboardOptIn", value).apply()
        }

    val appVersion: String
        get() {
            return try {
                Application.getInstance().applicationContext.packageManager.getPackageInfo(
                    Application.getInstance().applicationContext.packageName, 0
                ).versionName!!
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                ""
            }
        }

    /**
     * AppReviewHandler compares this with appVersion, so a review is prompted at most once per app
     * version.
     */
    var lastVersionPromptedForReview: String
        get() = sharedPreferences.getString("lastVersionPromptedForReview", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("lastVersionPromptedForReview", value).apply()
        }

    var sidSession: String
        get() = sharedPreferences.getString("sidSession", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("sidSession", value).apply()
        }

}
