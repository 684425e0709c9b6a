/*
 * Hosts a three-step account deletion flow, rendered by a Fragment through a ComposeView. Page 0
 * collects toggled reasons, page 1 collects free text, and page 2 asks for confirmation, with a
 * progress bar and a heading that follow the current page. DeleteAccountContent holds the selected
 * indices and the typed text, and a single bottom button moves forward only when the current page
 * has input. On confirmation it packs both into one reason string and passes it up to
 * DeleteAccount. DeleteAccount then calls the view model, opens login on success or raises an
 * error dialog on failure.
 */
package com.miletor.basketball.redesign.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState
import com.google.firebase.auth.FirebaseAuth
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.Dialog
import com.miletor.basketball.redesign.base.LinearRoundedProgressIndicator
import com.miletor.basketball.redesign.base.textFieldColors
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppHelper.disabledHorizontalPointerInputScroll
import com.miletor.basketball.redesign.utils.ViewModelFactory
import com.miletor.basketball.redesign.viewmodels.profile.DeleteAccountViewModel

import kotlinx.coroutines.launch

/**
 * The composables are member functions, so ThirdPage can reach the hosting activity and
 * DeleteAccount receives the fragment's view model as an argument.
 */
class DeleteAccountFragment : Fragment() {
    /**
     * Built on first access, which is the first composition in onCreateView, with
     * ViewModelProvider scoped to this fragment. It needs an attached activity whose application
     * is the app's Application class, otherwise the cast throws.
     */
    internal val viewModel: DeleteAccountViewModel by lazy {
        (activity?.application as Application).let {
            ViewModelProvider(this, ViewModelFactory(it)).get(
                DeleteAccountViewModel::class.java
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // The composition is disposed when the view lifecycle is destroyed rather than the
            // fragment's, so a recreated view starts with fresh remembered state.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    Scaffold {
                        DeleteAccount(viewModel)
                    }
                }
            }
        }
    }

    @Composable
    internal fun DeleteAccount(
        viewModel: DeleteAccountViewModel
    ) {
        val context = LocalContext.current
        // Read on every recomposition, and null when no user is signed in.
        val userEmail = FirebaseAuth.getInstance().currentUser?.email

        // The failure text has the email filled in, or an empty string in its place when the email
        // is null.
        val requestFailed = stringResource(id = R.string.profile_delete_account_request_failed, userEmail.orEmpty())
        // Remembered so the dialog text survives recomposition. The error callback writes it again
        // from the latest requestFailed before showing the dialog.
        val errorMessage = remember { mutableStateOf(requestFailed) }
        
        val showDialogError =
            remember { mutableStateOf(false) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
        ) {
            BackToolbar(title = "Delete Account")
            // The reason string built on the last page arrives here, and the view model alone
            // decides between the success and error callbacks.
            DeleteAccountContent(
                email = userEmail,
                onSaveDeleteReason = { reason ->
                    viewModel.deleteAccount(
                        deleteReason = reason,
                        onDeleteSuccess = { message ->
                            AppHelper.startLogin(context)
                        },
                        onDeleteError = {
                            errorMessage.value = requestFailed
                            showDialogError.value = true
                        }
                    )
                }
            )

            // Placed after the content so the dialog is only composed while showDialogError is
            // true. Dismissing it resets the flag, and a later failure can show it again.
            ShowErrorDialog(showDialog = showDialogError.value, message = errorMessage.value, onDismiss = {
                showDialogError.value = false
            })
        }
    }

    @OptIn(ExperimentalPagerApi::class)
    @Composable
    private fun DeleteAccountContent(
        email: String?,
        onSaveDeleteReason: (String) -> Unit
    ) {
        Column(
            modifier = Modifier
                .padding(top = 15.dp)
        ) {
            // The pager starts at page 0 and only moves when the bottom button calls scrollToPage.
            // That is a suspend call, hence the remembered coroutine scope.
            val pagerState = rememberPagerState()

            val scope = rememberCoroutineScope()

            // The progress steps 0.33 to 0.66 to 1 as the pages advance. The animated value eases
            // toward each new step over 200 ms.
            var progress by remember { mutableFloatStateOf(0.33f) }
            val contentProgress by animateFloatAsState(
                targetValue = progress,
                animationSpec = tween(
                    durationMillis = 200,
                    easing = FastOutSlowInEasing
                )
            )

            // This holds the selected option indices reported by FirstPage and is read by the
            // bottom button on pages 0 and 2. Remembered, as each page change recomposes here.
            var selectedOptions by remember { mutableStateOf(emptyList<Int>()) }

            // Stays null until the first edit on page 1, after which it holds the latest text
            // reported by SecondPage.
            var reportText: String? by remember { mutableStateOf(null) }

            LinearRoundedProgressIndicator(
                progress = contentProgress,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
                    .height(2.dp),
                color = colorResource(id = R.color.progressBarColor),
                backgroundColor = colorResource(id = R.color.mediumGray),
            )

            // Heading and subtitle are chosen from the current page, so they change as soon as the
            // pager scrolls.
            TopDescription(page = pagerState.currentPage)

            // weight(1f) lets the pager take the height left over, which keeps the bottom button
            // below it. The count of 3 matches the three when branches.
            HorizontalPager(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 30.dp)
                    .weight(1f)
                    .disabledHorizontalPointerInputScroll(),
                state = pagerState,
                verticalAlignment = Alignment.Top,
                count = 3
            ) { page ->
                when (page) {
                    0 -> {
                        Column(
                            modifier = Modifier
                                .background(colorResource(id = R.color.backgroundColor))
                        ) {
                            // FirstPage reports the whole current selection on each toggle, so the
                            // latest list replaces the stored one.
                            FirstPage(
                                onSelected = { selected ->
                                    selectedOptions = selected
                                }
                            )
                        }
                    }

                    1 -> {
                        Column(
                            modifier = Modifier
                                .background(colorResource(id = R.color.backgroundColor))
                        ) {
                            // Each keystroke overwrites reportText, including edits that clear the
                            // field back to an empty string.
                            SecondPage(
                                onValueChange = {
                                    reportText = it
                                }
                            )
                        }
                    }

                    2 -> {
                        Column(
                            modifier = Modifier
                                .background(colorResource(id = R.color.backgroundColor))
                        ) {
                            // Cancel on the confirmation page finishes the whole hosting activity.
                            ThirdPage {
                                activity?.finish()
                            }
                        }
                    }
                }
            }

            // Only the confirmation page gets a different label; every other page value falls back
            // to "Next".
            val selectedButtonText =
                when (pagerState.currentPage) {
                    0 -> "Next"
                    1 -> "Next"
                    2 -> "Yes, i'm sure"
                    else -> "Next"
                }

            BottomButton(
                text = selectedButtonText
            ) {
                // Each tap acts on the page showing at that moment. On page 0 or 1, a tap with no
                // input does nothing and gives no feedback.
                when (pagerState.currentPage) {
                    0 -> {
                        // At least one option must be on. Toggling every option back off empties
                        // the list and blocks this step again.
                        if (selectedOptions.isNotEmpty()) {
                            scope.launch {
                                progress = 0.66f
                                // The progress is set before the scroll, so the bar starts
                                // animating as the page changes.
                                pagerState.scrollToPage(pagerState.currentPage + 1)
                            }
                        }
                    }

                    1 -> {
                        // Only null or empty text blocks this step, so a single space is enough to
                        // advance.
                        if (!reportText.isNullOrEmpty()) {
                            scope.launch {
                                progress = 1f
                                pagerState.scrollToPage(pagerState.currentPage + 1)
                            }
                        }
                    }

                    2 -> {
                        // Submission goes through the callback only; this composable does not
                        // leave the page or reset any state itself.
                        scope.launch {
                            val deleteOptions =
                                calculateResult(selectedOptions)
                            // The reason is the combined number, a space, then the typed text. For
                            // example, options [1, 4] with "drops" give "18 drops". Null text
                            // leaves a trailing space, as in "18 ".
                            onSaveDeleteReason("$deleteOptions ${reportText.orEmpty()}")
                        }
                    }
                }
            }
        }
    }

    // Merges the selected options as bits, one per option index
    internal fun calculateResult(list: List<Int>): Long {
        // Each index sets its own bit. For example, options 1 and 4 give 2 or 16 = 18, options
        // 0 and 2 give 5, and an empty list gives 0.
        var result = 0
        // A repeated index sets the same bit again, so [3, 3] gives 8, the same as [3].
        for (number in list) {
            result = result or (1 shl number)
        }
        // With the eight options on the first page the indices run 0 to 7, so the result ranges
        // from 0 to 255.
        return result.toLong()
    }

    @Composable
    fun FirstPage(onSelected: (selected: List<Int>) -> Unit) {
        val options =
            listOf(
                Option("The subscription is too expensive.", false, 0),
                Option("I don’t use the app enough.", false, 1),
                Option("My ball ran out of battery.", false, 2),
                Option("I don’t like the app’s experience.", false, 3),
                Option("The stats aren’t accurate.", false, 4),
                Option("I get disconnected from the ball too often.", false, 5),
                Option("I’m having trouble connecting to the ball.", false, 6),
                Option("Other technical problems.", false, 7)
            )

        // Holds one flag per option, all false at first. As a state list, each toggle recomposes
        // the grid items that read it.
        val selectedOptions = remember(options) {
            options.map { false }.toMutableStateList()
        }

        val configuration = LocalConfiguration.current
        val screenWidthDp = configuration.screenWidthDp

        // Wider screens, above 600 dp, get four columns. Otherwise two, so the eight options form
        // two or four rows.
        val columns = if (screenWidthDp > 600) {
            4
        } else {
            2
        }

        // The same 15 dp spacing is used between rows and between columns.
        val horizontalArrangement = Arrangement.spacedBy(15.dp)
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            verticalArrangement = horizontalArrangement,
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            contentPadding = PaddingValues(
                start = 15.dp,
                top = 0.dp,
                end = 15.dp,
                bottom = 30.dp
            ),
        ) {
            itemsIndexed(options) { index, option ->
                ReportItem(
                    text = option.name,
                    isSelected = selectedOptions[index]
                ) {
                    // Flips the tapped flag, then reports every index still on, in ascending
                    // order. Turning on 4 and then 1 reports [1, 4].
                    selectedOptions[index] =
                        !selectedOptions[index]
                    onSelected(selectedOptions.indices.filter { selectedOptions[it] })
                }
            }
        }
    }

    @Composable
    fun SecondPage(
        onValueChange: (String) -> Unit
    ) {
        // The full TextFieldValue, including cursor and selection, stays local. Only the plain
        // text goes to the parent.
        val editTextState = remember {
            mutableStateOf(TextFieldValue(""))
        }

        // The Done action clears focus, which ends editing in the field.
        val keyboardController = LocalFocusManager.current

        TextField(
            value = editTextState.value,
            onValueChange = {
                editTextState.value = it
                onValueChange(it.text)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 15.dp,
                    vertical = 30.dp
                ),
            placeholder = ComposableSingletonsDeleteAccountFragmentKt.typeHerePlaceholder,
            keyboardOptions = KeyboardOptions(
                autoCorrect = false,
                imeAction = ImeAction.Done,
                keyboardType = KeyboardType.Text
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    keyboardController.clearFocus()
                }
            ),
            colors = textFieldColors()
        )
    }

    @Composable
    fun ThirdPage(onCancel: () -> Unit) {
        // fillMaxSize with bottom arrangement pushes the underlined cancel link to the bottom of
        // the page area, just above the bottom button.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 30.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(id = R.string.profile_cancel),
                color = colorResource(id = R.color.textColor),
                fontSize = 14.sp,
                modifier = Modifier
                    .clickable(onClick = onCancel),
                textDecoration = TextDecoration.Underline
            )
        }
    }

    @Composable
    fun TopDescription(page: Int) {
        // Page values outside 0 to 2 give an empty title and subtitle, and the two Text elements
        // still take their space.
        val title = when (page) {
            0 -> stringResource(id = R.string.delete_account_first_page_title)
            1 -> stringResource(id = R.string.delete_account_second_page_title)
            2 -> stringResource(id = R.string.delete_account_third_page_title)
            else -> ""
        }
        val subTitle = when (page) {
            0 -> stringResource(id = R.string.delete_account_first_page_subtitle)
            1 -> stringResource(id = R.string.delete_account_second_page_subtitle)
            2 -> stringResource(id = R.string.delete_account_third_page_subtitle)
            else -> ""
        }

        Text(
            text = title,
            color = colorResource(id = R.color.textColor),
            fontSize = 24.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    end = 15.dp,
                    top = 15.dp,
                    bottom = 0.dp
                ),
            textAlign = TextAlign.Start
        )

        Text(
            text = subTitle,
            color = colorResource(id = R.color.black88),
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            textAlign = TextAlign.Start
        )
    }

    /**
     * Stateless: whether it shows and what it says come entirely from the caller's flag and
     * message.
     */
    @Composable
    private fun ShowErrorDialog(
        showDialog: Boolean,
        message: String,
        onDismiss: () -> Unit
    ) {
        // Confirm and the dismiss request both clear the flag.
        if (showDialog) {
            // Both the OK button and a dismiss request call the same onDismiss, so either one
            // hides the dialog.
            Dialog(
                title = stringResource(id = R.string.profile_delete_account),
                message = message,
                positiveButton = stringResource(id = R.string.instagram_ok),
                onPositiveClicked = onDismiss,
                onDismiss = {
                    onDismiss()
                }
            )
        }
    }

    /**
     * Renders the flow without a view model, using a sample email and a callback that does
     * nothing. Confirming in the preview has no effect.
     */
    @Preview
    @Composable
    private fun DeleteAccountPreview() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.backgroundColor))
        ) {
            BackToolbar(title = "Delete Account")
            DeleteAccountContent(
                email = "someone@mail.example",
                onSaveDeleteReason = {

                }
            )
        }
    }
}
