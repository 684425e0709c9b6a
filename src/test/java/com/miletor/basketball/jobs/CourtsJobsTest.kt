package com.miletor.basketball.jobs

import android.Manifest
import android.app.Activity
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
import com.google.firebase.firestore.SetOptions
import com.miletor.basketball.Screen
import com.miletor.basketball.redesign.activities.CourtsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Courts and sites (issue 16): where the player stands comes from Robolectric's location shadows. */
@RunWith(RobolectricTestRunner::class)
class CourtsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val db get() = FirebaseFirestore.getInstance()
    private val here = GeoLocation(48.8566, 2.3522)

    private fun settle(seconds: Int = 2) = repeat(seconds * 10) { Thread.sleep(100); Screen.idle(0) }

    /** Every window's views: the activity's and its dialogs'. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequence { yield(n); n.children.forEach { yieldAll(nodes(it)) } }

    private fun allNodes() = windows().flatMap { w -> views(w).filterIsInstance<RootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) } }

    private fun texts() = allNodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun shows(text: String, seconds: Int = 10): Boolean {
        repeat(seconds * 5) { if (texts().any { text in it }) return true; settle(0); Thread.sleep(100); Screen.idle(0) }
        println("NOT SHOWN: $text in ${texts()}")
        return false
    }

    /** Clicks the clickable node that holds [text] (or a content description equal to it). */
    private fun tap(text: String, index: Int = 0) {
        val node = allNodes().filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && nodes(n).any { c ->
            c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                c.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text } } }.toList()
        println("TAP $text: ${node.size}")
        node[index].config[SemanticsActions.OnClick].action!!.invoke()
        settle(1)
    }

    private fun type(index: Int, text: String) {
        val fields = allNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.toList()
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(1)
    }

    private fun startHere() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = here.latitude; longitude = here.longitude; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    /** A stored site with one standalone court, [north] metres north of here, as the backend keeps it (with its geohash). */
    private fun site(id: String, name: String, north: Double) {
        val at = GeoLocation(here.latitude + north / 111_195.0, here.longitude)
        val point = GeoPoint(at.latitude, at.longitude)
        db.collection("sites").document(id).set(mapOf("name" to name, "address" to "$north m north", "location" to point,
            "geohash" to GeoFireUtils.getGeoHashForLocation(at), "courts" to listOf("$id-court")))
        db.collection("sites").document(id).collection("courts").document("$id-court")
            .set(mapOf("name" to name, "standalone" to true, "location" to point))
        Screen.idle()
    }

    private fun courtsTab(): Activity {
        val main = Screen.launch(launcher)
        settle()
        Screen.click(main, "Courts")
        settle()
        return main
    }

    @Test
    fun nearby() {
        Screen.signIn("nearby@example.com")
        site("far", "Far Court", 400.0)
        site("near", "Near Court", 30.0)
        startHere()
        val main = courtsTab()
        println("SHOWN nearby " + shows("Near Court"))
        println(Screen.dump(main))
        tap("Near Court")
        val next = shadowOf(app).nextStartedActivity
        println("NEXT $next")
        val courts = Screen.launch(next)
        settle()
        println(Screen.dump(courts))
    }

    @Test
    fun addSite() {
        Screen.signIn("add@example.com")
        startHere()
        val main = courtsTab()
        println(Screen.dump(main))
        tap("avatar", 0)
        val next = shadowOf(app).nextStartedActivity
        println("NEXT $next")
        val courts = Screen.launch(next)
        settle()
        println(Screen.dump(courts))
        println("TEXTS " + texts())
        runCatching { tap("save_changes") }.onFailure { println("save: $it") }
        type(0, "Riverside Court")
        println("TEXTS2 " + texts())
        tap("save_changes")
        settle()
        println("TEXTS3 " + texts())
        val sites = db.collection("sites").get()
        Screen.idle()
        println("SITES " + sites.result.documents.map { it.id to it.data })
    }

    @Test
    fun calibrate() {
        Screen.signIn("calib@example.com")
        val uid = FirebaseAuth.getInstance().uid!!
        db.collection("players").document(uid).set(mapOf("subscription" to System.currentTimeMillis() + 86_400_000L), SetOptions.merge())
        site("home", "Home Court", 10.0)
        startHere()
        val main = courtsTab()
        shows("Home Court")
        tap("Home Court")
        val courts = Screen.launch(shadowOf(app).nextStartedActivity)
        settle()
        println("TEXTS " + texts())
        tap("Calibrate this court")
        println("TEXTS2 " + texts())
        tap("start_calibration")
        println("TEXTS3 " + texts())
        tap("")
        println("TEXTS4 " + texts())
        type(0, "North basket")
        tap("add_basket")
        val next = shadowOf(app).nextStartedActivity
        println("NEXT $next ${next?.extras?.keySet()} ${next?.getBundleExtra("bundle")}")
        val baskets = db.collection("sites/home/courts/home-court/baskets").get(); Screen.idle()
        println("BASKETS " + baskets.result.documents.map { it.id to it.data })
        val cals = db.collection("players/$uid/calibrations").get(); Screen.idle()
        println("CALS " + cals.result.documents.map { it.id to it.data })
        val home = Screen.launch(next)
        settle(5)
        println(Screen.dump(home))
    }
}
