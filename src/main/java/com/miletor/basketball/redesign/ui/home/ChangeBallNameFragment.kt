/*
 * Lets the user rename the ball currently selected in a ShootViewModel that is shared across the
 * shoot session navigation graph. onCreateView hosts a ComposeView that shows BallNameScreen.
 * BallNameScreen reads the selected ball, keeps the edited text in its own state and passes it to
 * the stateless ChangeBallNameContent. Saving, from either the keyboard Done action or the bottom
 * button, needs a non-blank name of at least three characters. The name is then written onto the
 * ball object, stored through the Firestore persistence service, and the screen goes back once the
 * store callback fires.
 */
package com.miletor.basketball.redesign.ui.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.navigation.navGraphViewModels
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.BackToolbar
import com.miletor.basketball.redesign.base.BottomButton
import com.miletor.basketball.redesign.base.textFieldColors
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel
import com.miletor.shared.model.Entity
import com.miletor.shared.model.Equipment
import com.miletor.shared.services.AndroidFirestorePersistenceService_

class ChangeBallNameFragment : Fragment() {

    /**
     * The view model is scoped to the navigation graph with id shootSessionFragment, so this
     * fragment sees the ball selected by other destinations in that graph and must be reached from
     * inside it.
     */
    private val viewModel: ShootViewModel by navGraphViewModels(R.id.shootSessionFragment)

    /**
     * The text value is owned by the caller: ballField comes in as a parameter and every edit goes
     * out through onValueChange, so this composable never changes the name itself.
     */
    @Composable
    private fun ChangeBallNameContent(
        ball: Equipment?,
        ballField: String,
        onValueChange: (String) -> Unit,
        onSave: () -> Unit
    ) {
        // Tracks whether the text field has focus; the label branch below uses it to pick between
        // the hint-style and the small caption-style label.
        val focusState = remember { mutableStateOf(false) }
        // Recomputed on every recomposition from valueChanged and the text length. For example,
        // typing "ab" gives true, while an untouched empty field gives false.
        val error = remember { mutableStateOf(false) }
        // Becomes true on the first edit and stays true for as long as this composition lives.
        val valueChanged = remember { mutableStateOf(false) }
        // Only flag a too-short name once the user has started typing
        error.value = valueChanged.value && ballField.length < 3

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.backgroundColor)),
            verticalArrangement = Arrangement.Top
        ) {
            BackToolbar(stringResource(R.string.ball_name).uppercase())

            Text(
                text = stringResource(R.string.change_ball_name),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp),
                color = colorResource(id = R.color.textColor),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_regular))
            )

            Spacer(Modifier.height(15.dp))

            TextField(
                value = ballField,
                onValueChange = {
                    valueChanged.value = true
                    onValueChange(it)
                },
                keyboardActions = KeyboardActions(onDone = {
                    if (ballField.isNotBlank() && ballField.length >= 3) {
                        // All-space text such as "   " has length 3 but is blank, so it is
                        // rejected here like a short name.
                        onSave()
                    } else {
                        // This context is the Fragment's own context property, not the Compose
                        // LocalContext read in BallNameScreen.
                        Toast.makeText(
                            context,
                            "Please type a ball name!",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }),
                singleLine = true,
                label = {
                    if (focusState.value.not() && ballField.isBlank()) {
                        // An unfocused, empty field shows a large plain label that looks like a
                        // hint.
                        Text(
                            "Name",
                            color = colorResource(R.color.lightBlack),
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                        )
                    } else {
                        // Once the field is focused or holds text, the label shrinks to a small
                        // uppercase caption and turns red while error is true.
                        Text(
                            "Name".uppercase(),
                            color = if (error.value) Color.Red else colorResource(
                                R.color.textColor
                            ),
                            fontSize = 10.sp,
                            fontFamily = FontFamily(Font(R.font.arco_pro_semi_bold)),
                        )
                    }
                },
                placeholder = {
                    Text(
                        "Name",
                        color = Color.Gray.copy(.3f),
                        fontSize = 16.sp,
                    )
                },
                isError = error.value,
                keyboardOptions = KeyboardOptions(
                    autoCorrect = false,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .padding(horizontal = 15.dp)
                    .onFocusChanged {
                        // Keeps focusState in sync so the label switches style as soon as focus
                        // changes.
                        focusState.value = it.isFocused
                    },
                colors = textFieldColors()
            )

            // The weighted spacer takes up the remaining height, which pushes the save button to
            // the bottom of the screen.
            Spacer(Modifier.weight(1f))

            // The button calls onSave directly, so a short name does nothing here and shows no
            // toast, unlike the Done key.
            BottomButton(
                text = stringResource(R.string.save_changes).uppercase(),
                onClick = onSave
            )
        }
    }

    /**
     * Connects the view model to the stateless content: it observes the selected ball, holds the
     * editable text and implements the save.
     */
    @Composable
    fun BallNameScreen(viewModel: ShootViewModel) {
        val context = LocalContext.current

        val ball by viewModel.selectedBall.observeAsState()
        // The starting text is captured only on the first composition, because remember has no
        // key. If selectedBall is still null then and arrives later, the field stays empty.
        val ballField = remember {
            mutableStateOf(ball?.name ?: "")
        }

        ChangeBallNameContent(
            ball = ball,
            ballField = ballField.value,
            onValueChange = { ballField.value = it },
            onSave = {
                if (ballField.value.isNotBlank() && ballField.value.length >= 3) {
                    // With no selected ball, the lambda returns and nothing is stored.
                    val ball = ball ?: return@ChangeBallNameContent
                    // Changes the object held by the LiveData in place without posting a new
                    // value, so other holders of the same object see the new name whether or not
                    // the store succeeds.
                    ball.name = ballField.value
                    AndroidFirestorePersistenceService_.getInstance_(context)
                        .store(ball, object : Entity.Callback {
                            override fun onStored(stored: Boolean) {
                                Log.d(
                                    TAG,
                                    "Stored new name ${ball.name} for ball ${ball.identifier}? $stored."
                                )
                                // Goes back whether stored is true or false; the result is only
                                // logged.
                                activity?.onBackPressedDispatcher?.onBackPressed()
                            }
                        })
                }
            }
        )
    }

    @Preview(showBackground = true)
    @Composable
    fun ChangeBallNamePreview() {
        // Renders the content with no ball, empty text and no-op callbacks, so nothing from the
        // view model is needed.
        ChangeBallNameContent(null, "", {}, {})
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the fragment's view lifecycle is destroyed, so it
            // follows the view rather than the fragment instance.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                MaterialTheme {
                    BallNameScreen(viewModel)
                }
            }
        }
    }

    companion object {
        /**
         * Log tag used by the store callback in BallNameScreen.
         */
        val TAG: String = ChangeBallNameFragment::class.java.simpleName
    }
}
