/*
 * Shows a screen that asks the server to send a password-reset link and reports the result in
 * dialogs. onCreateView hosts a ComposeView that renders ChangePassword inside MaterialTheme.
 * ChangePassword keeps three remembered boolean flags and passes a click handler down to the
 * stateless ChangePasswordContent. A click turns on loading and calls the "sendPasswordResetLink"
 * Firebase callable function with no data. Its success or failure listener then raises the
 * matching dialog flag and clears loading; the success dialog leaves the screen on dismiss or
 * after a timer, while the error dialog only hides itself.
 */
package com.miletor.basketball.redesign.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.Fragment
import com.google.firebase.functions.FirebaseFunctions
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.ui.components.LoadingDialog
import com.miletor.basketball.redesign.utils.AppHelper
import java.util.Timer
import java.util.TimerTask

class ChangePasswordFragment : Fragment() {

    @Composable
    private fun ChangePasswordContent(
        onButtonClick: () -> Unit
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor)),
            verticalArrangement = Arrangement.Top
        ) {
            BackToolbar(title = "Password")
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(15.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(id = R.string.change_password_description),
                    color = colorResource(id = R.color.textColor),
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                    fontSize = 14.sp
                )
            }
            BottomButton(
                text = "Send Recovery Email",
                onClick = onButtonClick
            )
        }
    }

    @Composable
    @Preview
    private fun ChangePasswordPreview() {
        ChangePasswordContent(
            onButtonClick = {}
        )
    }

    @Composable
    private fun showErrorDialog(
        onDismiss: () -> Unit
    ) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { onDismiss() }, content = ComposableSingletonsChangePasswordFragmentKt.okLabel)
            },
            text = ComposableSingletonsChangePasswordFragmentKt.requestFailedMessage,
            shape = RoundedCornerShape(6.dp),
            backgroundColor = colorResource(id = R.color.dialogBackgroundColor)
        )
    }

    @Composable
    private fun showRecoveryDialog(
        onDismiss: () -> Unit
    ) {
        AlertDialog(
            onDismissRequest = onDismiss,
            buttons = ComposableSingletonsChangePasswordFragmentKt.noButtons,
            modifier = Modifier
                .fillMaxWidth()
                .height(85.dp)
                .padding(horizontal = 15.dp),
            text = ComposableSingletonsChangePasswordFragmentKt.emailSentMessage,
            shape = RoundedCornerShape(6.dp),
            backgroundColor = colorResource(id = R.color.dialogBackgroundColor),
            properties = DialogProperties(usePlatformDefaultWidth = false)
        )
    }
    @Composable
    fun ChangePassword() {
        val context = LocalContext.current
        // These flags are held with remember rather than saved state, so they reset whenever the
        // composition is recreated.
        val isSendingEmail = remember { mutableStateOf(false) }
        val successDialog = remember { mutableStateOf(false) }
        val errorDialog = remember { mutableStateOf(false) }
        ChangePasswordContent(
            onButtonClick = {
                isSendingEmail.value = true
                FirebaseFunctions.getInstance()
                    .getHttpsCallable("sendPasswordResetLink")
                    .call()
                    .addOnSuccessListener {
                        successDialog.value = true
                        isSendingEmail.value = false
                    }
                    .addOnFailureListener {
                        errorDialog.value = true
                        isSendingEmail.value = false
                    }
            }
        )
        // The dialog and the timer effect exist only while successDialog is true. When either path
        // sets it false, the next recomposition removes both, and onDispose cancels any timer
        // still pending.
        if (successDialog.value) {
            showRecoveryDialog(
                onDismiss = {
                    successDialog.value = false
                    AppHelper.getActivity(context)?.onBackPressedDispatcher?.onBackPressed()
                }
            )

            // Close the success dialog and leave the screen after two seconds
            DisposableEffect(Unit) {
            // The Unit key starts one timer per entry into the success state, not one per
            // recomposition. TimerTask runs on a background thread, hence the hop to the UI
            // thread. activity is null-checked because the fragment may be detached when the 2000
            // ms delay ends.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    activity?.runOnUiThread {
                        successDialog.value = false
                        activity?.onBackPressedDispatcher?.onBackPressed()
                    }
                }
            }, 2000)
            onDispose { timer.cancel() }
            }
        }

        // The error path leaves the user on this screen, so the button can be pressed again to
        // retry.
        if (errorDialog.value) {
            showErrorDialog(
                onDismiss = {
                    errorDialog.value = false
                }
            )
        }

        // Both listeners clear this flag, so the loading state ends on either outcome.
        LoadingDialog(isSendingEmail.value)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val composeView = ComposeView(requireContext()).apply {
            // The composition is disposed when the fragment's view lifecycle is destroyed, not
            // when the view detaches from its window, so it follows the fragment's view across
            // back-stack changes.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            setContent {
                MaterialTheme {
                    ChangePassword()
                }
            }
        }
        return composeView
    }

}
