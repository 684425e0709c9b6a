/*
 * Robolectric tests that drive the Settings screens, where the shooter profile lives as fields on
 * the player's Firestore document: a reset moves `modelFiles` under `fingerprintRecovery`, and a
 * recovery moves it back. The helpers poll rather than wait on callbacks. `waitFor` matches
 * Compose text on the activity, `dialogText` searches the semantics tree of the latest dialog's
 * own window, and `player` reads the document by idling the looper until its task completes. The
 * second test signs two players in turn and watches the friends module's readiness flow follow
 * whichever player is signed in.
 */
package com.miletor.basketball.jobs

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowDialog
import androidx.compose.ui.node.RootForTest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.miletor.basketball.MainActivity
import com.miletor.basketball.Screen
import com.miletor.shared.modules.FriendsModule
import com.miletor.shared.services.AndroidSettingsService_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun start() = Balls.simulatorServer()

    /**
     * Matches whole texts only, unlike tests that look for substrings. It makes up to 50 rounds of
     * a 100 ms sleep, one idle and a layout pass, which is about five seconds of sleeping in all.
     * On failure it prints the screen and returns false, so the caller's assertTrue fails after
     * that output.
     */
    private fun waitFor(activity: Activity, text: String): Boolean {
        repeat(50) {
            if (text in Screen.texts(activity)) return true
            Thread.sleep(100); Screen.idle(1)
            // Items in lazy lists are composed only during a layout pass, so without it a row
            // scrolled into the list could stay unseen.
            Screen.layout(activity)
        }
        println("NOT FOUND $text\n" + Screen.dump(activity))
        return false
    }

    /** The semantics nodes of the dialog the program shows last (its own window). */
    private fun dialogNodes(): List<SemanticsNode> {
        // With no dialog shown yet, this gives an empty list, so `dialogText` keeps polling
        // instead of failing at once.
        val dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
        // The dialog's Compose content sits in a separate window whose nodes the activity's text
        // search does not reach, so this collects every RootForTest view under the dialog's decor
        // view and flattens their unmerged semantics trees.
        return Screen.views(dialog.window!!.decorView).filterIsInstance<RootForTest>().flatMap { Screen.nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.toList()
    }

    private fun dialogText(text: String): Boolean {
        repeat(30) {
            // Each node's Text property can hold several strings; a match needs one of them to
            // equal `text` exactly. Up to 30 rounds gives about three seconds.
            if (dialogNodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }) return true
            Thread.sleep(100); Screen.idle(1)
        }
        return false
    }

    private fun player(uid: String): Map<String, Any?> {
        val task = db.document("players/$uid").get()
        // The Firestore `get` returns a task that completes only as the main looper runs, so
        // `result` is read after idling. A missing document gives an empty map, so field lookups
        // return null.
        Screen.idle()
        return task.result.data.orEmpty()
    }

    @Test
    fun settingsListMyBallThenResetAndRecoverTheShooterProfile() {
        val mac = "AA:BB:CC:DD:EE:21"
        // The own-ball id is written to preferences before sign-in, so the "My balls" list can
        // find `mac` and the equipment document below.
        AndroidSettingsService_.getInstance_(app).setPreferenceKey("equipmentConfig.ownBallId", setOf(mac))
        db.collection("equipments").document(mac).set(mapOf("name" to "Court ball", "batteryLevel" to 70))
        Screen.signIn("settings@example.com")
        val uid = FirebaseAuth.getInstance().uid!!
        val model = "models/${uid}_v1" // the shooter profile learnt earlier, with its model file in Storage
        db.document("players/$uid").set(mapOf("modelFiles" to mapOf("anyone" to model)), SetOptions.merge())
        FirebaseStorage.getInstance("gs://fingerprint-models.example").getReference("$model/model.tflite").putBytes(ByteArray(8))
        FirebaseAuth.getInstance().signOut() // signing in again reads the profile, as a new start does
        Screen.idle()
        Screen.signIn("settings@example.com")
        var main: MainActivity? = null
        Screen.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) { if (it is MainActivity) main = it }
        // Navigates by route instead of tapping through the Profile tab.
        main!!.navController.navigate("SETTINGS") // the Profile tab's Settings entry
        assertTrue(waitFor(main!!, "My balls"))
        Screen.click(main!!, "My balls")
        assertTrue(waitFor(main!!, "Court ball"))
        // Goes back from the ball list to the Settings list, where the reset row is.
        main!!.navController.popBackStack()
        assertTrue(waitFor(main!!, "Your shooter profile will be deleted and learned again."))
        Screen.click(main!!, "Your shooter profile will be deleted and learned again.")
        assertTrue(dialogText("Shooter profile reset"))
        assertNull(player(uid)["modelFiles"])
        // The reset keeps the old `modelFiles` map under `fingerprintRecovery`, which is what
        // makes the recovery row appear.
        assertEquals(mapOf("anyone" to model), (player(uid)["fingerprintRecovery"] as Map<*, *>)["modelFiles"])
        // Dialog nodes are outside the activity's window, so the first clickable node's OnClick
        // action is called directly.
        dialogNodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke() // OK
        Screen.idle()
        assertTrue(waitFor(main!!, "Your previous shooter profile will be restored."))
        Screen.click(main!!, "Your previous shooter profile will be restored.")
        assertTrue(dialogText("Shooter profile recovered"))
        assertEquals(mapOf("anyone" to model), player(uid)["modelFiles"])
        assertNull(player(uid)["fingerprintRecovery"])
    }

    /** A shooter profile whose model can't be downloaded is shown as not learnt, not left as the last player's. */
    @Test
    fun aShooterProfileModelThatFailsToDownloadIsNotReady() {
        // The flow is read once before any sign-in. Its value then follows the currently signed-in
        // player.
        val ready = FriendsModule.getValue(app).stateFlow
        // Two players who learnt a profile; only the first one's model is in Storage.
        val emails = listOf("learnt@example.com", "unreachable@example.com")
        for (email in emails) {
            Screen.signIn(email)
            val model = "models/${FirebaseAuth.getInstance().uid}_v1"
            db.document("players/${FirebaseAuth.getInstance().uid}").set(mapOf("modelFiles" to mapOf("anyone" to model)), SetOptions.merge())
            // Both players get a `modelFiles` entry, but only the first player's model file is
            // written to Storage.
            if (email == emails[0]) FirebaseStorage.getInstance("gs://fingerprint-models.example").getReference("$model/model.tflite").putBytes(ByteArray(8))
            FirebaseAuth.getInstance().signOut()
            Screen.idle()
        }
        for (email in emails) {
            val learnt = email == emails[0]
            Screen.signIn(email)
            // Waits up to 20 settle rounds for the value to match. For the second player the
            // expected value is false, so a true value left over from the first player fails the
            // assert. The email is the assert's message, so a failure names the player.
            repeat(20) { if (ready.value != learnt) Screen.settle(1) }
            assertEquals(email, learnt, ready.value)
            FirebaseAuth.getInstance().signOut()
            Screen.idle()
        }
    }
}
