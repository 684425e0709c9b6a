/*
 * Drives the Courts screens end to end under Robolectric. Each test registers venue places with
 * the host servers, signs a player in at a location and opens the Courts tab from the launcher. It
 * then taps semantics nodes and launches the CourtsActivity intent each tap recorded. Results are
 * checked on screen through the semantics texts, and in Firestore through the sites collection
 * read back by sites(). The helpers must run in order: waitFor before a lookup, and follow right
 * after the tap whose start it consumes. Each action settles the looper before returning, so the
 * next lookup sees the recomposed tree.
 */
package com.miletor.basketball.jobs

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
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
import com.miletor.stubs.servers.HostServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Courts and sites: where the player stands comes from Robolectric's location shadows. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
class CourtsJobsTest {
    /**
     * A getter, so each access fetches the application Robolectric built for the running test
     * rather than one captured when the class was constructed.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()

    @org.junit.Before
    fun guard() = Leaders.guardSessionsBinding()

    /** Waits until [text] is shown, then clicks the clickable node that holds it (or a content description equal to it). */
    private fun tap(text: String, index: Int = 0) {
        // Waiting first keeps the lookup below from running on a tree that is still composing;
        // waitFor throws after 30 settles with the texts it saw.
        waitFor(text)
        // A label matches if it equals the text, ignoring case, or starts with the text plus a
        // newline, so "Stade Vallier" finds the two-line "Stade Vallier\n1 Rue Vallier,
        // Marseille"; a content description must match exactly.
        val node = Screen.allNodes().filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && Screen.nodes(n).any { c ->
            c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.equals(text, true) || it.text.startsWith("$text\n") } ||
                c.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text } } }
        // A negative index counts from the end: -1 picks the last match in allNodes order. An
        // index out of range throws instead of clicking.
        node[if (index < 0) node.size + index else index].config[SemanticsActions.OnClick].action!!.invoke()
        Screen.settle(1)
    }

    /**
     * Unlike tap, this needs the exact, case-sensitive text and takes the first match; the button
     * counts as enabled when it has no Disabled property. It throws NoSuchElementException when no
     * clickable holds the text.
     */
    private fun enabled(text: String) = Screen.allNodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
        Screen.nodes(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } }.config.getOrNull(SemanticsProperties.Disabled) == null

    private fun waitFor(text: String) {
        // The matching rules here are the same as tap's, so a text that waitFor finds can also be
        // found by tap.
        repeat(30) { if (Screen.allTexts().any { it.equals(text, true) || it.startsWith("$text\n") }) return; Screen.settle(1) }
        throw AssertionError("no \"$text\" in ${Screen.allTexts()}")
    }

    private fun type(index: Int, text: String) {
        // Fields are counted in tree order over every SetText node; 0 is the first field and -1
        // the last.
        val fields = Screen.allNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields[if (index < 0) fields.size + index else index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        Screen.settle(1)
    }

    /** From the launcher, signed in as [email] at [lat], [lon], to the Courts tab. */
    private fun courtsTab(email: String, lat: Double, lon: Double): Activity {
        // The location is set on both sides of signIn, so [lat], [lon] is the latest position when
        // the launcher starts the app.
        Screen.standAt(lat, lon)
        Screen.signIn(email)
        Screen.standAt(lat, lon)
        var main: Activity? = null
        // The launch callback sees each activity started on the way and keeps the MainActivity, so
        // the click below can target its window.
        Screen.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) { if (it is MainActivity) main = it }
        Screen.settle(2)
        // main!! fails here if the launch never reached a MainActivity.
        Screen.click(main!!, "Courts")
        Screen.settle(2)
        // With several MainActivity windows up, the newest one's bar is the one shown.
        repeat(3) { if ("MY COURTS" !in Screen.allTexts()) tap("Courts", -1) }
        return main!!
    }

    /** Launches the activity the last tap started, after checking it is CourtsActivity at [direction]. */
    private fun follow(direction: String) {
        // This takes the oldest start that Robolectric recorded and not yet handed out. If there
        // is none it is null, and the next line fails.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(CourtsActivity::class.java.name, next.component!!.className)
        assertEquals(direction, next.getStringExtra("COURT_DIRECTION"))
        Screen.launch(next)
        Screen.settle(2)
    }

    /**
     * get() returns a Task; the settle inside also{} runs it so .result is set before it is read.
     * data!! assumes every listed document exists.
     */
    private fun sites() = db.collection("sites").get().also { Screen.settle(1) }.result.documents.map { it.data!! }

    /** The court place the venue API knows near the player is stored under its parent and shown as the nearby card. */
    @Test
    fun courtsTabShowsTheNearbyVenueFromTheVenueApi() {
        // The court place c1 names p1 as its parent. The test expects the parent to be stored and
        // shown as the venue.
        HostServers.venues.addPlace("p1", "Stade Vallier", 43.2985, 5.3698, "1 Rue Vallier, Marseille", null, "10000")
        HostServers.venues.addPlace("c1", "Vallier court 1", 43.2984, 5.3699, "1 Rue Vallier, Marseille", "p1", "18008")
        // The player stands 0.0020° of latitude south of the venue, about 222 m or 0.14 mi, which
        // the card rounds to "0.1 mi away".
        courtsTab("near@example.com", 43.2965, 5.3698)
        waitFor("0.1 mi away")
        assertTrue(Screen.allTexts().toString(), Screen.allTexts().containsAll(listOf("Current Venue", "Stade Vallier\n1 Rue Vallier, Marseille")))
        val venue = sites().single { it["externalId"] == "p1" }
        // The geohash is taken from the parent's coordinates, not the court's, since the stored
        // site is the parent.
        assertEquals(GeoFireUtils.getGeoHashForLocation(GeoLocation(43.2985, 5.3698)), venue["geohash"])

        // "navigation_arrow" is matched through its content description, as the icon has no text.
        tap("navigation_arrow")
        follow("OVERVIEW")
        assertTrue(Screen.allTexts().toString(), Screen.allTexts().containsAll(listOf("Stade Vallier", "1 Rue Vallier, Marseille", "Calibrate this court")))
    }

    /** A court added on the details screen (an empty name refused) is stored with its geohash and found nearby. */
    @Test
    fun aSiteAddedThroughTheDetailsScreenIsStoredAndFoundNearby() {
        courtsTab("add@example.com", 45.7640, 4.8357)
        tap("avatar", 0)
        follow("SITE_DETAILS")
        // Two spaces must count as an empty name, so SAVE CHANGES stays disabled until real text
        // is typed.
        type(0, "  ")
        assertFalse(enabled("SAVE CHANGES"))
        type(0, "Riverside Court")
        tap("SAVE CHANGES")
        val site = sites().single { it["name"] == "Riverside Court" }
        // No coordinates are typed, so the expected location is the player's own position.
        assertEquals(GeoPoint(45.7640, 4.8357), site["location"])
        assertEquals(FirebaseAuth.getInstance().uid, site["creator"])
        assertEquals(GeoFireUtils.getGeoHashForLocation(GeoLocation(45.7640, 4.8357)), site["geohash"])

        // The second visit stands 0.0015° north, about 167 m, close enough for the new court to be
        // the current one.
        courtsTab("add@example.com", 45.7655, 4.8357)
        waitFor("Current Court")
        assertTrue(Screen.allTexts().toString(), Screen.allTexts().any { it.startsWith("Riverside Court\n") })
    }

    /** The map button opens the map, whose camera reports the courts in view, listed nearest first; a tap opens one. */
    @Test
    fun theMapListsTheCourtsInViewNearestFirst() {
        HostServers.venues.addPlace("p4", "Parc Bordelais", 44.8480, -0.6010, "Rue du Bocage, Bordeaux", null, "10000")
        HostServers.venues.addPlace("c4", "Bordelais court", 44.8480, -0.6010, "Rue du Bocage, Bordeaux", "p4", "18008")
        HostServers.venues.addPlace("p3", "Jardin Public", 44.8410, -0.5790, "Cours de Verdun, Bordeaux", null, "10000")
        HostServers.venues.addPlace("c3", "Jardin court", 44.8410, -0.5790, "Cours de Verdun, Bordeaux", "p3", "18008")
        HostServers.venues.addPlace("p2", "Place Gambetta", 44.8395, -0.5800, "Place Gambetta, Bordeaux", null, "10000")
        HostServers.venues.addPlace("c2", "Gambetta court", 44.8395, -0.5800, "Place Gambetta, Bordeaux", "p2", "18008")
        // Gambetta lies about 167 m from the player and Jardin Public about 350 m. Parc Bordelais
        // is about 2 km away, and the test expects it out of the map's view.
        courtsTab("map@example.com", 44.8380, -0.5800)
        // -1 picks the last clickable described "avatar", whose start follow expects to be the MAP
        // direction.
        tap("avatar", -1)
        follow("MAP")
        waitFor("Jardin Public")
        val texts = Screen.allTexts()
        // The range check requires Place Gambetta to be listed and to come before Jardin Public,
        // so nearest first.
        assertTrue(texts.toString(), texts.indexOf("Place Gambetta") in 0 until texts.indexOf("Jardin Public"))
        assertFalse(texts.toString(), "Parc Bordelais" in texts)

        // Tapping a listed venue opens its overview, found by the same texts as the nearby card's
        // overview.
        tap("Jardin Public")
        assertTrue(Screen.allTexts().toString(), Screen.allTexts().containsAll(listOf("Jardin Public", "Cours de Verdun, Bordeaux", "Calibrate this court")))
    }
}
