package com.miletor.basketball.jobs

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.Screen
import com.miletor.basketball.Screen.allNodes
import com.miletor.basketball.Screen.nodes
import com.miletor.basketball.Screen.settle
import com.miletor.basketball.redesign.activities.HomeActivity
import com.miletor.basketball.redesign.viewmodels.courts.SitesMapViewModel
import com.miletor.stubs.servers.HostServers
import org.junit.Assert.assertEquals
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calibrating a court and the courts map's venue list. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class CalibrationJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    @org.junit.Before
    fun guard() = Leaders.guardSessionsBinding()

    private fun waitFor(text: String) {
        repeat(30) { if (Screen.allTexts().any { it.equals(text, true) || it.startsWith("$text\n") }) return; settle(1) }
        throw AssertionError("no \"$text\" in ${Screen.allTexts()}")
    }

    /** Waits until [text] is shown, then clicks the newest clickable node that holds it. */
    private fun tap(text: String) {
        waitFor(text)
        allNodes().last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && nodes(n).any { c ->
            c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.equals(text, true) || it.text.startsWith("$text\n") } ||
                c.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text } } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(1)
    }

    /** Signs [email] in at [lat], [lon] as a player whom the test alone makes paid, with the simulation ball on. */
    private fun paidPlayer(email: String, lat: Double, lon: Double): String {
        Screen.standAt(lat, lon)
        Screen.signIn(email)
        val uid = FirebaseAuth.getInstance().uid!!
        db.collection("players").document(uid).set(mapOf("name" to "Sam", "subscription" to System.currentTimeMillis() + 86_400_000L))
        db.collection("equipments").document("FC:FF:AA:E9:9E:1A").set(mapOf("name" to "Simulation Ball"))
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putBoolean("simulationBall", true).commit()
        // The player's document exists before the start signs them in, as on a phone.
        FirebaseAuth.getInstance().signOut()
        Screen.signIn(email)
        Screen.standAt(lat, lon)
        return uid
    }

    /** The inclination the geomagnetic stand-in gives for [lat], [lon] (third field of its CSV's last line). */
    private fun inclinationAt(lat: Double, lon: Double) =
        java.net.URL("http://127.0.0.1:8093/geomag-web/calculators/calculateIgrfwmm?lat1=$lat&lon1=$lon&resultFormat=csv")
            .readText().trim().lines().last().split(",")[2].toDouble()

    /** From the Courts tab to a new basket of the venue's court, its calibration and the ATW session with the inclination. */
    @Test
    fun aCalibrationCreatesTheBasketAndStartsTheSessionWithTheInclination() {
        HostServers.venues.addPlace("p9", "Parc Borely", 43.2600, 5.3800, "Avenue du Prado, Marseille", null, "10000")
        HostServers.venues.addPlace("c9", "Borely court", 43.2600, 5.3801, "Avenue du Prado, Marseille", "p9", "18008")
        val uid = paidPlayer("calibrate@example.com", 43.2600, 5.3800)
        Screen.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        tap("Courts")
        tap("navigation_arrow")
        val courts = shadowOf(app).nextStartedActivity
        assertEquals("OVERVIEW", courts.getStringExtra("COURT_DIRECTION"))
        Screen.launch(courts)
        tap("Calibrate this court")
        tap("Start calibration")
        tap("Borely court")
        waitFor("Choose a basket at Borely court")
        tap("") // the toolbar's add button (its icon's description is empty)
        waitFor("Enter a name for the basket")
        allNodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("North hoop"))
        settle(1)
        tap("Add basket")
        // The basket is stored under its court and named in the court; the calibration names the basket.
        val venueId = courts.getBundleExtra("bundle")!!.getString("venueId")!!
        val calibration = db.collection("players").document(uid).collection("calibrations").get().also { settle(1) }.result.documents.single()
        val (venue, court, basket) = calibration.getString("basketKey")!!.split("/")
        assertEquals(venueId, venue)
        assertEquals("North hoop", db.document("sites/$venue/courts/$court/baskets/$basket").get().also { settle(1) }.result.getString("name"))
        assertEquals(listOf("$venue/$court/$basket"), db.document("sites/$venue/courts/$court").get().also { settle(1) }.result.get("baskets"))

        // The ATW calibration session starts once the simulation ball connects; a location fix brings the inclination.
        val shoot = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, shoot.component!!.className)
        assertEquals("SHOOT_SESSION", shoot.getStringExtra("HOME_DIRECTION"))
        Screen.launch(shoot)
        waitFor("CONNECT YOUR BALL")
        HostServers.simulator.spin()
        Thread.sleep(500); settle(2)
        HostServers.simulator.connectBall()
        Thread.sleep(500); settle(2)
        waitFor("Calibration step 1")
        Screen.standAt(43.2601, 5.3800)
        val session = db.collection("sessions").whereEqualTo("owner", uid).get().also { settle(1) }.result.documents.single()
        assertEquals("ATW", session.getString("module"))
        val mine = (session.get("playerData") as Map<*, *>)[uid] as Map<*, *>
        assertEquals(calibration.id, mine["calibrationId"])
        assertEquals(inclinationAt(43.2601, 5.3800), mine["inclination"] as Double, 1e-9)
        HostServers.simulator?.disconnectBall()
    }

    /** The map's view model lists, for the camera's bounds, the venue that the venue API gave near the player. */
    @Test
    fun mapListsTheVenueFromTheVenueApi() {
        HostServers.venues.addPlace("p8", "Parc de la Tete d'Or", 45.7770, 4.8550, "Boulevard des Belges, Lyon", null, "10000")
        HostServers.venues.addPlace("c8", "Tete d'Or court", 45.7771, 4.8551, "Boulevard des Belges, Lyon", "p8", "18008")
        paidPlayer("map@example.com", 45.7760, 4.8550)
        Screen.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle(3)
        // The map's camera reports its bounds; the venue the venue API gave is listed, the Marseille one is not.
        val model = SitesMapViewModel()
        model.onBoundsChanged(LatLngBounds(LatLng(45.770, 4.845), LatLng(45.785, 4.865)))
        settle(2)
        assertEquals(listOf("Parc de la Tete d'Or"), model.visibleSites.value.map { it.displayName })
        // A smaller view inside the first is answered from the venues already cached.
        model.onBoundsChanged(LatLngBounds(LatLng(45.775, 4.850), LatLng(45.780, 4.860)))
        assertEquals(listOf("Boulevard des Belges, Lyon"), model.visibleSites.value.map { it.displayAddress })
    }
}
