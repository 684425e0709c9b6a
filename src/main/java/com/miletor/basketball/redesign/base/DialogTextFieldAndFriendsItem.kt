/*
 * Provides shared Compose building blocks: a dialog holding one text field, a fingerprint-session
 * progress ring with a remaining-shot counter, a clickable player card, and a fixed text-field
 * color scheme. The dialog's field uses that color scheme and writes every edit into a
 * caller-owned MutableState, so the caller reads the typed text from that state. The progress ring
 * recomputes from the view model's observed attempt count on each recomposition. The player card
 * shows the live name for LivePlayer items and the stored name for other players.
 */
package com.miletor.basketball.redesign.base

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R
import com.miletor.basketball.redesign.viewmodels.shooter_profile.ShooterProfileViewModel
import com.miletor.shared.model.Player
import unnamed.LivePlayer

/**
 * Passes the dialog arguments to Dialog in order. The text field's onValueChange writes into
 * value, so the positive-click handler can read the current text from the same MutableState it
 * passed in. Input is single-line and starts sentences capitalized.
 */
@Composable
fun DialogTextField(
    title: String,
    negativeButton: String? = null,
    positiveButton: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onNegativeClicked: (() -> Unit)? = null,
    onPositiveClicked: () -> Unit,
    value: MutableState<String>,
    placeholder: String,
) {
    Dialog(
        title,
        negativeButton,
        positiveButton,
        enabled,
        onDismiss,
        onNegativeClicked,
        onPositiveClicked,
    ) {
        OutlinedTextField(
            value = value.value,
            onValueChange = { value.value = it },
            placeholder = { Text(placeholder) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            singleLine = true,
            colors = alwaysLightTextFieldColors(),
        )
    }
}

@Composable
fun FingerprintProgressBar(
    viewModel: ShooterProfileViewModel,
    textColorId: Int,
) {
    // Both states are overwritten from the observed attempt count on every recomposition before
    // they are drawn.
    var shotsText = remember { mutableStateOf("") }
    var progress = remember { mutableStateOf<Double>(0.0) }

    // Remaining shots and completed fraction of the fingerprint session
    val sidSessionAttempts = viewModel.sidSessionAttempts.observeAsState(0)
    shotsText.value = (viewModel.fingerprintShotsRequired.minus(sidSessionAttempts.value)).toString()
    // Converting to Double keeps this from being integer division. For example, with 10 shots
    // required and 3 attempts, the text becomes "7" and progress becomes 0.3.
    progress.value = sidSessionAttempts.value.toDouble().div(viewModel.fingerprintShotsRequired)

    // The ring, the arc and the counter text all take the single color passed in as textColorId.
    CustomSmallCircleProgressBar(
        modifier = Modifier.size(90.dp),
        progress = progress.value.toFloat(),
        padding = .12f,
        circleColor = colorResource(id = textColorId),
        arcColor = colorResource(id = textColorId),
    )
    Text(
        text = shotsText.value,
        fontSize = 40.sp,
        color = colorResource(id = textColorId),
        fontFamily = FontFamily(Font(R.font.beni_regular)),
    )
}

/**
 * Draws a flat card at least 75dp tall with 4dp corners. Inside is a row with a 45dp profile
 * picture keyed by the player's identifier, the player's name, and an optional trailing image.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun FriendsItemBase(
    modifier: Modifier,
    item: Player,
    textModifier: Modifier = Modifier,
    @DrawableRes painterId: Int? = null,
    @ColorRes backgroundColorId: Int = R.color.cardColor,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    Card(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = 75.dp),
        shape = RoundedCornerShape(4.dp),
        backgroundColor = colorResource(id = backgroundColorId),
        elevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProfilePicture(
                modifier = Modifier.size(45.dp),
                playerId = item.getIdentifier()
            )

            Text(
                modifier = textModifier.padding(horizontal = 15.dp),
                text = (if (item is LivePlayer) item.liveName.collectAsState().value else item.getName())!!,
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
                color = colorResource(id = R.color.textColor),
            )
            // The weighted spacer takes all leftover width, which pushes the optional image to the
            // row's right edge.
            Spacer(modifier = Modifier.weight(1f))
            // When painterId is null, the row ends after the spacer and shows no image.
            if (painterId != null)
                Image(
                    painter = painterResource(id = painterId), contentDescription = "Friend"
                )
        }

    }
}

/**
 * Sets black for the text, cursor, borders, icons, labels and placeholder in both focused and
 * unfocused states, with a transparent background. The look therefore does not follow the Material
 * theme's colors. The error cursor is red, and states not listed here keep the TextFieldDefaults
 * values.
 */
@Composable
fun alwaysLightTextFieldColors(): TextFieldColors = TextFieldDefaults.outlinedTextFieldColors(
    // Cursor
    cursorColor = Color.Black,
    errorCursorColor = Color.Red,

    // Text and container
    textColor = Color.Black,
    backgroundColor = Color.Transparent,

    // Borders
    focusedBorderColor = Color.Black,
    unfocusedBorderColor = Color.Black,

    // Icons, labels and placeholder
    leadingIconColor = Color.Black,
    trailingIconColor = Color.Black,
    focusedLabelColor = Color.Black,
    unfocusedLabelColor = Color.Black,
    placeholderColor = Color.Black,
)
