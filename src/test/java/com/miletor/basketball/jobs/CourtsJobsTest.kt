package com.miletor.basketball.jobs

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.firebase.geofire.GeoFireUtils
import com.firebase.geofire.GeoLocation
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.miletor.basketball.MainActivity
import com.miletor.basketball.Screen
import com.miletor.basketball.redesign.activities.CourtsActivity
import com.miletor.shared.services.AndroidLocationService_
import com.miletor.stubs.servers.HostServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Courts and sites (job 13): where the player stands comes from Robolectric's location shadows. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
class CourtsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    /** Firebase Sessions' background send still fails on a binder-less connection under Robolectric; only that is let pass. */
    @org.junit.Before
    fun guard() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> if (e.stackTrace.none { it.className.startsWith("com.google.firebase.sessions.") }) previous?.uncaughtException(t, e) }
    }

    /** Lets the app's other threads (Firestore, HTTP) finish while the main looper's clock runs on, frame by frame. */
    private fun settle(seconds: Int = 2) = repeat(seconds * 10) {
        Thread.sleep(100); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }

    /** Every window's views (activities and dialogs), laid out so lazy lists compose their rows. */
    private fun roots(): List<RootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val windows = (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
        return windows.flatMap { views(it).filterIsInstance<RootForTest>().toList() }.onEach { it.measureAndLayoutForTest() }
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequence { yield(n); n.children.forEach { yieldAll(nodes(it)) } }

    private fun allNodes() = roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun texts() = allNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Waits until [text] is shown, then clicks the clickable node that holds it (or a content description equal to it). */
    private fun tap(text: String, index: Int = 0) {
        waitFor(text)
        val node = allNodes().filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && nodes(n).any { c ->
            c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.equals(text, true) || it.text.startsWith("$text\n") } ||
                c.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text } } }
        node[if (index < 0) node.size + index else index].config[SemanticsActions.OnClick].action!!.invoke()
        settle(1)
    }

    private fun enabled(text: String) = allNodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
        nodes(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } }.config.getOrNull(SemanticsProperties.Disabled) == null

    private fun waitFor(text: String) {
        repeat(30) { if (texts().any { it.equals(text, true) || it.startsWith("$text\n") }) return; settle(1) }
        throw AssertionError("no \"$text\" in ${texts()}")
    }

    private fun type(index: Int, text: String) {
        val fields = allNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields[if (index < 0) fields.size + index else index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(1)
    }

    /**
     * Puts the phone at [lat], [lon] with location and Bluetooth on and permitted. The app's location
     * service is a process-wide singleton that keeps listening on the first test's LocationManager, and
     * that manager holds back fixes within a minute of the last: a later fix goes to the listener itself.
     */
    private fun standAt(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        }
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(fix)
        if (FirebaseAuth.getInstance().currentUser != null) AndroidLocationService_.getInstance_(app).onLocationChanged(fix)
        settle(2)
    }

    /** From the launcher, signed in as [email] at [lat], [lon], to the Courts tab. */
    private fun courtsTab(email: String, lat: Double, lon: Double): Activity {
        standAt(lat, lon)
        Screen.signIn(email)
        standAt(lat, lon)
        var main: Activity? = null
        Screen.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) { if (it is MainActivity) main = it }
        settle()
        Screen.click(main!!, "Courts")
        settle()
        // With several MainActivity windows up, the newest one's bar is the one shown.
        repeat(3) { if ("MY COURTS" !in texts()) tap("Courts", -1) }
        return main!!
    }

    /** Launches the activity the last tap started, after checking it is CourtsActivity at [direction]. */
    private fun follow(direction: String) {
        val next = shadowOf(app).nextStartedActivity
        assertEquals(CourtsActivity::class.java.name, next.component!!.className)
        assertEquals(direction, next.getStringExtra("COURT_DIRECTION"))
        Screen.launch(next)
        settle()
    }

    private fun sites() = db.collection("sites").get().also { settle(1) }.result.documents.map { it.data!! }

    /** Job 13: the court place the venue API knows near the player is stored under its parent and shown as the nearby card. */
    @Test
    fun courtsTabShowsTheNearbyVenueFromTheVenueApi() {
        HostServers.venues.addPlace("p1", "Stade Vallier", 43.2985, 5.3698, "1 Rue Vallier, Marseille", null, "10000")
        HostServers.venues.addPlace("c1", "Vallier court 1", 43.2984, 5.3699, "1 Rue Vallier, Marseille", "p1", "18008")
        courtsTab("near@example.com", 43.2965, 5.3698)
        waitFor("0.1 mi away")
        assertTrue(texts().toString(), texts().containsAll(listOf("Current Venue", "Stade Vallier\n1 Rue Vallier, Marseille")))
        val venue = sites().single { it["externalId"] == "p1" }
        assertEquals(GeoFireUtils.getGeoHashForLocation(GeoLocation(43.2985, 5.3698)), venue["geohash"])

        tap("navigation_arrow")
        follow("OVERVIEW")
        assertTrue(texts().toString(), texts().containsAll(listOf("Stade Vallier", "1 Rue Vallier, Marseille", "Calibrate this court")))
    }

    /** Job 13: a court added on the details screen (an empty name refused) is stored with its geohash and found nearby. */
    @Test
    fun aSiteAddedThroughTheDetailsScreenIsStoredAndFoundNearby() {
        courtsTab("add@example.com", 45.7640, 4.8357)
        tap("avatar", 0)
        follow("SITE_DETAILS")
        type(0, "  ")
        assertFalse(enabled("SAVE CHANGES"))
        type(0, "Riverside Court")
        tap("SAVE CHANGES")
        val site = sites().single { it["name"] == "Riverside Court" }
        assertEquals(GeoPoint(45.7640, 4.8357), site["location"])
        assertEquals(FirebaseAuth.getInstance().uid, site["creator"])
        assertEquals(GeoFireUtils.getGeoHashForLocation(GeoLocation(45.7640, 4.8357)), site["geohash"])

        courtsTab("add@example.com", 45.7655, 4.8357)
        waitFor("Current Court")
        assertTrue(texts().toString(), texts().any { it.startsWith("Riverside Court\n") })
    }
}
