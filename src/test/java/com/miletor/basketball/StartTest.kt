/*
 * Launches the app from its manifest's launcher intent under Robolectric and checks where the
 * start ends. A fresh install stays on LoginActivity with the welcome carousel. A player signed in
 * through Screen.signIn beforehand reaches MainActivity with its tab bar.
 */
package com.miletor.basketball

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each test reads the current application's launcher; the !! fails the test if
     * the manifest declares none.
     */
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun freshInstallOpensTheWelcomeCarousel() {
        val activity = Screen.launch(launcher)
        assertEquals(LoginActivity::class.java, activity.javaClass)
        assertTrue(Screen.texts(activity).containsAll(listOf("Welcome", "NEXT")))
    }

    @Test
    fun signedInStartReachesTheHomeTab() {
        Screen.signIn("ann@example.com")
        val activity = Screen.launch(launcher)
        assertEquals(MainActivity::class.java, activity.javaClass)
        assertTrue(Screen.texts(activity).containsAll(listOf("Home", "Leaders", "Courts", "Stats", "Profile", "Getting started")))
    }
}
