/*
 * Hosts a Compose login form inside an inflated fragment layout and turns what the user enters
 * into sign-in requests. onCreate reads the fragment arguments: it posts the email into emailId
 * and stores userId. LoginScreen observes emailId, and when a value arrives it fills the email
 * field and starts a login by itself. login picks one of three paths: link a temporary user
 * through a callable function and then send a sign-in link, send a sign-in link when no password
 * is given, or sign in with email and password. Failures come back through an onResult callback
 * into dialog state held by LoginScreen, while a successful password sign-in opens MainActivity
 * through launchMainUI. A separate forgot-email button starts or stops a BLE scan through the host
 * activity.
 */
package com.miletor.basketball

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.style.ImageSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment

import com.google.android.material.transition.MaterialSharedAxis
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miletor.basketball.redesign.base.AlertDialogWrapper
import com.miletor.basketball.redesign.base.textFieldColors
import com.miletor.basketball.redesign.ui.components.LoadingDialog
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.utils.isValidEmail
import com.miletor.shared.equipment.hw.ble.BLEScanner
import com.miletor.shared.equipment.model.android.AndroidBallManager_

import java.util.Locale

/**
 * A simple [Fragment] subclass.
 * Use the [LoginFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LoginFragment : Fragment() {
    private var imageSpan: ImageSpan? = null
    /**
     * Set in onAttach and cleared in onDetach; callers use ?. so nothing is forwarded while the
     * fragment is detached.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Non-null only after forgotEmail has started a scan; forgotEmail checks it to decide whether
     * a press stops the scan or offers to start one.
     */
    private var scanner: BLEScanner? = null
    /**
     * Filled from the "login-user-id" argument in onCreate; while it is non-null, login always
     * takes the linkTempUser path, even when a password was typed.
     */
    var userId: String? = null
    /**
     * onCreate replaces this default with the remote config value "url_sign_in_error" when that
     * value is non-empty.
     */
    private var signInErrorUrl = "https://app.hoops.example/signin"

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * onButtonPressed forwards its uri here; showMagicLink is called by signInMagicLink with
         * the address once the link has been sent.
         */
        fun onFragmentInteraction(uri: Uri)
        fun showMagicLink(email: String)
        fun googleSignIn()
    }

    /**
     * Inflates fragment_login, puts LoginScreen into its compose_view when the layout has one, and
     * wires forgot_button to forgotEmail.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v = inflater.inflate(R.layout.fragment_login, container, false)
        val composeView = v.findViewById<ComposeView>(R.id.compose_view)

        if (composeView != null) {
            // Ties the composition to the fragment view's lifecycle, so it is disposed when the
            // view is destroyed rather than when the view leaves the window.
            composeView.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            composeView.setContent {
                MaterialTheme {
                    LoginScreen()
                }
            }
        }
        // The ?. skips wiring when the layout has no forgot_button; the cast holds because the
        // listener is attached to the view that was looked up as a Button.
        v.findViewById<Button>(R.id.forgot_button)?.setOnClickListener { forgotEmail(it as Button) }

        return v
    }

    /**
     * Renders LoginScreen with the same theme as onCreateView, for the IDE preview only.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    @Preview(showBackground = true)
    fun LoginPreview() {
        MaterialTheme {
            LoginScreen()
        }
    }

    /**
     * Keeps all form state in remembered state, builds the header, the email field, the optional
     * password field, the login button and the password toggle link, and recomputes validation
     * flags on each recomposition.
     */
    @OptIn(ExperimentalComposeUiApi::class, ExperimentalFoundationApi::class)
    @Composable
    fun LoginScreen() {

        val context = LocalContext.current
        val density = LocalDensity.current
        val focusManager = LocalFocusManager.current
        // Resolved here because the clickable lambda of the toggle link is not a composable
        // context and cannot call stringResource.
        val showPasswordString = stringResource(id = R.string.login_show_password)
        val noPasswordString = stringResource(id = R.string.login_show_no_password)


        // Null until emailId receives a value; a non-null value triggers the automatic login
        // further down.
        val emailLoading = emailId.observeAsState(null)
        val keyboardController = LocalSoftwareKeyboardController.current
        // Besides the assignments below, it is overwritten at the end of the Column on each
        // recomposition by the email check.
        var loginEnabled by remember { mutableStateOf(false) }
        // Flipped by the toggle link; it controls whether the password field is visible and
        // whether the email keyboard shows Next or Done.
        var passwordEnabled by remember {
            mutableStateOf(false)
        }
        var emailField by remember {
            mutableStateOf("")
        }
        var passwordField by remember {
            mutableStateOf("")
        }
        // Starts as showPasswordString and swaps with noPasswordString on each toggle.
        var loginTypeText by remember {
            mutableStateOf(showPasswordString)
        }
        // Drives the LoadingDialog drawn after the Column.
        var progressBar by remember {
            mutableStateOf(false)
        }
        var isEmailError by remember {
            mutableStateOf(false)
        }
        var isPasswordError by remember {
            mutableStateOf(false)
        }
        var dialogTitle by remember {
            mutableStateOf("")
        }
        var dialogMessage by remember {
            mutableStateOf("")
        }
        var confirmButtonText by remember {
            mutableStateOf("")
        }
        var showDialog by remember {
            mutableStateOf(false)
        }

        // The dialog text is filled by onLoginResult before showDialog is set; cancelling only
        // hides it.
        if (showDialog){
            AlertDialogWrapper(
                title = dialogTitle,
                message = dialogMessage,
                confirmButtonText = confirmButtonText,
                onConfirm = {
                    showDialog = false
                },
            )
        }

        // An email handed over through the arguments starts the login right away
        emailLoading.value?.let {
            // This block runs on every recomposition while emailId holds a value, so emailField
            // keeps being reset to it. The login started below clears it to stop this.
            emailField = it
            progressBar = true
            loginEnabled = true
            keyboardController?.hide()
            focusManager.clearFocus()
        }

        // Re-enables the button and hides the progress dialog. On failure it fills the dialog with
        // the message, falling back to login_failed when the message is null, and only then sets
        // showDialog. Success does nothing else here; navigation is left to launchMainUI or to the
        // listener.
        val onLoginResult: (Boolean, String?)-> Unit = { isSuccess, message->
            loginEnabled = true
            progressBar = false
            if (!isSuccess){
                dialogTitle = getString(R.string.login_failed)
                dialogMessage = message ?: getString(R.string.login_failed)
                confirmButtonText = getString(R.string.login_ok)
                showDialog = true
            }
        }
        // Clears focus and hides the keyboard, disables the button, shows progress, then sends the
        // current field values to login.
        val onClickLogin:()-> Unit = {
            focusManager.clearFocus()
            keyboardController?.hide()
            progressBar = true
            loginEnabled = false
            login(emailField, passwordField, onLoginResult)

        }
        // Keyed on the email, so it runs once per distinct value. Clearing emailId first stops the
        // block above from resetting the field. Then onClickLogin reads the field. For example, an
        // argument email with no userId and an untouched password field goes to login with an
        // empty password, which takes the sign-in link path.
        emailLoading.value?.let { LaunchedEffect(it) { emailId.value = null; onClickLogin() } }

        var isEmailFocused by remember { mutableStateOf(false) }

        var isPasswordFocused by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
                .padding(horizontal = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Fixed-height header: the logo is centered in a full-size Column and the back image
            // is laid over it at the start edge.
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(75.dp)){
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(painter = painterResource(id = R.drawable.ic_siq),
                        contentDescription = "siq",
                        modifier = Modifier
                            .height(19.dp)
                            .width(75.dp))
                }
                Image(painter = painterResource(id = R.drawable.ic_back_round),
                    contentDescription = "share",
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .clickable {
                            // Forwards to the activity's back dispatcher; when no activity can be
                            // found from the context the click does nothing.
                            AppHelper
                                .getActivity(context)
                                ?.onBackPressedDispatcher
                                ?.onBackPressed()
                        })
            }
            Spacer(modifier = Modifier.height(15.dp))
            Text(
                text = stringResource(id = R.string.login_with_email),
                fontSize = 24.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                color = colorResource(id = R.color.textColor),
                modifier = Modifier
                    .padding(top = 11.dp)
            )

            Spacer(modifier = Modifier.height(15.dp))
            // The IME action is Next while the password field is shown, so the keyboard can move
            // on to it, and Done otherwise.
            OutlinedTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .onFocusChanged {
                        isEmailFocused = it.isFocused
                    },
                value = emailField,
                onValueChange = {
                    emailField = it
                },
                isError = isEmailError,
                keyboardOptions = KeyboardOptions(
                    autoCorrect = false,
                    keyboardType = KeyboardType.Email,
                    imeAction = if (passwordEnabled) ImeAction.Next else ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (!emailField.isNullOrBlank()) {
                            // Done checks only that the email is non-blank, not isValidEmail, so
                            // it can start a login while the button is disabled.
                            onClickLogin()
                        } else {
                           Toast.makeText(context,"Please type an email address!", Toast.LENGTH_SHORT).show()
                        }
                    }
                ),
                singleLine = true,
                colors = textFieldColors(),
                label = {
                    if (!isEmailFocused && emailField.isBlank()) {
                        // Shows a large grey "Login" while the field is unfocused and empty, and a
                        // small uppercase label otherwise, red while isEmailError holds.
                        Text(
                            text = "Login",
                            color = colorResource(id = R.color.lightBlack),
                            fontSize = 16.sp,
                            fontFamily = FontFamily(
                                Font(R.font.arco_pro_regular)
                            ),
                        )
                    } else {
                        Text(
                            text = "Login".uppercase(Locale.ROOT),
                            color = if (isEmailError) Color.Red else colorResource(id = R.color.textColor),
                            fontSize = 10.sp,
                            fontFamily = FontFamily(
                                Font(R.font.arco_pro_semi_bold)
                            ),
                        )
                    }
                },
                placeholder = LoginFragmentComposables.emailPlaceholder,
            )
            // The exit slide targets an offset of 0 px, so on hiding the field shrinks and fades
            // in place instead of sliding away.
            AnimatedVisibility(
                visible = passwordEnabled,
                enter = slideInVertically() + expandVertically(
                    expandFrom = Alignment.Bottom
                ) + fadeIn(initialAlpha = 0.3f),
                exit = slideOutVertically(targetOffsetY = { with(density) { 0.dp.roundToPx() } }) + shrinkVertically() + fadeOut()
            ) {
                Column(
                    modifier = Modifier
                ) {
                    Spacer(modifier = Modifier.height(15.dp))
                    OutlinedTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged {
                                isPasswordFocused = it.isFocused
                            },
                        value = passwordField,
                        onValueChange = {
                            passwordField = it
                        },
                        isError = isPasswordError,
                        keyboardOptions = KeyboardOptions(
                            autoCorrect = false,
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                if (!emailField.isNullOrBlank() && !passwordField.isNullOrBlank()) {
                                    // Requires both fields to be non-blank; a password shorter
                                    // than six characters only sets the error colour and does not
                                    // block this call.
                                    onClickLogin()
                                }else{
                                    // The same toast also appears when the email is blank and the
                                    // password is not.
                                    Toast.makeText(context, "Please type a password!", Toast.LENGTH_SHORT).show()

                                }
                            }
                        ),
                        singleLine = true,
                        colors = textFieldColors(),
                        label = {
                            if (!isPasswordFocused && passwordField.isBlank()) {
                                Text(
                                    text = "Password",
                                    color = colorResource(id = R.color.lightBlack),
                                    fontSize = 16.sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.arco_pro_regular)
                                    ),
                                )
                            } else {
                                Text(
                                    text = "Password".uppercase(Locale.ROOT),
                                    color = if (isPasswordError) Color.Red else colorResource(id = R.color.textColor),
                                    fontSize = 10.sp,
                                    fontFamily = FontFamily(
                                        Font(R.font.arco_pro_semi_bold)
                                    ),
                                )
                            }
                        },
                        placeholder = LoginFragmentComposables.passwordPlaceholder,
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
            }

            Spacer(modifier = Modifier.height(15.dp))

            // Enabled state comes from loginEnabled, which is recomputed from the email at the end
            // of this Column.
            Button(
                colors = ButtonDefaults.run {
                    buttonColors(
                        backgroundColor = colorResource(id = R.color.textColor),
                        contentColor = Color.White,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .align(Alignment.CenterHorizontally),
                shape = RoundedCornerShape(10.dp),
                enabled = loginEnabled,
                onClick = onClickLogin,
            ) {
                Text(text = stringResource(id = R.string.login),
                    fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                    fontSize = 15.sp)
            }
            // Weight takes the remaining height, pushing the toggle link to the bottom of the
            // screen.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text =
                loginTypeText,
                color = colorResource(id = R.color.textColor),
                fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                fontSize = 15.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .padding(bottom = 15.dp)
                    .clickable {
                        // Hiding the field keeps passwordField, so a password typed earlier still
                        // reaches login and selects the email-and-password path.
                        passwordEnabled = !passwordEnabled
                        if (passwordEnabled) {
                            loginTypeText = noPasswordString
                        } else {
                            loginTypeText = showPasswordString
                        }
                    }
            )
            // Assigned during composition, so after any state change the button follows only the
            // email check.
            loginEnabled =
                emailField.isValidEmail()
            // An empty field is not flagged, so an untouched form is not shown in red.
            isEmailError = emailField.isNotEmpty() && !emailField.isValidEmail()
            // Trimmed length decides: "  abc  " trims to "abc", length 3, which is flagged;
            // "abcdef" is not; an empty field is not flagged.
            isPasswordError = passwordField.isNotEmpty() && passwordField.trim().length < 6
        }
        // Drawn after the Column so it appears over the form while progressBar is true.
        LoadingDialog(progressBar)
    }

    /**
     * Works as a toggle: while a scan is running a press stops it and restores the button text;
     * otherwise it asks for confirmation before starting a scan.
     */
    fun forgotEmail(button: Button) {
        Log.i(TAG, "scanner: " + scanner + ", state: " + scanner?.state())

        // === on the enum compares identity, which is enough because each enum constant is a
        // single instance.
        if (scanner != null && scanner?.state() === BLEScanner.State.SCANNING) {
            scanner?.stop()
            // Dropping the reference makes the next press show the confirmation dialog again.
            scanner = null
            button.setText(resources.getText(R.string.login_forgot_email))
        } else {
            AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(R.string.login_forgot_email_alert)
                .setMessage(R.string.login_forgot_email_alert_desc)
                .setNegativeButton(R.string.login_forgot_email_no, null)
                .setPositiveButton(R.string.login_forgot_email_yes) { dialog: DialogInterface?, which: Int ->
                    button.setText(resources.getText(R.string.login_forgot_email_looking_for_ball))
                    // The scanner comes from the AndroidBallManager_ instance for this activity;
                    // scan receives the activity cast to LoginActivity, so any other host type
                    // throws ClassCastException here.
                    scanner = AndroidBallManager_
                        .getInstance_(getActivity())
                        .bleScanner
                    scanner?.scan(getActivity() as LoginActivity)
                }
                .show()
        }
    }

    /**
     * Opens MainActivity for the signed-in user and closes the host activity.
     */
    fun launchMainUI() {
        // Builds the MainActivity intent, passes and then resets alreadyLoggedIn, tags crash
        // reports with the signed-in uid, clears emailId, and finishes the host so back does not
        // return to the login screen.
        val sendToMainActivity = Intent(
            activity,
            MainActivity::class.java
        )

        val firebaseUser = FirebaseAuth.getInstance().currentUser
        sendToMainActivity.putExtra("alreadyLoggedInDialog", alreadyLoggedIn)

        val crashlytics = FirebaseCrashlytics.getInstance()
        if (firebaseUser != null) {
            crashlytics.setUserId(firebaseUser.uid)
        }
        // Clears the pending email so LoginScreen does not start another automatic login;
        // postValue delivers it on the main thread later.
        emailId.postValue(null)
        alreadyLoggedIn = false
        startActivity(sendToMainActivity)
        activity?.finish()
    }

    fun login(
        email: String,
        password: String,
        onResult: (Boolean, String?) -> Unit
    ) {
        val authenticator = FirebaseAuth.getInstance()
        if (userId != null) {
            FirebaseFunctions.getInstance()
                .getHttpsCallable("linkTempUser")
                .call(
                    mapOf(
                        "email" to email,
                        "uid" to userId
                    )
                )
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        onResult(false, task.exception?.localizedMessage)
                    } else {
                        // The sign-in link is only requested after linkTempUser has completed
                        // successfully; its result is passed on unchanged.
                        signInMagicLink(email){ isAuthenticated: Boolean, localizedMessage: String? -> onResult(isAuthenticated,localizedMessage) }
                    }
                }
        } else if (password.isEmpty() && email.isNotBlank()) {
            signInMagicLink(email){ isAuthenticated: Boolean, localizedMessage: String? -> onResult(isAuthenticated,localizedMessage) }
        } else {
            // Success does not call onResult; launchMainUI leaves the screen instead, so the
            // progress dialog stays until the host finishes.
            authenticator.signInWithEmailAndPassword(email,password)
                .addOnSuccessListener {
                    launchMainUI()
                }
                .addOnFailureListener{
                    onResult(false,it.localizedMessage)
                }
        }
    }

    /**
     * Attach to an activity to support the onFragmentInteraction and onAttach calls
     * @param context the activity to attach
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws RuntimeException when the host does not implement OnFragmentInteractionListener,
        // so every attached host has to provide it.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Does nothing while no listener is attached.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Detach from an activity
     */
    override fun onDetach() {
        // Drops the host reference so later callbacks such as showMagicLink are skipped.
        super.onDetach()
        listener = null
    }

    /**
     * Setup the fragment with a reference to the user's email
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An empty remote config value keeps the default signInErrorUrl.
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val customScreenUrl = remoteConfig.getString("url_sign_in_error")
        if (customScreenUrl.isNotEmpty()) {
            this.signInErrorUrl = customScreenUrl
        }

        // Shared-axis X transitions: forward for enter, backward for reenter and return.
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)

        // Arguments are set by newInstance; a missing "login-email" posts null, which leaves
        // LoginScreen without an automatic login.
        arguments?.run {
            emailId.postValue(getString("login-email"))
            userId = getString("login-user-id")
        }
    }

    /**
     * Sends a sign-in link to the given email address.
     */
    fun signInMagicLink(email: String, onResult: (Boolean, String?) -> Unit) {
        // Calls the sendSignInLink2 function with the email and fixed platform and language
        // values, then reports the outcome through onResult and, on success, the listener.
        FirebaseFunctions.getInstance()
            .getHttpsCallable("sendSignInLink2")
            .call(
                mapOf(
                    "email" to email,
                    "platform" to "android",
                    "lang" to "en"
                )
            )
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // onResult runs first, clearing progress in LoginScreen, before the listener
                    // shows the magic link screen.
                    onResult(true, null)
                    listener?.showMagicLink(email)
                } else {
                    onResult(false, task.exception?.localizedMessage)
                    // A network failure shows this extra dialog on top of the failure dialog that
                    // onResult opens; it is skipped when the fragment has no activity.
                    if (task.exception is FirebaseNetworkException) {
                        val act = activity ?: return@addOnCompleteListener
                        AlertDialog.Builder(act)
                            .setTitle(R.string.login_no_network)
                            .setMessage(R.string.login_no_network_desc)
                            .setNegativeButton(R.string.login_ok) { dialog: DialogInterface?, which: Int -> }
                            .show()
                    }
                }
            }
    }

    companion object {
        /**
         * Log tag used by forgotEmail.
         */
        val TAG: String = LoginFragment::class.java.simpleName

        /**
         * Stores both values under the keys that onCreate reads back; null values are stored as
         * null.
         */
        @JvmStatic
        fun newInstance(email: String?, userId: String?): LoginFragment {
            val fragment = LoginFragment()

            val args = Bundle()
            args.putString("login-email", email)
            args.putString("login-user-id", userId)
            fragment.arguments = args
            return fragment
        }

    }
}
