/*
 * Robolectric tests that seed Firestore with players, a session and its shots, open that session's
 * summary screen and check what it draws. openSummary loads the stored session through the
 * persistence service, switches to a 3000 dp tall configuration and builds MyStatsActivity with
 * the session as a bundle extra. The first test reads pixels from a captured bitmap to find the
 * heatmap dot and the card label. The second reads the data series behind the distance charts.
 * Both poll for up to 50 rounds before asserting, because the screen fills in only after the data
 * arrives.
 */
package com.miletor.basketball.jobs

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.androidplot.xy.XYPlot
import com.miletor.basketball.plot.AnimatedSeries
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import com.miletor.basketball.redesign.activities.MyStatsActivity
import com.miletor.shared.model.firebase.Session
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import unnamed.sessionToBundle
import kotlin.math.abs

/** A session summary's cards, charts and heatmap, drawn as the phone draws it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeatmapJobsTest {
    @Before
    fun wakeCompose() = Screen.wakeCompose()

    /** The stored session's summary on a tall phone, so that the whole summary is drawn; opened as the sessions list opens it. */
    private fun openSummary(sessionId: String): Activity {
        val app = RuntimeEnvironment.getApplication()
        var session: Session? = null
        // The callback runs later, so session stays null until it fires; it takes the first item
        // of the returned list.
        AndroidFirestorePersistenceService_.getInstance_(app).get(sessionId, Session::class.java, true, false) { session = it!!.first() }
        // Lets the load deliver before session!! below, which throws if the callback never ran.
        Screen.settle(2)
        // Set before the activity is built, so the activity starts with the tall configuration.
        RuntimeEnvironment.setQualifiers("+h3000dp")
        return Robolectric.buildActivity(MyStatsActivity::class.java, Intent(app, MyStatsActivity::class.java)
            .putExtra("MY_STATS_DIRECTION", "SESSION_SUMMARY").putExtra("bundle", sessionToBundle(session!!))).setup().get()
    }

    /** The made shot, 4 m straight out from the basket, is an orange dot on a court that isn't orange. */
    @Test
    fun summaryHeatmapShowsTheMadeShotOnTheCourt() {
        val app = RuntimeEnvironment.getApplication()
        Screen.signIn("heatmap@example.com")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val db = FirebaseFirestore.getInstance()
        val now = System.currentTimeMillis()
        db.document("players/$uid").set(mapOf("name" to "Sam", "created" to now))
        db.document("sessions/h1").set(mapOf("module" to "FR", "owner" to uid, "date" to now, "duration" to 600, "players" to mapOf(uid to 1),
            "shots" to mapOf("made" to uid, "missed" to uid), "playerData" to mapOf(uid to mapOf("attempts" to 2, "makes" to 1))))
        // Both shots are 4 m out; the made one has direction 0.0, which puts it on the court's
        // middle line, and the missed one has direction 1.2.
        for ((id, direction) in listOf("made" to 0.0, "missed" to 1.2)) db.document("players/$uid/shots/$id").set(mapOf("make" to (id == "made"),
            "perfect" to 0.8, "type" to 0.0, "distance" to 4.0, "direction" to direction, "angle" to 48.0, "releaseTime" to 0.5, "entryAngle" to 44.0,
            "spinRate" to 2.0, "sessionKey" to "h1", "playerKey" to uid, "date" to now))
        // Lets the writes land before the summary reads them.
        Screen.idle()
        val summary = openSummary("h1")
        // Waits for a makes-over-attempts text such as "1 / 2", laying out each round.
        for (second in 1..50) { Screen.layout(summary); if (Screen.texts(summary).any { " / 2" in it }) break; Screen.settle(1) }
        Screen.settle(2)
        val shot = Screen.capture(summary)
        // Both charts have a height, so drawing them clears nothing above: the "Shots made" card's label is drawn.
        assertTrue("both charts have a height", Screen.views(summary.window.decorView).filterIsInstance<XYPlot>().map { it.height }.toList().let { it.size == 2 && it.all { h -> h > 0 } })
        val label = Screen.semantics(summary).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.equals("Shots made", true) } }.boundsInWindow
        // A drawn label leaves more than one colour inside its bounds; a region cleared to one
        // colour would yield a set of size 1.
        assertTrue("the Shots made label is drawn", (label.top.toInt() until label.bottom.toInt()).flatMap { y ->
            (label.left.toInt() until label.right.toInt()).map { x -> shot.getPixel(x, y) } }.toSet().size > 1)
        val orange = app.getColor(R.color.orange)
        // Points outside the bitmap count as not orange, so the probes below may fall off the edge
        // without throwing.
        fun isOrange(x: Int, y: Int) = x in 0 until shot.width && y in 0 until shot.height &&
            listOf(16, 8, 0).all { s -> abs((shot.getPixel(x, y) shr s and 0xFF) - (orange shr s and 0xFF)) < 24 }
        // The court spans the screen's width, 15.12 m; a dot's radius is 0.3 m; the made shot is on the middle line.
        val radius = (0.3 * shot.width / 15.12).toInt()
        val middle = shot.width / 2
        // A row counts only if the middle and both points half a radius to each side (middle ± 10
        // for radius 21) are orange, so a thin orange line is not taken for the dot.
        val dot = (0 until shot.height).filter { y -> isOrange(middle, y) && isOrange(middle - radius / 2, y) && isOrange(middle + radius / 2, y) }
        assertTrue("an orange dot on the middle line", dot.isNotEmpty())
        // The median matching row is taken as the dot's centre.
        val centre = dot[dot.size / 2]
        assertFalse("the court around the dot isn't orange", listOf(middle - 2 * radius to centre, middle + 2 * radius to centre,
            middle to centre - 2 * radius, middle to centre + 2 * radius).any { (x, y) -> isOrange(x, y) })
    }

    /** With two players, each player's distance chart shows that player's own shots. */
    @Test
    fun summaryOfTwoPlayersChartsEachPlayersOwnShots() {
        Screen.signIn("pair@example.com")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val db = FirebaseFirestore.getInstance()
        val now = System.currentTimeMillis()
        db.document("players/$uid").set(mapOf("name" to "Sam", "created" to now))
        db.document("players/pat").set(mapOf("name" to "Pat", "created" to now))
        db.document("sessions/p1").set(mapOf("module" to "FR", "owner" to uid, "date" to now, "duration" to 600, "players" to mapOf(uid to 1, "pat" to 1),
            "shots" to mapOf("near" to uid, "far" to "pat"), "playerData" to mapOf(uid to mapOf("attempts" to 1), "pat" to mapOf("attempts" to 1))))
        // Only the distance differs: the owner's shot is 1 m out and Pat's is 5 m out.
        for ((id, player) in listOf("near" to uid, "far" to "pat")) db.document("players/$player/shots/$id").set(mapOf("make" to true,
            "perfect" to 0.8, "type" to 0.0, "distance" to if (id == "near") 1.0 else 5.0, "direction" to 0.0, "angle" to 48.0, "releaseTime" to 0.5,
            "entryAngle" to 44.0, "spinRate" to 2.0, "sessionKey" to "p1", "playerKey" to player, "date" to now))
        Screen.idle()
        val summary = openSummary("p1")
        // The first series of a distance chart (nine buckets) is its shot bars, wrapped while its bars grow.
        fun shotBars() = Screen.views(summary.window.decorView).filterIsInstance<XYPlot>().map { plot ->
            plot.registry.seriesList.first().let { (it as? AnimatedSeries)?.series ?: it }
        }.filter { it.size() == 9 }.map { s -> (0 until s.size()).map { s.getY(it).toDouble() } }.toList()
        // Polls until both players' charts expose a nine-point shot series.
        for (second in 1..50) { Screen.layout(summary); if (shotBars().size == 2) break; Screen.settle(1) }
        // The 1 m shot is expected in bucket 0 and the 5 m shot in bucket 4, each worth 100 in its
        // own player's chart. Comparing as a set ignores the order of the charts.
        assertEquals(setOf(100.0 to 0.0, 0.0 to 100.0), shotBars().map { it[0] to it[4] }.toSet())
    }
}
