/*
 * Lets the user edit a full name, height and date of birth and save them through
 * EditProfileViewModel, either as a standalone screen or as an onboarding step. The fragment hosts
 * a ComposeView. EditProfile draws the top bar (toolbar or onboarding progress bar) and the Save
 * button, and EditProfileContent draws the three fields and fills them from the view model's
 * LiveData. Each value is held twice: as Compose state for display, and as a plain fragment
 * property that the Save handler reads, so every edit path writes both. Height and birth date are
 * read-only fields that open HeightDialog and DateDialog, which report their picks back through
 * callbacks.
 */
package com.miletor.basketball.redesign.ui.profile

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.Toast

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties

import androidx.fragment.app.Fragment

import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.LinearRoundedProgressIndicator
import com.miletor.basketball.redesign.base.textFieldColors
import com.miletor.basketball.redesign.ui.onboarding.ToolbarRightText
import com.miletor.basketball.redesign.utils.OnBoardingFlow
import com.miletor.basketball.redesign.viewmodels.profile.EditProfileViewModel
import com.miletor.basketball.ui.Height

import kotlinx.coroutines.launch

import java.util.Calendar
import java.util.Date
import java.util.Locale
import com.miletor.basketball.redesign.utils.parseDate
import unnamed.UnitSystem
import unnamed.addYears
import unnamed.getMeasurementSystem

class EditProfileFragment : Fragment() {

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance of this fragment. It
         * becomes true once any instance has created its view.
         */
        var isActive = false
    }

    /**
     * Plain properties, not Compose state, that mirror the current field values for the Save
     * handler in EditProfile. The "-" text the fields start with counts as no value during
     * validation. Changing these properties does not trigger recomposition on its own.
     */
    internal var name = ""
    internal var height = ""
    internal var dateOfBirth = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Both launch flags come from the host activity's intent. A missing activity or extra
        // falls back to a normal edit screen with zero progress.
        val isFromOnBoarding = activity?.intent?.getBooleanExtra("isFromOnBoarding", false) ?: false
        val onBoardingProgress = activity?.intent?.getFloatExtra("onBoardingProgress", 0f) ?: 0f
        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the fragment's view lifecycle, so it is not torn
            // down early and does not outlive the view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    // The view model is built directly rather than through a ViewModelProvider, so
                    // it lives only as long as this composition's remembered state.
                    val viewModel = remember {
                        EditProfileViewModel(requireActivity().application as com.miletor.basketball.Application)
                    }
                    EditProfile(viewModel, isFromOnBoarding, onBoardingProgress)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isActive = true
    }

    @Composable
    fun EditProfile(viewModel: EditProfileViewModel, isFromOnBoarding: Boolean, onBoardingProgress: Float) {
        val context = LocalContext.current
        val scrollState = rememberScrollState()

        val isLoading = remember { mutableStateOf(false) }

        // Starts at the last stored onboarding progress so the bar can animate forward from there.
        val progress = remember {
            mutableFloatStateOf(OnBoardingFlow.lastProgress())
        }

        // Example: lastProgress 0.4 and an intent progress of 0.6 make the bar move linearly from
        // 0.4 to 0.6 in 100 ms. Outside onboarding the target never changes.
        val animateProgress by animateFloatAsState(
            targetValue = progress.floatValue,
            animationSpec = tween(durationMillis = 100, easing = LinearEasing),
            visibilityThreshold = 0.001f
        )
        // Runs once per entry into the composition, after the first frame, so the animation has a
        // start value to move from.
        if (isFromOnBoarding) {
            LaunchedEffect(Unit) {
                progress.floatValue = onBoardingProgress
            }
        }

        // Registers the observers once, bound to viewLifecycleOwner, so they are removed when the
        // view is destroyed.
        LaunchedEffect(Unit) {
            viewModel.error.observe(viewLifecycleOwner) {
                Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show()
            }

            // On a successful save, onboarding first advances its step counter, then the activity
            // closes in both modes.
            viewModel.success.observe(viewLifecycleOwner) {
                if (isFromOnBoarding) {
                    OnBoardingFlow.onBoardingStepIncrement()
                }
                activity?.finish()
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.backgroundColor))
        ) {
            // Onboarding shows a Skip action that advances the step and closes the activity
            // without saving anything.
            if (isFromOnBoarding) {
                ToolbarRightText(stringResource(R.string.skip_for_now)) {
                    OnBoardingFlow.onBoardingStepIncrement()
                    activity?.finish()
                }
                Spacer(modifier = Modifier.height(15.dp))
                LinearRoundedProgressIndicator(
                    animateProgress,
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp)
                        .height(2.dp),
                    colorResource(R.color.textColor),
                    colorResource(R.color.mediumGray)
                )
                Spacer(modifier = Modifier.height(15.dp))
            } else {
                Toolbar(context = context)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 15.dp)
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The callback reports whether any field differs from its loaded value. That flag
                // is stored in isLoading, which is what enables the Save button.
                EditProfileContent(viewModel = viewModel, scrollState = scrollState) {
                    isLoading.value = it
                }
            }
            // Checks run in order (name, then height, then birth date), and only the first failing
            // check shows a toast.
            BottomButton(
                text = "Save Changes",
                enabled = isLoading.value,
                onClick = {
                    if (name.isNotBlank()) {
                        // "-" is the starting text of an unloaded field and counts as missing.
                        if (height.isNotBlank() && height != "-") {
                            if (dateOfBirth.isNotBlank() && dateOfBirth != "-") {
                                // Height keeps only its digits, e.g. "180 cm" becomes 180. A date
                                // that does not parse as dd.MM.yyyy is replaced by the date 13
                                // years before now.
                                viewModel.updateProfile(
                                    name,
                                    height.filter { it.isDigit() }.toInt(),
                                    parseDate(dateOfBirth, "dd.MM.yyyy") ?: addYears(Date(), -13)
                                )
                            } else {
                                Toast.makeText(context, "Please select your date of birth.", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(context, "Please select your height.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(context, "Please fill the name!", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun EditProfileContent(
        viewModel: EditProfileViewModel,
        scrollState: ScrollState,
        hasChanges: (Boolean) -> Unit
    ) {
        // Despite its name, this requester scrolls the name field into view and does not move
        // focus.
        val focusRequester = remember { BringIntoViewRequester() }
        val coroutineScope = rememberCoroutineScope()

        val openHeightDialog = remember { mutableStateOf(false) }
        val isDateOpen = remember { mutableStateOf(false) }

        val isNameChanged = remember { mutableStateOf(false) }
        val nameError = remember { mutableStateOf(false) }

        // The loaded values, kept so the current text can be compared against them to detect
        // changes.
        val nameInitial = remember { mutableStateOf("-") }
        val heightInitial = remember { mutableStateOf("-") }
        val dobInitial = remember { mutableStateOf("-") }

        val interactionHeightSource = remember { MutableInteractionSource() }
        val interactionDateSource = remember { MutableInteractionSource() }
        val isHeightPressed by interactionHeightSource.collectIsPressedAsState()
        val isDatePressed by interactionDateSource.collectIsPressedAsState()

        val heightError = remember {
            mutableStateOf(false)
        }

        val dobError = remember {
            mutableStateOf(false)
        }

        // The height and date fields are read-only; pressing them opens the pickers
        if (isHeightPressed) {
            openHeightDialog.value = true
        }
        if (isDatePressed) {
            isDateOpen.value = true
        }

        // These locals shadow the fragment's properties of the same names. Inside this function,
        // "this.name" and similar reach the fragment's mirrors.
        val name = remember { mutableStateOf("-") }
        val height = remember { mutableStateOf("-") }
        val dateOfBirth = remember { mutableStateOf("-") }
        // Stays at Height(0) until the view model emits, so a dialog opened before loading starts
        // counting from 0 cm.
        val heightObject = remember { mutableStateOf(Height(0)) }

        LaunchedEffect(Unit) {
            viewModel.heightObject.observe(viewLifecycleOwner) {
                heightObject.value = it
            }

            viewModel.fullName.observe(viewLifecycleOwner) {
                this@EditProfileFragment.name = it
                name.value = it
                nameInitial.value = it
            }

            // Reads heightObject's current LiveData value directly, so the cm mirror is correct
            // only if heightObject already holds a value. Otherwise the raw displayed text is
            // kept.
            viewModel.height.observe(viewLifecycleOwner) {
                // The shown height may be in feet and inches, but Save reads the mirror as "<n> cm".
                this@EditProfileFragment.height = if (it == "-") it else viewModel.heightObject.value?.inCmString() ?: it
                height.value = it
                heightInitial.value = it
            }

            viewModel.birthday.observe(viewLifecycleOwner) {
                this@EditProfileFragment.dateOfBirth = it
                dateOfBirth.value = it
                dobInitial.value = it
            }
        }

        // Reads the fragment mirror rather than the local state. The error shows only after the
        // user has typed, so an empty loaded name is not flagged on open.
        nameError.value = if (isNameChanged.value) this.name.isBlank() else false

        val isNameFocused = remember { mutableStateOf(false) }
        val isHeightFocused = remember { mutableStateOf(false) }
        val isDateFocused = remember { mutableStateOf(false) }

        TextField(
            value = name.value,
            onValueChange = {
                name.value = it
                this.name = it
                isNameChanged.value = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(focusRequester)
                .onFocusChanged { focusState ->
                    isNameFocused.value = focusState.isFocused
                    // Scrolls the enclosing verticalScroll column so the name field is visible
                    // whenever it gains focus.
                    if (focusState.isFocused) {
                        coroutineScope.launch {
                            focusRequester.bringIntoView()
                        }
                    }
                },
            label = {
                if (isNameFocused.value || name.value != "-") {
                    Text(
                        text = "Full Name",
                        color = if (nameError.value) MaterialTheme.colors.error else colorResource(R.color.textColor)
                    )
                }
            },
            placeholder = {
                Text(
                    "Full Name",
                    fontSize = 16.sp
                )
            },
            isError = nameError.value,
            keyboardOptions = KeyboardOptions(
                autoCorrect = false,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next
            ),
            singleLine = true,
            colors = textFieldColors()
        )
        Spacer(modifier = Modifier.height(15.dp))
        // Read-only, so typing never calls onValueChange. Values reach this field only from the
        // view model or from HeightDialog.
        TextField(
            value = height.value,
            onValueChange = {
                height.value = it
                this.height = it
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged {
                    isHeightFocused.value = it.isFocused
                },
            readOnly = true,
            label = {
                if (isHeightFocused.value || height.value != "-") {
                    Text(
                        text = "Height",
                        color = if (heightError.value) MaterialTheme.colors.error else colorResource(R.color.textColor)
                    )
                }
            },
            placeholder = {
                Text(
                    "Height",
                    fontSize = 16.sp
                )
            },
            isError = heightError.value,
            keyboardOptions = KeyboardOptions(
                autoCorrect = false,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next
            ),
            singleLine = true,
            interactionSource = interactionHeightSource,
            colors = textFieldColors()
        )
        Spacer(modifier = Modifier.height(15.dp))
        // Read-only like the height field. Its text changes only through the view model or
        // DateDialog.
        TextField(
            value = dateOfBirth.value,
            onValueChange = {
                dateOfBirth.value = it
                this.dateOfBirth = it
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged {
                    isDateFocused.value = it.isFocused
                },
            readOnly = true,
            label = {
                if (isDateFocused.value || dateOfBirth.value != "-") {
                    Text(
                        text = "Date of Birth",
                        color = if (dobError.value) MaterialTheme.colors.error else colorResource(R.color.textColor)
                    )
                }
            },
            placeholder = {
                Text(
                    "Date of Birth",
                    fontSize = 16.sp
                )
            },
            isError = dobError.value,
            keyboardOptions = KeyboardOptions(
                autoCorrect = false,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            interactionSource = interactionDateSource,
            colors = textFieldColors()
        )

        // A pick updates three things together: the Height object used to seed the next dialog,
        // the displayed text, and the fragment mirror read by Save.
        if (openHeightDialog.value) {
            HeightDialog(
                height = heightObject.value,
                onSelected = { selected, text ->
                    heightObject.value = selected
                    height.value = text
                    this.height = text
                    openHeightDialog.value = false
                },
                onDismiss = {
                    openHeightDialog.value = false
                }
            )
        }

        // The dialog receives the displayed text and parses it itself. A text that does not parse,
        // such as "-", opens the picker on today.
        if (isDateOpen.value) {
            DateDialog(
                date = dateOfBirth.value,
                onSelected = {
                    dateOfBirth.value = it
                    this.dateOfBirth = it
                    isDateOpen.value = false
                },
                onDismiss = {
                    isDateOpen.value = false
                }
            )
        }

        // Recomputed on every composition, so the error state clears as soon as a picker supplies
        // a value.
        dobError.value = dateOfBirth.value.isBlank() || dateOfBirth.value == "-"
        heightError.value = height.value.isBlank() || height.value == "-"

        // Called on every composition. Example: loaded name "Ann" edited to "Anna" reports true
        // and enables Save, and editing it back to "Ann" reports false again.
        hasChanges(nameInitial.value != name.value || heightInitial.value != height.value || dobInitial.value != dateOfBirth.value)
    }

    @Composable
    private fun EditProfilePreview() {
        activity?.let {
            EditProfile(EditProfileViewModel(it.application as com.miletor.basketball.Application), false, 0f)
        }
    }

    @Composable
    private fun Toolbar(context: Context) {
        Column(modifier = Modifier.height(75.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Edit Profile".uppercase(),
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.textColor),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_bold))
                )
                // The cast requires the composition's context to be an Activity. Any other context
                // makes the click throw ClassCastException.
                IconButton(
                    onClick = {
                        (context as Activity).finish()
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Back",
                        tint = colorResource(R.color.textColor)
                    )
                }
            }
        }
    }

    @Composable
    private fun HeightDialog(
        height: Height,
        onSelected: (Height, String) -> Unit,
        onDismiss: () -> Unit
    ) {
        // Working copy of the height while the dialog is open. The caller sees it only when Set
        // Height is pressed, so dismissing the dialog discards it.
        var heightHolder by remember {
            mutableStateOf(height)
        }
        // Chooses the display unit from the device's first configured locale. The stored value and
        // the returned text stay in centimetres in both cases.
        val isImperial = LocalContext.current.resources.configuration.locales[0].getMeasurementSystem() == UnitSystem.IMPERIAL
        AlertDialog(
            onDismissRequest = {
                onDismiss()
            },
            buttons = ComposableSingletonsEditProfileFragmentKt.noHeightDialogButtons,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(15.dp),
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "How tall are you?",
                        fontSize = 14.sp,
                        color = colorResource(R.color.textColor)
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(
                            onClick = {
                                if (heightHolder.inCm() > 0) {
                                    // Steps down 1 cm at a time and stops at 0. For example, 1 cm
                                    // goes to 0 cm, and further presses do nothing.
                                    heightHolder = Height(heightHolder.inCm() - 1)
                                }
                            }
                        ) {
                            Text(text = "-")
                        }
                        // Imperial locales see the inches form of the same centimetre value.
                        // Others see "<n> cm", e.g. "180 cm".
                        Text(
                            text = if (isImperial) heightHolder.inInchesString() else "${heightHolder.inCm()} cm",
                            fontSize = 14.sp,
                            color = colorResource(R.color.textColor)
                        )
                        TextButton(
                            onClick = {
                                heightHolder = Height(heightHolder.inCm() + 1)
                            }
                        ) {
                            Text(text = "+")
                        }
                    }
                    // Always returns the "<n> cm" text, so after a pick the field shows
                    // centimetres even in an imperial locale. The caller's onSelected already
                    // closes the dialog, so the following onDismiss only sets the same flag again.
                    Button(
                        onClick = {
                            onSelected(heightHolder, "${heightHolder.inCm()} cm")
                            onDismiss()
                        }
                    ) {
                        Text(text = "Set Height")
                    }
                }
            },
            shape = RoundedCornerShape(4.dp),
            backgroundColor = colorResource(R.color.alwaysWhite),
            properties = DialogProperties(usePlatformDefaultWidth = false)
        )
    }

    @Composable
    private fun DateDialog(
        date: String,
        onSelected: (String) -> Unit,
        onDismiss: () -> Unit
    ) {
        // A plain local, not remembered state. The picker's listener writes into it and the Set
        // Date button reads it from the same scope.
        var selectedDate = date
        AlertDialog(
            onDismissRequest = {
                onDismiss()
            },
            buttons = ComposableSingletonsEditProfileFragmentKt.noDateDialogButtons,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(15.dp),
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The factory runs when the view is first created. The picker starts on the
                    // parsed date, or on the calendar's current time if parsing fails.
                    AndroidView(
                        factory = { pickerContext ->
                            val calendar = Calendar.getInstance()
                            parseDate(selectedDate, "dd.MM.yyyy")?.let { calendar.time = it }
                            DatePicker(pickerContext).apply {
                                // The listener fires on every change in the picker. Months are
                                // zero-based, hence month + 1: day 5 with month index 0 in year Y
                                // formats as 05.01.Y. Locale.ROOT keeps the digits ASCII, so
                                // parseDate with "dd.MM.yyyy" can read the text back.
                                init(
                                    calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH)
                                ) { _, year, month, day ->
                                    selectedDate = String.format(Locale.ROOT, "%02d.%02d.%04d", day, month + 1, year)
                                }
                            }
                        }
                    )
                    // Passes back the last date the listener recorded. If the picker was never
                    // touched, this is the text the dialog was opened with.
                    Button(
                        onClick = {
                            onSelected(selectedDate)
                            onDismiss()
                        }
                    ) {
                        Text(text = "Set Date")
                    }
                }
            },
            shape = RoundedCornerShape(4.dp),
            backgroundColor = colorResource(R.color.alwaysWhite),
            properties = DialogProperties(usePlatformDefaultWidth = false)
        )
    }

}
