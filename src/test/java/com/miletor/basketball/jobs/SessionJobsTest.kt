package com.miletor.basketball.jobs

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.miletor.basketball.Application
import com.miletor.basketball.MainActivity
import com.miletor.basketball.ProfileActivity
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import com.miletor.basketball.redesign.activities.MyStatsActivity
import com.miletor.basketball.redesign.utils.AppPreferences
import com.miletor.stubs.servers.HostServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A shooting session with the simulation ball, from the Home card to the saved summary. */
@RunWith(RobolectricTestRunner::class)
// The unpaid try starts no ball client; the ended solo session leaves its client crediting no one.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SessionJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val db get() = FirebaseFirestore.getInstance()

    @After
    fun disconnectBall() = Balls.disconnectBall()

    @Before
    fun simulatorServer() = Balls.simulatorServer()

    /** Waits for the ball's WebSocket thread and the main looper until [text] shows. */
    private fun waitFor(activity: Activity, vararg text: String): Boolean {
        repeat(100) {
            if (Screen.texts(activity).any { t -> text.any { it in t } }) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Lazy lists compose their items only in a layout pass.
            Screen.layout(activity)
        }
        println(Screen.dump(activity))
        return false
    }

    /** A signed-in player (paid when [paid], by the test alone) with the simulation ball setting on. */
    private fun player(email: String, paid: Boolean, setUp: (String) -> Unit = {}): String {
        Screen.signIn(email)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        db.collection("players").document(uid).set(
            if (paid) mapOf("name" to "Sam", "subscription" to System.currentTimeMillis() + 86_400_000L) else mapOf("name" to "Sam"))
        db.collection("equipments").document("FC:FF:AA:E9:9E:1A").set(mapOf("name" to "Simulation Ball"))
        setUp(uid)
        Screen.idle()
        // A player's document exists before a later start signs them in, as on a phone.
        FirebaseAuth.getInstance().signOut()
        Screen.idle()
        Screen.signIn(email)
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("simulationBall", true).commit()
        return uid
    }

    /** From the start to the Home tab, then the menu card [card] and the module's start: the HomeActivity it opens. */
    private fun openCard(card: String): Activity {
        var main: Activity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        Screen.click(main!!, card)
        val home = Screen.launch(shadowOf(app).nextStartedActivity)
        startModule(home)
        return home
    }

    /** Starts the free shooting module: its button when it is the only module, else its row. */
    private fun startModule(home: Activity) {
        assertTrue(waitFor(home, "START", "FREE RANGE"))
        // Each earlier test's Application in this JVM adds its own copy of the modules at sign-in.
        Screen.click(home, if (Screen.texts(home).contains("START")) "START" else "FREE RANGE")
    }

    private fun shoot(make: Boolean) {
        HostServers.simulator.shoot(1f, 50.0, 2f, 44f, 0.6f, make, false, 3f, 0f)
        Thread.sleep(1200)
        Screen.idle()
    }

    /** Passes the intro pages and connects the simulation ball: the session runs. */
    private fun startSession(home: Activity) {
        assertTrue(waitFor(home, "Shoot as usual"))
        Screen.click(home, "NEXT")
        assertTrue(waitFor(home, "Free shooting"))
        Screen.click(home, "NEXT")
        Screen.idle(2)
        HostServers.simulator.spin()
        Thread.sleep(500); Screen.idle(2)
        HostServers.simulator.connectBall()
        Thread.sleep(500); Screen.idle(2)
        assertTrue(waitFor(home, "END SESSION"))
    }

    /** The high-score cards show the leaderboard's numbers; the summary of this last session asks for a review. */
    @Test
    fun simulatedShotsFromTheHomeCardAreSavedAndSummarised() {
        player("shooter@example.com", paid = true) { me ->
            // The backend's count with this session: the review is asked for on counts 1, 11, 21…
            db.collection("players").document(me).update("statistics", mapOf("sessionCount" to 1))
            val hourAgo = System.currentTimeMillis() - 3_600_000L
            HostServers.leaderboard.addSession(me, "Sam", true, "FR", hourAgo, 10, 6, 0.0, 0.0)
            HostServers.leaderboard.addSession("rae", "Rae", true, "FR", hourAgo, 12, 9, 0.0, 0.0)
        }
        val home = openCard("SOLO")
        startSession(home)
        // The module's high-score cards: the board's best (Rae's 9 makes) and the player's own (6), in shots made.
        assertTrue(waitFor(home, "9 shots"))
        val cards = Screen.texts(home)
        assertTrue(cards.toString(), cards.containsAll(listOf("All Time Best", "Personal Best", "6 " + app.getString(R.string.shots_made_unit))))
        shoot(true); shoot(false); shoot(true)
        assertTrue(waitFor(home, "2 / 3"))
        Screen.click(home, Screen.texts(home).first { "END SESSION" in it })
        Screen.clickInDialog("End session")
        Screen.idle(3)
        val summary = shadowOf(app).nextStartedActivity
        assertEquals(MyStatsActivity::class.java.name, summary.component!!.className)
        val session = db.collection("sessions").document(summary.getBundleExtra("bundle")!!.getString("sessionId")!!).get(); Screen.idle()
        assertEquals(3, (session.result.get("shots") as Map<*, *>).size)
        assertEquals("2", session.result.get("score").toString())
        assertTrue(waitFor(Screen.launch(summary), "2 / 3"))
        assertEquals(AppPreferences.appVersion, AppPreferences.lastVersionPromptedForReview)
    }

    @Test
    fun anUnpaidPlayerIsSentToTheSubscriptionScreen() {
        player("unpaid@example.com", paid = false)
        val home = openCard("SOLO")
        assertTrue(waitFor(home, "Subscription required"))
        Screen.click(home, "SUBSCRIBE")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, next.component!!.className)
        assertEquals("SUBSCRIPTION_EXPIRED", next.getStringExtra("PROFILE_DIRECTION"))
    }

    /** A shooter model in the Storage stand-in, named in the player's document as the app reads it. */
    private fun shooterModel(id: String) {
        db.collection("players").document(id).set(mapOf("modelFiles" to mapOf("anyone" to "models/${id}_v1")), SetOptions.merge())
        FirebaseStorage.getInstance("gs://fingerprint-models.example").getReference("models/${id}_v1/model.tflite").putBytes(ByteArray(4))
    }

    @Test
    fun twoPlayersWithAFriendAndAGuestShareTheBall() {
        val uid = player("team@example.com", paid = true) { me ->
            db.collection("players").document("cara").set(mapOf("name" to "Cara", "height" to 185))
            db.collection("players").document(me).update("friends.cara", System.currentTimeMillis())
            shooterModel(me); shooterModel("cara")
        }
        var main: Activity? = null
        Screen.launch(launcher) { if (it is MainActivity) main = it }
        assertTrue(waitFor(main!!, "MULTIPLAYER"))
        Screen.click(main!!, "MULTIPLAYER")
        val home = Screen.launch(shadowOf(app).nextStartedActivity)
        assertTrue(waitFor(home, "Cara"))
        Screen.click(home, "Cara")
        Screen.click(home, "Guest")
        // Closing the guest's name dialog keeps the name "Guest".
        ShadowDialog.getLatestDialog().onBackPressed()
        Screen.idle()
        Screen.click(home, "SELECT GAME MODULE")
        startModule(home)
        startSession(home)
        shoot(true); shoot(false)
        val service = Application.getInstance().shootService!!
        assertEquals(3, service.getShooters().size)
        assertEquals(listOf(2L, 0L, 0L), service.getShooters().map { service.getAttempts(it) })
        assertEquals(uid, service.getShooters()[0])
        // The shoot screen made again during the game, as after Android ended it in the background, shows the shots at once.
        val saved = Bundle()
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, saved)
        val again = Robolectric.buildActivity(home.javaClass, home.intent).setup(saved).get()
        assertTrue(waitFor(again, "1 / 2"))
    }
}
