package com.miletor.basketball.jobs

import android.app.Activity
import android.os.Looper
import java.time.Duration
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.Timestamp
import com.miletor.basketball.Screen
import com.miletor.shared.modules.ServiceHub
import com.miletor.stubs.servers.HostServers
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** Waits for the app's work on other threads (HTTP, functions) by idling the main looper in short steps. */
internal object Leaders {
    fun settle(seconds: Int = 3) = repeat(seconds * 10) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * Firebase Sessions binds its SessionLifecycleService, which Robolectric connects with no binder; its
     * background send then fails, and Crashlytics' handler ends the JVM for want of a default handler.
     * Only that failure is logged here; every other one goes on to the handler that was there.
     */
    fun guardSessionsBinding() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (error.stackTrace.any { it.className.startsWith("com.google.firebase.sessions.") }) error.printStackTrace()
            else previous?.uncaughtException(thread, error)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
class LeaderboardJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Before
    fun guard() = Leaders.guardSessionsBinding()

    @Test
    fun exploreBoards() {
        Screen.signIn("me@example.com")
        println("AUTH ${System.identityHashCode(FirebaseAuth.getInstance())}")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val now = System.currentTimeMillis()
        HostServers.leaderboard.clear()
        HostServers.leaderboard.addSession("p1", "Ann", true, "FR", now - 3_600_000, 20, 12, 0.0, 0.0)
        HostServers.leaderboard.addSession("p2", "Bob", true, "FR", now - 3_600_000, 20, 5, 0.0, 0.0)
        HostServers.leaderboard.addSession(uid, "Me", true, "FR", now - 3_600_000, 20, 8, 0.0, 0.0)
        val main = Screen.launch(launcher)
        Screen.click(main, "Leaders")
        Leaders.settle()
        println(Screen.dump(main))
                Screen.click(main, "Shots Made")
        Leaders.settle(1)
        val next = shadowOf(app).nextStartedActivity
        println("NEXT $next ${next?.extras?.keySet()?.joinToString()}")
        val details = Screen.launch(next)
        Leaders.settle()
        println(Screen.dump(details))
    }

    @Test
    fun exploreWeekly() {
        Screen.signIn("week@example.com")
        println("AUTH ${System.identityHashCode(FirebaseAuth.getInstance())}")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseAuth.getInstance().signOut()
        val db = FirebaseFirestore.getInstance()
        db.collection("sessions").document("s1").set(mapOf("module" to "FR"))
        for (i in 0 until 12) db.collection("players/$uid/shots").document("shot$i")
            .set(mapOf("date" to Timestamp(Date()), "sessionKey" to "s1", "make" to (i % 2 == 0)))
        Screen.idle()
        Screen.signIn("week@example.com")
        val main = Screen.launch(launcher)
        Leaders.settle()
        println(Screen.dump(main))
        val intent = android.content.Intent(app, com.miletor.basketball.redesign.activities.HomeActivity::class.java)
            .putExtra("HOME_DIRECTION", "WEEKLY_CHALLENGE")
        val home = Screen.launch(intent)
        Leaders.settle()
        println(Screen.dump(home))
            }
}
