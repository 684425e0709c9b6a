package com.miletor.basketball.jobs

import android.app.Activity
import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.miletor.basketball.MainActivity
import com.miletor.basketball.Screen
import com.miletor.stubs.servers.HostServers
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Before
    fun keepJvm() {
        Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("UNCAUGHT in $t"); e.printStackTrace() }
        // The servers' ports may be held for a while by another test JVM on a shared machine.
        for (i in 1..600) { if (HostServers.simulator != null || runCatching { HostServers.start() }.isSuccess) break; Thread.sleep(1000) }
    }

    private fun waitFor(activity: Activity, text: String, seconds: Int = 10): Boolean {
        repeat(seconds * 5) {
            if (text in Screen.texts(activity)) return true
            Thread.sleep(100); Screen.idle(0); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        println("NOT FOUND $text\n" + Screen.dump(activity))
        return false
    }

    @Test
    fun explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        Screen.signIn("shooter@example.com")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseFirestore.getInstance().collection("players").document(uid)
            .set(mapOf("subscription" to System.currentTimeMillis() + 86_400_000L), SetOptions.merge())
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("simulationBall", true).commit()
        Screen.idle()
        var main: Activity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        println(Screen.dump(main!!))
        Screen.click(main!!, "SOLO")
        val home = Screen.launch(shadowOf(app).nextStartedActivity)
        println(Screen.dump(home))
        waitFor(home, "WEEKLY_CHALLENGE_START")
        Screen.click(home, "WEEKLY_CHALLENGE_START")
        Screen.idle(2)
        println(Screen.dump(home))
        repeat(3) {
            runCatching { Screen.click(home, "NEXT") }.onFailure { println("no Next: $it") }
            Screen.idle(2)
            println(Screen.dump(home))
        }
        HostServers.simulator.spin(); Thread.sleep(500); Screen.idle(2)
        println("STATE " + com.miletor.basketball.Application.getInstance().shootService?.state + " conns " + HostServers.simulator.connections.size); println("AFTER SPIN\n" + Screen.dump(home))
        HostServers.simulator.connectBall(); Thread.sleep(500); Screen.idle(2)
        println("STATE " + com.miletor.basketball.Application.getInstance().shootService?.state); println("AFTER CONNECT\n" + Screen.dump(home))
        HostServers.simulator.shoot(1f, 45.0, 1f, 1f, 1f, true, false, 3f, 0f); Thread.sleep(1500); Screen.idle(2)
        HostServers.simulator.shoot(1f, 45.0, 1f, 1f, 1f, false, false, 3f, 0f); Thread.sleep(1500); Screen.idle(2)
        println("STATE " + com.miletor.basketball.Application.getInstance().shootService?.state); println("AFTER SHOTS\n" + Screen.dump(home))
        println("NEXT: " + shadowOf(app).nextStartedActivity)
    }
}
