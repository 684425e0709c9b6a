/*
 * Lets the user rename a ball. ChangeBallNameScreen gets a BallInfoViewModel built for ballId,
 * seeds an editable name state from the observed ball and hands that state to
 * ChangeBallNameContent. The content shows an outlined text field and a save button, and both the
 * keyboard Done action and the button call onSave only when the name has at least three
 * characters. Saving passes the name to the view model's changeBallName and then triggers back
 * navigation through the hosting activity's back dispatcher.
 */
package com.miletor.basketball.redesign.ui.profile

import android.widget.Toast

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.DefaultScreen
import com.miletor.basketball.redesign.base.textFieldColors
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.viewmodels.profile.BallInfoViewModel

@Composable
private fun ChangeBallNameContent(
    nameState: MutableState<String>,
    onSave: (String) -> Unit,
) {

    // Holds whether the text field has focus. onFocusChanged updates it, and it drives both the
    // error rule and the label style.
    val isNameFocused = remember { mutableStateOf(false) }
    val isNameError = remember { mutableStateOf(false) }
    val nameFocused = remember { mutableStateOf(false) }

    // Recomputed on every recomposition, so the error shows only while the field is focused and
    // the name is shorter than three characters. For example, "ab" while focused is an error, but
    // "ab" after focus leaves is not.
    isNameError.value = isNameFocused.value && nameState.value.length < 3

    DefaultScreen("ball_name") {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            text = stringResource(id = R.string.change_ball_name),
            color = colorResource(id = R.color.textColor),
            fontFamily = FontFamily(
                Font(R.font.arco_pro_regular)
            ),
            fontSize = 14.sp,
        )

        Spacer(modifier = Modifier.height(15.dp))

        OutlinedTextField(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(horizontal = 15.dp)
                .onFocusChanged {
                    isNameFocused.value = it.isFocused
                },
            value = nameState.value,
            onValueChange = { nameState.value = it },
            isError = isNameError.value,
            singleLine = true,
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (nameState.value.length >= 3) {
                        // Done with three or more characters saves at once. Shorter input instead
                        // shows a long toast through the application context.
                        onSave(nameState.value)
                    } else {
                        Toast.makeText(
                            Application.getInstance().applicationContext,
                            "Please type a ball name!",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            ),
            label = {
                if (isNameFocused.value || nameState.value.isNotBlank()) {
                    // When the field is focused or holds non-blank text, the label becomes a 10sp
                    // uppercase caption that turns red while the error flag is set. Otherwise it
                    // reads as a 16sp hint.
                    Text(
                        "Name".uppercase(),
                        color = if (isNameError.value) Color.Red else colorResource(
                            id = R.color.textColor
                        ),
                        fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                        fontSize = 10.sp
                    )
                } else {
                    Text(
                        "Name",
                        color = colorResource(id = R.color.lightBlack),
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                        fontSize = 16.sp
                    )
                }
            },
            placeholder = ComposableSingletonsChangeBallNameScreenKt.namePlaceholder,
            colors = textFieldColors()
        )

        // Takes the remaining space so the save button sits at the end of the screen content.
        Spacer(modifier = Modifier.weight(1f))

        // Repeats the three-character check, but unlike Done it does nothing visible when the name
        // is too short.
        BottomButton(
            text = stringResource(id = R.string.save_changes).uppercase(),
            onClick = {
                if (nameState.value.length >= 3) onSave(nameState.value)
            }
        )

    }

}

@Composable
fun ChangeBallNameScreen(
    ballId: String
) {
    val context = LocalContext.current
    // The factory builds the view model with this ballId. viewModel() keeps the instance for its
    // owner, so later recompositions reuse it instead of calling create again.
    val model = viewModel<BallInfoViewModel>(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(aClass: Class<T>) =
                BallInfoViewModel(ballId) as T
        }
    )
    val ball = model.ball.observeAsState().value!!
    // The state is seeded once from the ball's name, with null becoming an empty string. Later
    // updates to the ball do not overwrite what the user typed.
    val nameState = remember { mutableStateOf(ball.name ?: "") }
    // After changeBallName, the back dispatcher leaves the screen. If getActivity yields null, the
    // safe calls skip navigation but the name is still saved.
    ChangeBallNameContent(
        nameState = nameState,
        onSave = {
            model.changeBallName(it)
            AppHelper.getActivity(context)?.onBackPressedDispatcher?.onBackPressed()
        })
}
