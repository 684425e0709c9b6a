/*
 * Runs the sign-in screen. On creation it may add the onboarding carousel, checks Google Play
 * services, then routes the launching intent and any Firebase dynamic link by their path segments.
 * The routes lead to email-link sign-in, account restore, a pre-filled login form, or tab and
 * profile links that start MainActivity. Email-link sign-in needs the address that showMagicLink
 * stores in preferences before the link comes back. A successful sign-in posts that address to
 * emailId, and launchMainUI then finishes this activity and resets emailId and alreadyLoggedIn.
 * Google sign-in runs through startActivityForResult and onActivityResult into a Firebase
 * credential.
 */
package com.miletor.basketball

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.style.ImageSpan
import android.widget.Button
import android.widget.TextView

import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.material.transition.MaterialSharedAxis
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.functions.FirebaseFunctions
import com.miletor.basketball.redesign.activities.PermissionRequesterActivity
import com.miletor.basketball.redesign.ui.onboarding.WelcomeCarousel
import com.miletor.basketball.redesign.utils.AppPreferences
import com.miletor.shared.equipment.hw.ble.BLEScanner
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord
import com.miletor.shared.equipment.model.impl.SportIQTagResolver

import kotlin.math.max
import kotlin.math.min
import unnamed.runDelayed
import unnamed.shakeView
import unnamed.dayKey

/**
 * Email of a finished sign-in, shared by LoginActivity and LoginFragment; LoginFragment's form
 * observes it and null means nothing is pending.
 */
val emailId = MutableLiveData<String?>()

/**
 * Set when a link arrives while a user is already signed in; it is passed to MainActivity as the
 * "alreadyLoggedInDialog" extra and reset after each launch.
 */
var alreadyLoggedIn = false

/**
 * Of the scanner callbacks, only addToQueue acts; the three state callbacks are empty.
 */
class LoginActivity : PermissionRequesterActivity(),
    LoginFragment.OnFragmentInteractionListener,
    WelcomeFragment.OnFragmentInteractionListener,
    MagicLinkFragment.OnFragmentInteractionListener,
    BLEScanner.Callback {

    /**
     * Non-null while the "login cancelled" dialog is open. handleMagicLink returns false while it
     * is set, so repeated links do not stack dialogs. The dialog's OK button clears it.
     */
    private var alertDialog: AlertDialog? = null
    private var googleImageSpan: ImageSpan? = null
    /**
     * Set only on a launch where the carousel has not been shown yet.
     */
    private var welcomeCarousel: WelcomeCarousel? = null
    lateinit var auth: FirebaseAuth
    var email: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = resources.getColor(R.color.backgroundColor, null)
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        // The carousel is added to the container tagged "onboarding" without a back-stack entry.
        // Turning off decor fitting lets it draw behind the system bars.
        if (!AppPreferences.isWelcomeCarouselShown) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            welcomeCarousel = WelcomeCarousel()
            supportFragmentManager.beginTransaction()
                .add(R.id.container, welcomeCarousel!!, "onboarding")
                .commit()
        }

        val apiAvailability = GoogleApiAvailability.getInstance()
        val result = apiAvailability.isGooglePlayServicesAvailable(this)
        // When Play services are missing or outdated, the platform's error dialog is shown and
        // startup continues anyway. getErrorDialog can return null, so the call is null-safe.
        if (result != ConnectionResult.SUCCESS) {
            val dialog = apiAvailability.getErrorDialog(this, result, 1553)
            dialog?.show()
        }
        // auth must be assigned before handleIntent, because handleMagicLink reads this lateinit
        // field and would throw if it were unset.
        auth = FirebaseAuth.getInstance()
        setContentView(R.layout.activity_login)

        handleIntent(intent)
    }

    /**
     * Covers intents delivered to an already running instance; onCreate handles only the first
     * one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent?.apply {
            handleIntent(this)
        }
    }

    private fun handleIntent(intent: Intent) {
        val auth = FirebaseAuth.getInstance()

        // With a signed-in user, a launcher intent without data goes straight to MainActivity. A
        // VIEW intent also sets alreadyLoggedIn so MainActivity receives the flag. launchMainUI
        // finishes the activity, but the rest of this method still runs.
        if (auth.currentUser != null) {
            if (intent.action == Intent.ACTION_MAIN && intent.data == null) {
                // already logged-in
                launchMainUI(extras = intent.extras)
            } else if (intent.action == Intent.ACTION_VIEW) {
                alreadyLoggedIn = true
                launchMainUI(extras = intent.extras)
            }
            // For any non-launcher intent that carries data, a login fragment is ensured first.
            // The link is handled 500 ms later, giving the asynchronously committed transaction
            // time to run before handleMagicLink inspects the fragment list.
            if (intent.action != Intent.ACTION_MAIN) {
                intent.data?.let { href ->
                    var loginFragment = supportFragmentManager.findFragmentByTag("login")
                    if (loginFragment == null) {
                        loginFragment = LoginFragment.newInstance(null, null)
                        supportFragmentManager.beginTransaction().add(R.id.container, loginFragment, "login").addToBackStack("login").commit()
                    }
                    runDelayed(500, { handleMagicLink(href) })
                }
            }
        }

        // The dynamic-link lookup runs for every intent, signed in or not. Both listeners are
        // bound to this activity, so they are dropped once it stops.
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                // Get deep link from result
                // (may be null if no link is found)
                var deepLink: Uri? = null
                pendingDynamicLinkData?.apply {
                    deepLink = link
                    // A "link" query parameter replaces the dynamic link itself. For example, a
                    // link carrying link=<encoded URL> is routed by the path of that inner URL.
                    val loginLink = this.link?.getQueryParameter("link")?.let { Uri.parse(it) }
                    if (loginLink != null) {
                        deepLink = loginLink
                    }
                    deepLink?.apply {
                        // The checks run in order: a second segment of "auth" wins over everything
                        // else. For example, /login/auth is treated as an email sign-in link, not
                        // as a login form.
                        if (pathSegments.getOrNull(1) == "auth") {
                            handleMagicLink(this)
                        } else if (pathSegments.getOrNull(0) == "restore") {
                            restoreAccount(this)
                        } else if (pathSegments.getOrNull(0) == "login") {
                            // /login/<email>?uid=<id> opens a pre-filled form; a bare /login does
                            // nothing.
                            if (pathSegments.size > 1) {
                                openLoginFragment(pathSegments[1], getQueryParameter("uid"))
                            }
                        } else if (pathSegments.getOrNull(0) == "tab") {
                            if (FirebaseAuth.getInstance().currentUser != null) {
                                handleDeepLink(this)
                            }
                        } else if (toString() == "https://hoops.example/pages/invite" || toString() == "https://www.courtside.example/invite") {
                            if (FirebaseAuth.getInstance().currentUser != null) {
                                getSharedPreferences("X", Context.MODE_PRIVATE).apply {
                                    val editor = edit()
                                    editor.remove("tab")
                                    editor.apply()
                                }
                                launchProfileUI(ProfileActivity.FRIENDS_ACTION)
                            }
                        } else if (FirebaseAuth.getInstance().currentUser == null && pathSegments.size > 3) {
                            val userId = pathSegments[2]
                            val email = pathSegments[3]
                            openLoginFragment(email, userId)
                        }
                    }
                }
            }
            .addOnFailureListener(this) { }
    }

    /**
     * Segment 1 picks the MainActivity action and segment 2 refines it. For example, /tab/home
     * gives "home"; /tab/home/<today's dayKey()> gives "weekly_challenge"; any other third segment
     * gives "0". An unrecognised segment 1 launches nothing.
     */
    private fun handleDeepLink(deepLink: Uri) {
        val prefix = deepLink.pathSegments.getOrNull(2)
        when (deepLink.pathSegments.getOrNull(1)) {
            "home" -> {
                when (prefix) {
                    null -> launchMainUI("home")
                    dayKey() -> {
                        launchMainUI("weekly_challenge")
                    }
                    else -> launchMainUI("0")
                }
            }
            "0" -> launchMainUI("0")
            "1" -> launchMainUI("1")
            "2" -> launchMainUI("2")
            "3" -> launchMainUI("3")
            "4" -> launchMainUI("4")
            "leaders" -> when (prefix) {
                "competitions" -> launchMainUI("competition")
                else -> launchMainUI("leaders")
            }
            "profile" -> deepLink.pathSegments.lastOrNull()?.let {
                // The last path segment becomes the userId extra, e.g. /tab/profile/abc passes
                // "abc" with action "invite".
                launchMainUI("invite", Bundle().apply {
                    putString("userId", it)
                })
            }
        }
    }

    /**
     * Tags Crashlytics with the current uid, starts MainActivity with the optional action and
     * extras, then finishes this activity.
     */
    private fun launchMainUI(action: String? = null, extras: Bundle? = null) {
        val mainIntent = Intent(this, MainActivity::class.java)

        FirebaseAuth.getInstance().currentUser?.let { user ->
            FirebaseCrashlytics.getInstance().apply {
                setUserId(user.uid)
            }
        }

        // Read here before the reset below, so MainActivity sees the value set by the routing that
        // led to this call.
        mainIntent.putExtra("alreadyLoggedInDialog", alreadyLoggedIn)

        action?.let { mainIntent.action = it }
        extras?.let { mainIntent.putExtras(it) }

        startActivity(mainIntent)

        finish()

        // Both shared values are cleared after each launch so the next sign-in starts clean.
        // postValue delivers null to observers asynchronously on the main thread.
        emailId.postValue(null)
        alreadyLoggedIn = false
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the current task, so ProfileActivity becomes its
     * root and this activity is removed without an explicit finish.
     */
    fun launchProfileUI(action: String? = null) {
        Intent(this, ProfileActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            action?.let { setAction(it) }
            startActivity(this)
        }
    }

    fun checkIfForemost(): Boolean {
        // True while the activity is started or resumed.
        return lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    /**
     * Exchanges the Google ID token for a Firebase credential. Only failure is handled here: the
     * Google button is re-enabled and shaken so the user can try again.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        auth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (!task.isSuccessful) {
                val view = findViewById<Button>(R.id.google_login_button)
                view.isEnabled = true
                shakeView(view)
            }
        }
    }

    override fun onFragmentInteraction(uri: Uri) {}

    /**
     * Stores the address under "app.magicLinkEmail" so handleMagicLink can complete sign-in when
     * the emailed link returns. It then pushes MagicLinkFragment with horizontal shared-axis
     * transitions. The isDestroyed check avoids committing a transaction on a destroyed activity.
     */
    override fun showMagicLink(email: String) {
        if (isDestroyed)
            return

        val preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("app.magicLinkEmail", email)
        editor.apply()
        val fragment = MagicLinkFragment.newInstance("", "")
        fragment.enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        fragment.returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        supportFragmentManager.beginTransaction().add(R.id.container, fragment, "magicLink").addToBackStack("magicLink").commit()
        // Once the top fragment is no longer MagicLinkFragment, for example after the user goes
        // back, the stored address and success flag are removed and the listener unregisters
        // itself. A later link then finds no address and shows "login cancelled".
        val magicLinkClosedListener = object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                val fragment = supportFragmentManager.fragments.lastOrNull()
                if (fragment !is MagicLinkFragment) {
                    editor.remove("app.magicLinkEmail")
                    editor.remove("magicLinkSuccessful")
                    editor.apply()
                    supportFragmentManager.removeOnBackStackChangedListener(this)
                }
            }
        }
        supportFragmentManager.addOnBackStackChangedListener(magicLinkClosedListener)
    }

    /**
     * Scanner state changes are ignored here; only scan results in addToQueue lead to any action.
     */
    override fun unauthorized(scanner: BLEScanner) {
    }

    override fun ready(scanner: BLEScanner) {
    }

    override fun off(scanner: BLEScanner) {
    }

    override fun addToQueue(scanner: BLEScanner, queueItem: BluetoothScanRecord) {
        // Only records that SportIQTagResolver recognises are used. The scanner is stopped on the
        // first match, so one scan triggers at most one lookup. The forgot button shows a
        // searching text and stays disabled until the call ends.
        if (SportIQTagResolver().canInstantiate(queueItem)) {
            scanner.stop()
            val forgotButton = findViewById<TextView>(R.id.forgot_button)
            forgotButton?.setText(getText(R.string.login_forgot_email_looking_for_addresses))
            forgotButton?.isEnabled = false
            val ble = SportIQTagResolver.getAddress(queueItem)
            try {
                val getUserByBall = FirebaseFunctions.getInstance()
                    .getHttpsCallable("getUserByBall")
                getUserByBall.call(mapOf("mac" to ble))
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            forgotButton?.setText(getText(R.string.login_forgot_email))
                            forgotButton?.isEnabled = true

                            val result = task.result
                            // The result is expected as a list of maps, and the first value of
                            // each map is taken as an email. Any other shape gives null, which
                            // leaves the message empty.
                            val data = result?.data as? List<Map<Any, Any>>
                            var emails = ""
                            data?.forEach {
                                val email = it.values.firstOrNull() as String?
                                email?.let {
                                    // For example, local part "abcdef" becomes "ab***ef"; a
                                    // two-letter part "ab" becomes "ab***ab". Each masked address
                                    // ends with a newline.
                                    val parts = email.split("@")
                                    // Mask the local part, keeping its first and last two characters
                                    emails += String.format("%s***%s@%s\n", parts[0].substring(0, min(parts[0].length, 2)), parts[0].substring(max(0, parts[0].length - 2)), parts[1])
                                }
                            }

                            // Success restores the button and shows the found addresses, unless
                            // the activity is finishing.
                            if (!isFinishing) {
                                val builder = AlertDialog.Builder(this)
                                builder.setTitle(R.string.login_forgot_email_found)
                                    .setMessage(emails)
                                    .setPositiveButton(R.string.login_ok, null)
                                    .show()
                            }
                        }
                    }
                    .addOnFailureListener {
                        enableForgotButton(it.localizedMessage ?: it.toString())
                    }
            } catch (e: Exception) {
                enableForgotButton(e.localizedMessage ?: e.toString())
            }
        }
    }

    /**
     * Restores the forgot button, then shows the failure message in a dialog unless the activity
     * is finishing.
     */
    private fun enableForgotButton(message: String) {
        val forgotButton = findViewById<TextView>(R.id.forgot_button)
        forgotButton?.setText(R.string.login_forgot_email)
        forgotButton?.isEnabled = true
        if (isFinishing)
            return
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.login_forgot_email_error)
            .setMessage(message)
            .setPositiveButton(R.string.login_ok, null)
            .show()
    }

    /**
     * Returns true for any email sign-in link, even when sign-in cannot proceed. It returns false
     * for other links, or when the cancelled dialog is already showing.
     */
    fun handleMagicLink(href: Uri): Boolean {
        val link = href.toString()
        if (auth.isSignInWithEmailLink(link)) {
            val preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
            var email = preferences.getString("app.magicLinkEmail", null)
            // No stored address means the link arrived without a matching request from this
            // screen. A signed-out user is shown the "login cancelled" dialog, while a signed-in
            // user only gets the alreadyLoggedIn flag. The dialog is built on the UI thread.
            if (email == null) {
                if (auth.currentUser == null) {
                    if (alertDialog != null)
                        return false
                    runOnUiThread {
                        alertDialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle(R.string.login_cancelled)
                            .setMessage(R.string.login_cancelled_desc)
                            .setPositiveButton(R.string.login_ok) { dialog, which ->
                                alertDialog = null
                            }
                            .show()
                    }
                } else {
                    alreadyLoggedIn = true
                }
            }

            email?.let { email ->
                auth.signInWithEmailLink(email, link)
                    .addOnCompleteListener { task ->
                        val magicLink = supportFragmentManager.fragments.last()
                        if (magicLink is MagicLinkFragment) {
                            supportFragmentManager.popBackStack()
                        }
                        if (task.isSuccessful) {
                            val editor = preferences.edit()
                            editor.remove("app.magicLinkEmail")
                            editor.putBoolean("magicLinkSuccessful", true)
                            editor.apply()
                            emailId.postValue(email)
                            launchMainUI()
                        }
                    }
            }
            return true
        }
        return false
    }

    /**
     * Used by restoreAccount; does nothing when the activity is finishing.
     */
    private fun showAlert(title: String, message: String) {
        if (isFinishing)
            return
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.login_ok) { _, _ -> }
            .show()
    }

    private fun openLoginFragment(email: String?, userId: String?) {
        // Expects at least one attached fragment, because last() throws on an empty list. A new
        // LoginFragment is added only when the top fragment is not one. Otherwise the visible
        // form's email field and userId are updated in place.
        var loginFragment = supportFragmentManager.fragments.last()
        if (loginFragment !is LoginFragment) {
            loginFragment = LoginFragment.newInstance(email, userId)
            supportFragmentManager.beginTransaction().add(R.id.container, loginFragment, "login").addToBackStack("login").commit()
        } else {
            findViewById<TextView>(R.id.email)?.setText(email)
            (supportFragmentManager.fragments.last() as LoginFragment).userId = userId
        }
    }

    private fun restoreAccount(href: Uri) {
        // Expects /restore/<uid>/<email>; shorter paths are ignored without feedback. Both
        // outcomes of the "restoreUser" call are reported in a dialog.
        if (href.pathSegments.size > 2) {
            val uid = href.pathSegments[1]
            val email = href.pathSegments[2]
            val restoreUser = FirebaseFunctions.getInstance().getHttpsCallable("restoreUser")
            restoreUser.call(hashMapOf("uid" to uid, "email" to email))
                .addOnSuccessListener {
                    val title = getString(R.string.login_restore)
                    val message = getString(R.string.login_restore_success, email)
                    showAlert(title, message)
                }
                .addOnFailureListener {
                    val title = getString(R.string.login_restore)
                    val message = getString(R.string.login_restore_failed, it.localizedMessage)
                    showAlert(title, message)
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the Google sign-in request is handled. An ApiException, for example from a
        // cancelled picker, re-enables the Google button so the user can retry.
        if (requestCode == GOOGLE_SIGN_IN) {
            try {
                val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                account?.let { firebaseAuthWithGoogle(it) }
            } catch (e: ApiException) {
                findViewById<Button>(R.id.google_login_button)?.isEnabled = true
            }
        }
    }

    /**
     * Requests an ID token, which firebaseAuthWithGoogle needs, along with the email. The result
     * returns through onActivityResult under GOOGLE_SIGN_IN.
     */
    override fun googleSignIn() {
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()

        val googleSignInClient = GoogleSignIn.getClient(this, gso)
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN)
    }

    companion object {
        val TAG: String = LoginActivity::class.java.simpleName
        /**
         * Request code that links googleSignIn to its result in onActivityResult.
         */
        const val GOOGLE_SIGN_IN = 1
    }
}
