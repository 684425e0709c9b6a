/*
 * Drives the app's Stats tab under Robolectric. Each test signs in its own account, writes player
 * totals, sessions, shots and a weekly summary through Firestore, then starts the app from its
 * launcher intent and reads the texts the screens show. Writes are not awaited, so they are
 * followed by Screen.idle. Clicks are followed by settle, which sleeps in real time while moving
 * the main looper's clock forward, and waitFor polls the laid-out texts. Activities the app starts
 * are only recorded by the shadow application: tests read their intents, and build the summary
 * activity themselves when they need it on screen.
 */
package com.miletor.basketball.jobs

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.androidplot.xy.XYPlot
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import com.miletor.basketball.redesign.activities.MyStatsActivity
import com.miletor.shared.model.Statistics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.formatIsoDate
import unnamed.getStartOfWeek
import java.time.Duration
import java.util.Date

/** The Stats tab over sessions and player totals put in the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class StatsJobsTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test rather
     * than one captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The !! fails the test at once if the package has no launchable activity.
     */
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Set by signIn, which must run before any path built from it, such as players/$uid.
     */
    private lateinit var uid: String

    /** Each test signs in its own account: the Firestore stand-in keeps its data for the whole run. */
    private fun signIn(email: String) {
        Screen.signIn(email)
        // The !! fails here if Screen.signIn left no user signed in.
        uid = FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** Lets the app's work on other threads finish while the main looper's clock runs on. */
    private fun settle(seconds: Int = 2) = repeat(seconds * 10) {
        // The real sleep gives worker threads time to post their results, and idleFor then runs
        // whatever has become due on the main looper within the next 100 ms of its clock.
        Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Polls at most 50 times, with a one-second settle between tries. The match is by substring,
     * so " / 2" is found inside any longer text containing it.
     */
    private fun waitFor(activity: Activity, text: String): Boolean {
        repeat(50) {
            Screen.layout(activity)
            if (Screen.texts(activity).any { text in it }) return true; settle(1)
        }
        // On a miss, the screen dump is printed so the log shows what was there instead; the
        // caller's assert then fails.
        println(Screen.dump(activity))
        return false
    }

    /**
     * set without merge replaces the whole document. The returned task is ignored, which is why
     * callers idle after their writes.
     */
    private fun put(path: String, data: Map<String, Any?>) { db.document(path).set(data) }

    /** The player's totals and one free-throw session of three shots (two made, the third ignored by the app). */
    private fun storePlayerAndSession() {
        val now = System.currentTimeMillis()
        // The same map is stored under both statistics and statistics0. With fg2a 3 and fg2m 2,
        // the All Time page later shows 3 taken, 2 made and 67% (2 / 3 = 66.7%).
        val statistics = mapOf("sessionCount" to 1, "fg2a" to 3, "fg2m" to 2, "fg2s" to 1.0, "fg2q" to 1.5, "duration" to 5400)
        // created lies 40 days back: 40 × 86,400,000 ms.
        put("players/$uid", mapOf("name" to "Sam", "created" to now - 40L * 86_400_000, "statistics" to statistics, "statistics0" to statistics))
        // Module FT is the session the list shows as "Free throws". Its three shot ids all map to
        // the signed-in player.
        put("sessions/s1", mapOf("module" to "FT", "owner" to uid, "date" to now, "duration" to 600, "players" to mapOf(uid to 1),
            "shots" to mapOf("a1" to uid, "a2" to uid, "a3" to uid), "playerData" to mapOf(uid to mapOf("attempts" to 3, "makes" to 2))))
        // i runs 0 to 2. Shot a2 (i = 1) is the one miss and a3 (i = 2) is marked ignored. The
        // dates are now minus 3, 2 and 1 seconds, which keeps the shots in order.
        for ((i, id) in listOf("a1", "a2", "a3").withIndex())
            put("players/$uid/shots/$id", mapOf("make" to (i != 1), "perfect" to 0.8, "type" to 0.0, "distance" to 4.0, "angle" to 48.0, "releaseTime" to 0.5,
                "entryAngle" to 44.0, "spinRate" to 2.0, "sessionKey" to "s1", "playerKey" to uid, "date" to now - 1000L * (3 - i), "ignored" to (i == 2)))
        Screen.idle()
    }

    /** Shows the Stats tab's sessions page; its rows appear on the recomposition that follows their loading. */
    private fun openStatsSessions(): Activity {
        // The launch callback sees each activity started on the way, and only a MainActivity is
        // kept; the !! below fails if none started.
        var main: Activity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        Screen.click(main!!, "Stats")
        // Stats gets a longer settle than the later clicks, giving its first load time to finish
        // before All Time and then Sessions are picked.
        settle(3)
        Screen.click(main!!, "All Time")
        settle(1)
        Screen.click(main!!, "Sessions")
        settle(1)
        return main!!
    }

    @Test
    fun statsTabListsThisWeeksSessionsAndAllTimeFigures() {
        signIn("stats@example.com")
        storePlayerAndSession()
        // c1 has module ATW and no shots. The test expects it kept out of the list, so s1 alone
        // should show.
        put("sessions/c1", mapOf("module" to "ATW", "owner" to uid, "date" to System.currentTimeMillis(), "players" to mapOf(uid to 1)))
        val week = Date().getStartOfWeek()
        // The summary's document id is the week start as an ISO date, and its date field is that
        // same instant in seconds (time / 1000).
        put("players/$uid/summaries/${week.formatIsoDate()}", mapOf("date" to week.time / 1000, "fg2a" to 3, "fg2m" to 2))
        Screen.idle()
        RuntimeEnvironment.setQualifiers("+h3000dp") // tall enough for the All Time list to hold its weekly graph
        val main = openStatsSessions()
        assertTrue(waitFor(main, "Free throws"))
        // Unlike waitFor, this checks for an exact element of the text list, not a substring.
        assertFalse("a calibration is no official session", "Around the world" in Screen.texts(main))

        Screen.click(main, "Free throws")
        // nextStartedActivity returns the intent the row click recorded; the activity itself is
        // not run.
        val summary = shadowOf(app).nextStartedActivity
        assertEquals(MyStatsActivity::class.java.name, summary.component!!.className)
        // The session id travels inside a Bundle extra named "bundle", not as a top-level extra.
        assertEquals("s1", summary.getBundleExtra("bundle")!!.getString("sessionId"))

        Screen.click(main, "All Time")
        settle()
        assertTrue(Screen.texts(main).containsAll(listOf("3", "Shots taken", "2", "Shots made", "67%", "1.5", "Hours played")))
        // measuredHeight > 0 proves layout gave the plot room, not merely that the view exists.
        assertTrue("the weekly graph has a height", Screen.views(main.window.decorView).filterIsInstance<XYPlot>().any { it.measuredHeight > 0 })
    }

    /** The summary opened from the list loads its shots; the filter counts the ignored one; Email and an Instagram story share the captured image. */
    @Test
    fun summaryFromTheListLoadsShotsFiltersAndShares() {
        signIn("summary@example.com")
        storePlayerAndSession()
        val main = openStatsSessions()
        assertTrue(waitFor(main, "Free throws"))
        Screen.click(main, "Free throws")
        // setup() takes the recorded intent through create, start and resume, because started
        // activities are otherwise only recorded.
        val summary = Robolectric.buildActivity(MyStatsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue("a deep session has its shots, so the filter shows", waitFor(summary, "shot filter"))
        // With the ignored shot left out, the count reads " / 2". After the filter's toggle is
        // flipped below, it must read " / 3".
        assertTrue(waitFor(summary, " / 2"))
        clickDescription(summary, "shot filter")
        // Invokes the click action of the first semantics node that carries a toggleable state,
        // which is the switch that lets ignored shots count.
        Screen.semantics(summary).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.config[SemanticsActions.OnClick].action?.invoke()
        settle(1)
        summary.onBackPressedDispatcher.onBackPressed()
        assertTrue(waitFor(summary, " / 3"))

        // Installs two packages and registers an activity that answers ADD_TO_STORY for image
        // data, so the share choices include Email and the story.
        for (name in listOf("com.google.android.gm", "com.instagram.android")) shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name } })
        val story = ComponentName("com.instagram.android", "Story")
        shadowOf(app.packageManager).addActivityIfNotPresent(story)
        shadowOf(app.packageManager).addIntentFilterForActivity(story, IntentFilter("com.instagram.share.ADD_TO_STORY").apply { addDataType("image/*") })
        clickDescription(summary, "share")
        assertTrue(waitFor(summary, "Email"))
        Screen.click(summary, "Email")
        val send = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared image must come through the app's fileprovider authority and name a non-empty
        // file in the external Pictures directory.
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.miletor.basketball.fileprovider", "${image.scheme}://${image.authority}")
        assertTrue(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.any { it.name == image.lastPathSegment && it.length() > 0 })
        // Instagram without a new picture: the story gets an orange background and the card as its sticker.
        Screen.click(summary, "Instagram")
        // Answers the confirmation dialog before the next recorded intent is read.
        Screen.clickInDialog("YES")
        val shared = shadowOf(app).nextStartedActivity
        assertEquals("com.instagram.share.ADD_TO_STORY", shared.action)
        assertTrue(shared.data.toString().startsWith("content://com.miletor.basketball.fileprovider/"))
        assertTrue(shared.getParcelableExtra<Uri>("interactive_asset_uri")!!.lastPathSegment!!.startsWith("sticker"))
    }

    /** Statistics without streak counts yet give average streaks of 0, not Int.MAX_VALUE. */
    @Test
    fun averageStreaksWithoutStreakCountsAreZero() {
        val statistics = Statistics(mapOf("fg2a" to 3, "fg2m" to 2, "fg2s" to 1.0))
        // The key is the assertion message, so a failure names which average was wrong.
        for (key in listOf("misses_streak_avg", "makes_streak_avg", "perfect_streak_avg")) assertEquals(key, 0, statistics.stats(key).toInt())
    }

    /**
     * Matches the first clickable node whose content-description list holds exactly this text;
     * orEmpty makes nodes without a description simply not match, and first throws if no node
     * matches.
     */
    private fun clickDescription(activity: Activity, description: String) {
        Screen.semantics(activity).first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            description in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.config[SemanticsActions.OnClick].action?.invoke()
        settle(1)
    }

    @Test
    fun noHistoryShowsTheEmptyState() {
        signIn("new@example.com")
        val main = openStatsSessions()
        // An account with nothing stored must reach the empty-history text, which is read from
        // resources so the check follows the app's own string.
        assertTrue(waitFor(main, app.getString(R.string.no_training_history)))
    }
}
