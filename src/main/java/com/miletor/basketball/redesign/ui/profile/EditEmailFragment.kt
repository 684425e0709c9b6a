/*
 * Lets the signed-in Firebase user type a new email address twice and submit it through
 * FirebaseAuth updateEmail. onCreateView hosts a ComposeView that renders EditEmail with the
 * current address from the navigation args. EditEmailContent owns the two text fields and reports
 * every edit upward, and EditEmail uses each report to decide whether the save button is enabled.
 * Pressing the button starts updateEmail; the success or failure listener fills the shared dialog
 * state (title, message, button texts and both handlers) and sets showDialog last, so the next
 * recomposition shows AlertDialogWrapper with that setup.
 */
package com.miletor.basketball.redesign.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AlertDialogWrapper
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.logout
import com.miletor.basketball.redesign.base.textFieldColors
import unnamed.hideKeyboardFromFragment
import unnamed.isValidEmail

class EditEmailFragment : Fragment() {

    /**
     * Read lazily from the fragment arguments by navArgs; email is used only when the content is
     * set in onCreateView.
     */
    private val args by navArgs<EditEmailFragmentArgs>()

    @Composable
    fun EditEmail(email: String?) {
        // All dialog fields live in remembered state so the Firebase listeners, which run outside
        // composition, can write them and trigger a recomposition that reads them back.
        var showDialog by remember { mutableStateOf(false) }
        var title by remember { mutableStateOf("") }
        var message by remember { mutableStateOf("") }
        var newEmailAddress by remember { mutableStateOf("") }
        var confirmEmailAddress by remember { mutableStateOf("") }
        var canRequestEmailChange by remember { mutableStateOf(false) }
        var confirmButtonText by remember { mutableStateOf("") }
        var dismissButtonText: String? by remember { mutableStateOf(null) }
        // The handlers are held as state so each listener outcome can swap in different behaviour;
        // until a listener assigns them they are no-ops.
        var onConfirm: () -> Unit by remember {
            mutableStateOf({})
        }

        var onDismiss: () -> Unit by remember {
            mutableStateOf({})
        }
        // Captured during composition; the failure dialog's logout handler uses this context
        // rather than calling requireContext.
        val context = LocalContext.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
        ) {
            BackToolbar(
                title = "Email Address",
            )
            // weight(1f) gives the scrolling middle all the height left after the toolbar and
            // bottom button, which keeps the button pinned at the bottom.
            Column(
                Modifier
                    .weight(weight = 1f)
                    .padding(15.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                EditEmailContent(email) { newEmail, confirmEmail ->
                    canRequestEmailChange =
                        newEmail.isNotBlank() && isValidEmail(newEmail) && newEmail == confirmEmail
                    // This value is what updateEmail sends when the button is pressed.
                    newEmailAddress = newEmail
                    confirmEmailAddress = confirmEmail
                    if (canRequestEmailChange) {
                        // Runs on every edit that leaves the pair valid, not just the first one.
                        hideKeyboardFromFragment()
                    }
                }
            }
            // If currentUser is null, the ?. chain skips the request and no dialog appears. Task
            // listeners added without an executor run on the main thread, so the state writes
            // below happen there.
            BottomButton(
                text = "Save new email address",
                enabled = canRequestEmailChange,
            ) {
                // Update email
                FirebaseAuth.getInstance().currentUser?.updateEmail(newEmailAddress)
                    ?.addOnSuccessListener {
                        // The request may finish after the fragment is detached, and getString
                        // would then throw IllegalStateException, so the listener returns early.
                        if (!isAdded) return@addOnSuccessListener
                        title = getString(R.string.profile_email_changed)
                        message = getString(R.string.profile_change_email_request_logout)

                        // Both handlers call logout, so either way of leaving this dialog ends the
                        // session.
                        onConfirm = {
                            logout(requireContext())
                        }
                        onDismiss = {
                            logout(requireContext())
                        }
                        confirmButtonText = getString(R.string.profile_logout)
                        // A null dismiss text is passed through to AlertDialogWrapper for the
                        // single-action success case.
                        dismissButtonText = null

                        // Set after every other field so the recomposition it triggers reads a
                        // complete dialog setup.
                        showDialog = true
                    }
                    ?.addOnFailureListener { e ->
                        if (!isAdded) return@addOnFailureListener
                        title = getString(R.string.profile_could_not_change_email)
                        // Falls back to a generic string when the exception carries no localized
                        // message.
                        message = e.localizedMessage ?: getString(R.string.profile_change_email_request_failed)
                        // A recent-login failure offers logout on confirm, while dismiss closes
                        // the dialog and sends a back press through the activity's dispatcher.
                        if (e is FirebaseAuthRecentLoginRequiredException) {
                            onConfirm = {
                                logout(context)
                            }
                            onDismiss = {
                                showDialog = false
                                activity?.onBackPressedDispatcher?.onBackPressed()
                            }
                            confirmButtonText = getString(R.string.profile_logout)
                            dismissButtonText = getString(R.string.close)
                        } else {
                            // Other failures simply close the dialog and leave the typed addresses
                            // in place, so the user can edit and press save again.
                            onConfirm = {
                                showDialog = false
                            }

                            onDismiss = {
                                showDialog = false
                            }
                            confirmButtonText = getString(R.string.close)
                            dismissButtonText = null
                        }
                        showDialog = true
                    }
            }

            // The dialog stays composed only while showDialog is true; the handlers that set it to
            // false remove it.
            if (showDialog) {
                AlertDialogWrapper(
                    title,
                    message,
                    confirmButtonText,
                    dismissButtonText,
                    onConfirm,
                    onDismiss
                )
            }
        }
    }

    /**
     * Shows the description with the current address in bold, then the new and confirm fields.
     * Field text is kept as TextFieldValue state here, and the parent receives only plain strings
     * through onValueChange.
     */
    @Composable
    private fun EditEmailContent(
        email: String?,
        onValueChange: (newEmail: String, confirmEmail: String) -> Unit
    ) {
        var isNewEmailError by remember { mutableStateOf(false) }
        var isConfirmEmailError by remember { mutableStateOf(false) }
        var newEmailState by remember { mutableStateOf(TextFieldValue("")) }
        var confirmEmailState by remember { mutableStateOf(TextFieldValue("")) }
        var isEmailFocused by remember { mutableStateOf(false) }
        var isConfirmEmailFocused by remember { mutableStateOf(false) }

        val description1 = stringResource(id = R.string.edit_email_address_desc_1)
        val description2 = stringResource(id = R.string.edit_email_address_desc_2)
        Text(
            text = buildAnnotatedString {
                append(description1)
                append("\n")
                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.textColor),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_bold))
                    )
                ) {
                    // A null address renders as nothing between the two description lines.
                    append(email ?: "")
                }
                append("\n\n")
                append(description2)
            },
            color = colorResource(id = R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular))
        )

        Spacer(modifier = Modifier.height(30.dp))

        // Both error flags are recomputed from the current texts on every recomposition. An empty
        // field is never an error, so an untouched form shows no red. For example, new "abc" is
        // flagged if isValidEmail rejects it.
        isNewEmailError =
            newEmailState.text.isNotEmpty() && !isValidEmail(newEmailState.text)

        isConfirmEmailError = confirmEmailState.text.isNotEmpty() &&
                newEmailState.text != confirmEmailState.text

        // When the field is unfocused and blank, the label is large and grey; otherwise it is
        // small, uppercase and red on error. onValueChange stores the new value before invoking
        // the callback, so the callback receives both current texts.
        OutlinedTextField(
            value = newEmailState,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged {
                    isEmailFocused = it.isFocused
                },
            label = {
                if (!isEmailFocused && newEmailState.text.isBlank()) {
                    Text(
                        "New Email Address",
                        color = colorResource(id = R.color.lightBlack),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                    )
                } else {
                    Text(
                        "New Email Address".uppercase(),
                        color = if (isNewEmailError) Color.Red else
                            colorResource(id = R.color.textColor),
                        fontSize = 10.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold))
                    )
                }
            },
            placeholder = ComposableSingletonsEditEmailFragmentKt.newEmailPlaceholder,
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                autoCorrect = false,
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            ),
            isError = isNewEmailError,
            onValueChange = {
                newEmailState = it
                onValueChange.invoke(newEmailState.text, confirmEmailState.text)
            },
            colors = textFieldColors()
        )
        Spacer(
            modifier = Modifier
                .height(30.dp)
        )
        // Mirrors the first field, with its own focus and error flags; its callback also passes
        // the new address first and the confirmation second.
        OutlinedTextField(
            value = confirmEmailState,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged {
                    isConfirmEmailFocused = it.isFocused
                },
            label = {
                if (!isConfirmEmailFocused && confirmEmailState.text.isBlank()) {
                    Text(
                        "Confirm email address",
                        color = colorResource(id = R.color.lightBlack),
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                    )
                } else {
                    Text(
                        "Confirm email address".uppercase(),
                        color = if (isConfirmEmailError) Color.Red else
                            colorResource(id = R.color.textColor),
                        fontSize = 10.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold))
                    )
                }
            },
            placeholder = ComposableSingletonsEditEmailFragmentKt.confirmEmailPlaceholder,
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                autoCorrect = false,
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            ),
            isError = isConfirmEmailError,
            onValueChange = {
                confirmEmailState = it
                onValueChange.invoke(newEmailState.text, confirmEmailState.text)
            },
            colors = textFieldColors()
        )
    }

    /**
     * Renders the same layout with a fixed address and callbacks that do nothing, so no Firebase
     * call or dialog is involved.
     */
    @Preview(showBackground = true)
    @Composable
    fun EditEmailPreview() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
        ) {
            BackToolbar(
                title = "Email Address",
            )
            Column(
                Modifier
                    .weight(weight = 1f)
                    .padding(15.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                EditEmailContent("example@gmail.com") { _, _ -> }
            }
            BottomButton(
                text = "Save new email address",
            ) {

            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // DisposeOnLifecycleDestroyed ties the composition, and all remembered state, to the
        // fragment's view lifecycle instead of window attachment.
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(
                    viewLifecycleOwner
                )
            )
            setContent {
                MaterialTheme {
                    // args.email may be null; EditEmailContent then shows an empty address.
                    EditEmail(email = args.email)
                }
            }
        }
    }
}
