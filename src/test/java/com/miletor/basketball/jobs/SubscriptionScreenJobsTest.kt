package com.miletor.basketball.jobs

import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.miletor.basketball.MainActivity
import com.miletor.basketball.R
import com.miletor.basketball.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The subscription screen, in a JVM of its own: after another test of SubscriptionJobsTest, Compose's UI dispatcher
 * (one per JVM) still waits for a frame that Robolectric's looper reset dropped, and no screen recomposes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class SubscriptionScreenJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun guard() = Leaders.guardSessionsBinding()

    /**
     * Profile tab → My subscription for an expired Pro plan bought on the Play Store: the plan is shown, a new ball
     * is offered only from 12 paid Pro months on (the stand-in refuses it), and Modify opens the store's page.
     */
    @Test
    fun subscriptionScreenShowsThePlanOffersANewBallAfterTwelvePaidMonthsAndOpensTheStore() {
        Screen.signIn("subs@example.com")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        fun paidMonths(months: Int) = FirebaseFirestore.getInstance().document("players/$uid").set(mapOf("sku" to "bball2100",
            "subscription" to System.currentTimeMillis() - 86_400_000L, "freeBalls" to listOf<Any>(),
            "subscriptionHistory" to (1..months).map { mapOf("productId" to "bball2100", "purchaseDate" to it * 1000L, "token" to "t$it") }),
            SetOptions.merge())
        paidMonths(11)
        var main: MainActivity? = null
        Screen.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) { if (it is MainActivity) main = it }
        Leaders.click(main!!, "Profile")
        Leaders.click(main!!, app.getString(R.string.subscribe_here)) // the expired plan's line
        val next = shadowOf(app).nextStartedActivity
        assertEquals("SUBSCRIPTION", next.getStringExtra("PROFILE_DIRECTION"))
        val screen = Screen.launch(next).also { Leaders.settle(it) }
        val newBall = app.getString(R.string.request_new_ball)
        assertTrue(Leaders.waitFor(screen, "SIQ Pro"))
        assertTrue("Annual" in Screen.texts(screen))
        assertFalse(newBall in Screen.texts(screen))

        paidMonths(12)
        Leaders.click(screen, newBall)
        assertEquals("There was a problem requesting a new ball", ShadowToast.getTextOfLatestToast())

        Leaders.click(screen, app.getString(R.string.modify_subscription).uppercase())
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/account/subscriptions", store.dataString)
    }
}
