/*
 * Renders the sign-in welcome screen with Compose inside a fragment view. WelcomeScreen offers
 * Google sign-in through an activity-result launcher. Its result is exchanged for a Firebase
 * credential, after which MainActivity starts and this activity finishes. A second button replaces
 * the container with LoginFragment. onCreateView reads the terms and privacy URLs from Remote
 * Config, and error and loading dialogs follow remembered state flags that the launcher callback
 * and button handlers switch.
 */
package com.miletor.basketball

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.style.ImageSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.ApiException
import com.google.android.material.transition.MaterialSharedAxis
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.miletor.basketball.redesign.ui.components.LoadingDialog
import com.miletor.basketball.redesign.utils.SignInWithGoogle

private const val IS_FROM_ON_BOARDING = "param1"

class WelcomeFragment : Fragment() {

    /**
     * Set in onAttach, which throws for a host that does not implement
     * OnFragmentInteractionListener, and cleared in onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Read from the arguments in onCreate. When true, the window goes back to fitting the system
     * windows.
     */
    private var isFromOnBoarding: Boolean = false
    private var param2: String? = null
    private var googleImageSpan: ImageSpan? = null
    private var emailImageSpan: ImageSpan? = null
    /**
     * Both URLs come from Remote Config in onCreateView. A blank value is stored as null, and the
     * matching button then opens nothing.
     */
    private var privacyPolicyUrl: String? = null
    private var termsUrl: String? = null
    private var loginError: String? = null 

    /**
     * Material alert with a title, a description and a single OK button. Dismissing the dialog and
     * pressing the button both call onDismiss, which the caller uses to clear its own flag.
     */
    @Composable
    private fun showErrorDialog(title:String , desc: String , onDismiss: () -> Unit) {

        AlertDialog(

            onDismissRequest = onDismiss,

            confirmButton = {

                TextButton(

                    onClick = onDismiss,


                    content = WelcomeFragmentComposables.okButtonLabel)

            },

            title = {

                Text(

                    text = title,

                    color = colorResource(R.color.alwaysBlack),

                    fontSize = 20.sp,

                    fontFamily = FontFamily(Font(R.font.arco_pro_medium))

                )

            },

            text = {

                Text(

                    text = desc,

                    color = colorResource(R.color.alwaysBlack),

                    fontSize = 16.sp,

                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))

                )

            },

            backgroundColor = colorResource(R.color.alwaysWhite)

        )

    }

    /**
     * All dialog and button state is remembered, so it survives recomposition but starts fresh
     * when the composition is created again.
     */
    @Composable
    fun WelcomeScreen() {

        val ctx = LocalContext.current

        val uriHandler = LocalUriHandler.current
        // False while a Google sign-in is in progress and set back to true on every failure path,
        // so the button cannot launch a second sign-in.
        val googleButtonEnabled = remember { mutableStateOf(true) }

        val errorDialog = remember {
            mutableStateOf(false)
        }
        val dialogTitle = remember {
            mutableStateOf("")
        }
        val dialogDesc = remember {
            mutableStateOf("")
        }
        val loadingDialog = remember {
            mutableStateOf(false)
        }

        // The launcher delivers a Task. getResult throws ApiException when Google sign-in failed,
        // and the catch below handles it. A null account is reported as a network problem.
        val googleSignInLauncher = rememberLauncherForActivityResult(contract = SignInWithGoogle()) { task ->
            try {
                val account = task?.getResult(ApiException::class.java)

                if (account == null) {
                    Log.e(TAG, "Exception: ${task?.exception}")
                    googleButtonEnabled.value = true
                    loadingDialog.value = false
                    dialogTitle.value = getString(R.string.login_no_network)
                    dialogDesc.value = getString(R.string.login_no_network_desc)
                    errorDialog.value = true
                    return@rememberLauncherForActivityResult
                }

                // The Google ID token becomes a Firebase credential. The completion listener is
                // registered with the activity, so it is removed when the activity stops.
                val credential  = GoogleAuthProvider.getCredential(account.idToken, null)
                FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(requireActivity()) {
                    loadingDialog.value = false
                    // On success the main screen starts and this activity finishes. On failure the
                    // loading dialog is already hidden, the error dialog opens, and the button is
                    // enabled again.
                    if (it.isSuccessful) {

                        //Firebase Signed In
                        startActivity(Intent(ctx, MainActivity::class.java))
                        activity?.finish()
                        Log.d(LoginActivity.TAG, "")
                    } else {
                        Log.e(TAG, "Exception2: ${it.exception}")
                        dialogTitle.value = getString(R.string.login_no_network)
                        dialogDesc.value = getString(R.string.login_no_network_desc)
                        errorDialog.value = true
                        googleButtonEnabled.value = true
                    }
                }
            } catch (e: ApiException) {
                // The exception's own message is shown under a fixed title, and every flag is
                // reset so the user can try again.
                dialogTitle.value = "Error"
                dialogDesc.value = e.localizedMessage
                errorDialog.value = true
                googleButtonEnabled.value  = true
                loadingDialog.value = false
            }

            }

        // From top to bottom: logo, title, description, then the Google and email buttons. The
        // weighted spacer pushes the terms and privacy buttons to the bottom of the screen.
        Column(

            Modifier

                .fillMaxSize()

                .background(colorResource(R.color.backgroundColor))
                .padding(horizontal = 15.dp),


            horizontalAlignment = Alignment.CenterHorizontally

        ) {

            Column(

                modifier = Modifier.height(75.dp),

                verticalArrangement = Arrangement.Center,

                horizontalAlignment = Alignment.CenterHorizontally

            ) {

                Image(

                    painter = painterResource(R.drawable.ic_siq),

                    contentDescription = "siq",

                    modifier = Modifier.height(19.dp).size(75.dp)

                )

            }

            Text(

                text = stringResource(R.string.welcome_screen_title),

                color = colorResource(R.color.textColor),

                fontSize = 24.sp,

                fontFamily = FontFamily(Font(R.font.arco_pro_medium)),

                modifier = Modifier

                    .padding(top = 11.dp)

            )

            Text(

                text = stringResource(R.string.welcome_screen_desc),

                color = colorResource(R.color.textColor),

                fontSize = 14.sp,

                fontFamily = FontFamily(Font(R.font.arco_pro_regular)),

                modifier = Modifier

                    .fillMaxWidth()

                    .padding(top = 15.dp),

                textAlign = TextAlign.Center

            )

            Spacer(Modifier.height(25.dp))

            // Disables itself and shows the loading dialog when the sign-in is launched. The
            // launcher callback later hides the dialog and, on failure, enables the button again.
            Button(

                onClick = {

                    googleButtonEnabled.value = false

                    googleSignInLauncher.launch(1)

                    loadingDialog.value = true

                },

                modifier = Modifier

                    .fillMaxWidth()

                    .height(54.dp),
                enabled = googleButtonEnabled.value,
                shape = RoundedCornerShape(10.dp),

                colors = ButtonDefaults.buttonColors(

                    backgroundColor = colorResource(R.color.textColor),

                    contentColor = Color.Transparent

                ),

                content = WelcomeFragmentComposables.googleButtonContent)

            Spacer(Modifier.height(15.dp))

            // The login fragment is added to the back stack under "login", so Back returns to this
            // screen.
            Button(

                onClick = {

                    // Open the login screen
                    val loginFragment = LoginFragment.newInstance(null, null)
                    activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.container,loginFragment,"login")?.addToBackStack("login")?.commit()

                },

                modifier = Modifier

                    .fillMaxWidth()

                    .height(54.dp),

                shape = RoundedCornerShape(10.dp),

                colors = ButtonDefaults.buttonColors(

                    backgroundColor = colorResource(R.color.textColor),

                    contentColor = colorResource(R.color.backgroundColor)

                ),

                content = WelcomeFragmentComposables.emailButtonContent)

            // weight(1f) takes all the height the outer Column has left over.
            Spacer(Modifier.fillMaxWidth().weight(1f))

            OutlinedButton(

                onClick = {

                    termsUrl?.let { uriHandler.openUri(it) }

                },

                modifier = Modifier

                    .fillMaxWidth()

                    .height(45.dp)

                    .background(Color.Transparent),

                shape = RoundedCornerShape(6.dp),

                border = BorderStroke(1.dp, colorResource(R.color.borderColor)),

                colors = ButtonDefaults.outlinedButtonColors(

                    backgroundColor = Color.Transparent,

                    contentColor = colorResource(R.color.textColor)

                ),

                content = WelcomeFragmentComposables.termsOfUseLabel)

            Spacer(Modifier.height(15.dp))

            OutlinedButton(

                onClick = {

                    privacyPolicyUrl?.let { uriHandler.openUri(it) }

                },

                modifier = Modifier

                    .fillMaxWidth()

                    .height(45.dp)

                    .background(Color.Transparent),

                shape = RoundedCornerShape(6.dp),

                border = BorderStroke(1.dp, colorResource(R.color.borderColor)),

                colors = ButtonDefaults.outlinedButtonColors(

                    backgroundColor = Color.Transparent,

                    contentColor = colorResource(R.color.textColor)

                ),

                content = WelcomeFragmentComposables.privacyPolicyLabel)

            Spacer(Modifier.height(15.dp))


        }

        // Both dialogs come after the Column, so they are drawn over it. LoadingDialog follows the
        // loadingDialog flag.
        if(errorDialog.value) {
            showErrorDialog(dialogTitle.value, dialogDesc.value) {
                errorDialog.value = false
            }
        }

        LoadingDialog(isShowingDialog = loadingDialog.value)

    }



    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Entering and re-entering slide along the X axis, forward and backward. Leaving moves along
     * the Y axis.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X,true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X,false)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.Y,false)

        // A missing argument counts as false.
        isFromOnBoarding = arguments?.getBoolean(ARG_PARAM1,false) == true
        if(isFromOnBoarding){
            activity?.window?.let {
                // When coming from onboarding, the content is laid out inside the system bars
                // again.
                WindowCompat.setDecorFitsSystemWindows(it, true)

            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_welcome, container, false)

        val composeView = view.findViewById<ComposeView>(R.id.compose_view)
        composeView?.apply {
            // Dispose of the Composition when the view's LifecycleOwner
            // is destroyed
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {

                MaterialTheme{
                    WelcomeScreen()

                }
            }
        }

        // Remote Config keys are read each time the view is created, and blank values become null.
        termsUrl = FirebaseRemoteConfig.getInstance().getString("url_terms_of_use")?.takeIf { it.isNotBlank() }
        privacyPolicyUrl = FirebaseRemoteConfig.getInstance().getString("url_privacy_policy")?.takeIf { it.isNotBlank() }
        loginError = FirebaseRemoteConfig.getInstance().getString("url_sign_in_error")?.takeIf { it.isNotBlank() }





        return view
    }



    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
        fun googleSignIn()
    }

    companion object {

        val TAG = WelcomeFragment::class.java.simpleName
        private const val ARG_PARAM1 = "param1"


        /**
         * isFromOnBoarding is stored under ARG_PARAM1 and read back in onCreate.
         */
        @JvmStatic
        fun newInstance(isFromOnBoarding: Boolean, param2: String?) =
            WelcomeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_PARAM1, isFromOnBoarding)
                }
            }
    }
}
