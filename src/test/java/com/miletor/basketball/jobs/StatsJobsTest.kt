package com.miletor.basketball.jobs

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.MainActivity
import com.miletor.basketball.Screen
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun guard() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (error.stackTrace.any { it.className.startsWith("com.google.firebase.sessions.") }) error.printStackTrace()
            else { System.err.println("UNCAUGHT in $thread"); error.printStackTrace() }
        }
    }

    private fun settle(seconds: Int = 2) = repeat(seconds * 10) { Thread.sleep(100); Screen.idle(0) }

    private fun put(path: String, data: Map<String, Any?>) { db.document(path).set(data) }

    @Test
    fun explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        Screen.signIn("stats@example.com")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val now = System.currentTimeMillis()
        val statistics = mapOf("sessionCount" to 1, "fg2a" to 3, "fg2m" to 2, "fg2s" to 1.0, "fg2q" to 1.5, "duration" to 5400, "last_session" to "s1")
        put("players/$uid", mapOf("name" to "Stat Sam", "created" to now - 40L * 86_400_000, "statistics" to statistics, "statistics0" to statistics))
        put("sessions/s1", mapOf("module" to "FT", "owner" to uid, "date" to now, "duration" to 600,
            "players" to mapOf(uid to 1), "shots" to mapOf("a1" to uid, "a2" to uid, "a3" to uid),
            "playerData" to mapOf(uid to mapOf("attempts" to 3, "makes" to 2))))
        for ((i, id) in listOf("a1", "a2", "a3").withIndex())
            put("players/$uid/shots/$id", mapOf("make" to (i < 2), "perfect" to 0.8, "type" to 0.0, "distance" to 4.0, "angle" to 48.0,
                "spinRate" to 2.0, "entryAngle" to 44.0, "sessionKey" to "s1", "playerKey" to uid, "date" to now - 1000L * (3 - i), "ignored" to (i == 2)))
        put("sessions/s2", mapOf("module" to "ATW", "owner" to uid, "date" to now, "players" to mapOf(uid to 1)))
        Screen.idle()
        var main: Activity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        Screen.click(main!!, "Stats")
        settle(3)
        println("STATS\n" + Screen.dump(main!!))
        Screen.click(main!!, "All Time")
        settle(2)
        println("ALLTIME\n" + Screen.dump(main!!))
        Screen.click(main!!, "Sessions")
        settle(1)
        runCatching { Screen.click(main!!, "Free throws") }.onFailure { println("no row $it") }
        settle(1)
        val next = shadowOf(app).nextStartedActivity
        println("NEXT $next ${next?.getBundleExtra("bundle")}")
        if (next != null) {
            val summary = Screen.launch(next)
            settle(3)
            println("SUMMARY\n" + Screen.dump(summary))
            Screen.screenshot(summary, java.io.File("/tmp/stats14-summary.png"))
        }
    }
}
