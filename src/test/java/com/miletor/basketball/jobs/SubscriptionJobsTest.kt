package com.miletor.basketball.jobs

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser
import com.miletor.basketball.MainActivity
import com.miletor.basketball.ProfileActivity
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import androidx.media3.common.PlaybackException
import com.miletor.basketball.redesign.base.Failed
import com.miletor.basketball.redesign.models.CarouselItemAction
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.miletor.basketball.redesign.viewmodels.base.VideoPlayerViewModel
import com.miletor.stubs.servers.HostServers
import com.miletor.stubs.servers.VideoServer
import defaults.RemoteConfigDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Subscription screens, the weekly challenge and announcements, over the Firestore/Functions/video stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class SubscriptionJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var uid: String

    @Before
    fun guard() = Leaders.guardSessionsBinding()

    /** The shipped defaults again, for the tests that follow in this JVM: the weekly challenge test changes them. */
    @After
    fun shippedDefaults() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(RemoteConfigDefaults.resourceId)
    }

    private fun signIn(email: String) {
        Screen.signIn(email)
        uid = FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** Only a test sets a player paid: a Pro sku with [months] paid Pro months bought through the Bold shop. */
    private fun payPro(months: Int) {
        val history = (1..months).map { mapOf("sku" to "bball2100", "orderId" to "o$it", "shopifyCustomerId" to "c1") }
        db.document("players/$uid").set(mapOf("sku" to "bball2100", "subscription" to System.currentTimeMillis() + 30L * 86_400_000,
            "subscriptionHistory" to history, "freeBalls" to listOf<Any>()), SetOptions.merge())
        Screen.idle()
    }

    /** Starts the app from its launcher; a first run may go on to onboarding, so MainActivity is picked out. */
    private fun launchMain(): MainActivity {
        var main: MainActivity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        return main!!.also { Leaders.settle(it) }
    }

    private fun openProfile(direction: String): Activity =
        Screen.launch(Intent(app, ProfileActivity::class.java).putExtra("PROFILE_DIRECTION", direction)).also { Leaders.settle(it) }

    /** The carousel's IsSubscribed action opens SUBSCRIPTION_EXPIRED, whose state follows players/{id}; paid, it goes on. */
    @Test
    fun unpaidPlayerIsAskedToSubscribeAndTheScreenFollowsThePlayersState() {
        signIn("exp@example.com")
        db.document("players/$uid").set(mapOf("name" to "Exp"))
        launchMain()
        val action = CarouselItemAction.fromName("IsSubscribed")
        assertTrue(action.isVisible && !action.canProceed)
        action.performAction {}
        val next = shadowOf(app).nextStartedActivity
        assertEquals("SUBSCRIPTION_EXPIRED", next.getStringExtra("PROFILE_DIRECTION"))
        val required = Screen.launch(next)
        assertTrue(Leaders.waitFor(required, app.getString(R.string.subscription_required).uppercase()))
        assertTrue(Leaders.waitFor(required, app.getString(R.string.subscription_start_trial).uppercase()))

        db.document("players/$uid").set(mapOf("sku" to "bball2001", "subscription" to System.currentTimeMillis() - 86_400_000L), SetOptions.merge())
        assertTrue(Leaders.waitFor(openProfile("SUBSCRIPTION_EXPIRED"), app.getString(R.string.subscription_expired).uppercase()))

        payPro(1)
        val paid = openProfile("SUBSCRIPTION_EXPIRED")
        Leaders.click(paid, app.getString(R.string.continue_forward).uppercase())
        assertTrue(paid.isFinishing)
    }

    /**
     * The "weekly_challenge" action opens the challenge with its progress from wsExtractByWeek; Start opens the
     * intro carousel, whose gate sends an unpaid player to SUBSCRIPTION_EXPIRED.
     */
    @Test
    fun weeklyChallengeShowsProgressAndStartsItsSession() {
        signIn("week@example.com")
        FirebaseAuth.getInstance().signOut()
        db.document("sessions/w1").set(mapOf("module" to "FR"))
        val now = System.currentTimeMillis()
        for (i in 0 until 60) db.document("players/$uid/shots/w$i").set(mapOf("date" to now - 1000L * i, "sessionKey" to "w1", "make" to (i % 2 == 0)))
        // This week's challenge lists its 100-shot target before the 50-shot one, which 60 shots reach.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(DefaultsXmlParser.getDefaultsFromXml(app, RemoteConfigDefaults.resourceId) +
            mapOf("weekly_challenges" to """{"weekly_shooter":{"title":"Weekly shooter","description":"FR","targets":[""" +
                """{"description":"Take 100 shots","params":{"module":"FR","metric":"attempts"},"goal":100},""" +
                """{"description":"Take 50 shots","params":{"module":"FR","metric":"attempts"},"goal":50}],""" +
                """"visibleSince":"2024-01-01T00:00:00Z","visibleUntil":"2099-12-31T23:59:59Z"}}"""))
        Screen.idle()
        signIn("week@example.com")
        val home = Screen.launch(Intent(app, MainActivity::class.java).setAction(MainActivity.WEEKLY_CHALLENGE))
        println("HOME ${home.javaClass.name}")
        val completed = app.getString(R.string.weekly_challenge_completed_targets).uppercase()
        for (text in listOf("Take 100 shots", "60 / 100", "Take 50 shots", "60 / 50", completed,
                app.getString(R.string.weekly_challenge_remaining_targets).uppercase())) assertTrue(text, Leaders.waitFor(home, text))
        val shown = Screen.texts(home)
        assertTrue(shown.toString(), shown.indexOf("Take 100 shots") < shown.indexOf(completed) && shown.indexOf(completed) < shown.indexOf("Take 50 shots"))
        Leaders.click(home, "START")
        val host = (home as FragmentActivity).supportFragmentManager.findFragmentById(R.id.nav_host_home) as NavHostFragment
        assertEquals(R.id.gameIntroCarouselFragment, host.navController.currentDestination?.id)
        assertTrue(Leaders.waitFor(home, "Subscription required"))
        Leaders.click(home, "SUBSCRIBE")
        assertEquals("SUBSCRIPTION_EXPIRED", shadowOf(app).nextStartedActivity?.getStringExtra("PROFILE_DIRECTION"))
    }

    /** An announcement's video is resolved through the video stand-in and handed to ExoPlayer; a link card opens its link. */
    @Test
    fun announcementPlaysItsVideoAndLinksOpen() {
        signIn("ann@example.com")
        HostServers.videos.clear()
        HostServers.videos.addVideo(VideoServer.Video().apply {
            id = "123456789"; hash = "abcdef0123"; title = "Pairing"; width = 640; height = 360; durationSeconds = 10
            file = java.io.File.createTempFile("pairing", ".m3u8").apply { writeText("#EXTM3U\n") }
        })
        val main = launchMain()
        Leaders.click(main, "Questions?")
        assertEquals("https://support.example/pages/faq", shadowOf(app).nextStartedActivity?.data?.toString())

        Leaders.click(main, "Getting started")
        val entry = main.navController.currentBackStackEntry!!
        assertEquals("PLAY_ANNOUNCEMENT_VIDEO/{announcementId}", entry.destination.route)
        val source = ViewModelProvider(entry)[VideoPlayerViewModel::class.java].source
        assertTrue(Leaders.waitFor(main, "Pairing your ball"))
        // The stand-in's stream reaches ExoPlayer, which can't render it here: the player's error is the state shown.
        repeat(100) { if (source.state.value !is Failed) Thread.sleep(100) }
        assertTrue((source.state.value as Failed<*>).exception is PlaybackException)
    }
}
