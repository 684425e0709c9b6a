/*
 * Renders the body of the height selection dialog: a title, one picker, then Cancel and OK buttons
 * side by side. The unit flag chooses between an inflated Android view picker and a Compose
 * NumberPicker in centimetres. Both pickers, and the confirm action, are given the same
 * MutableState<Height>, which serves as the shared working value. Cancel only calls onDismiss,
 * while OK runs a remembered ConfirmHeightSelection built from onSelected, the unit flag and that
 * state.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.miletor.basketball.R
import com.miletor.basketball.redesign.utils.NumberPicker
import com.miletor.basketball.ui.Height

/**
 * isInches has two jobs here: it decides which picker is composed, and it is passed on to the
 * confirm action, so it must match the unit the caller expects back.
 */
@Composable
internal fun HeightDialogContent(
    isInches: Boolean,
    pickerValue: MutableState<Height>,
    onDismiss: () -> Unit,
    onSelected: (Boolean, Height) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(0.dp),
        horizontalAlignment = Alignment.Companion.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = stringResource(R.string.select_height),
            color = colorResource(R.color.alwaysBlack),
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
            fontWeight = null,
            modifier = Modifier.Companion.padding(
                start = 15.dp,
                top = 0.dp,
                end = 0.dp,
                bottom = 0.dp
            )
        )
        Spacer(
            modifier = Modifier.Companion.height(30.dp)
        )
        // Only one picker is composed at a time, so changing isInches replaces one with the other;
        // both branches receive pickerValue itself rather than a copy of its value.
        if (isInches) {
            // Inches are picked with a classic Android view
            AndroidView(
                modifier = Modifier.Companion.wrapContentHeight(
                    Alignment.Companion.CenterVertically,
                    false
                ),
                factory = InflateHeightPicker,
                update = remember(pickerValue) { InitHeightPicker(pickerValue) }
            )
        } else {
            // Reading pickerValue.value during composition subscribes this composable to the
            // state, so any change to the height recomposes the picker with the new centimetre
            // value.
            val cm = pickerValue.value.inCm()
            // IntRange is inclusive, so the picker offers 110 to 230 cm, which is 121 positions;
            // the change handler is remembered per pickerValue, so the same instance is reused
            // across recompositions.
            NumberPicker(
                value = cm,
                range = IntRange(110, 230),
                dividersColor = colorResource(R.color.cl_4d4d4d),
                textStyle = TextStyle(
                    color = colorResource(R.color.alwaysBlack),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                ),
                onValueChange = remember(pickerValue) { InchesChangedHandler(pickerValue) }
            )
        }
        Spacer(
            modifier = Modifier.Companion.height(15.dp)
        )
        // The 15 dp spacer above plus this 22 dp top padding leave 37 dp between the picker and
        // the buttons; the row is fixed at 40 dp so that fillMaxHeight gives both buttons that
        // height.
        Row(
            modifier = Modifier.Companion.fillMaxWidth()
                .padding(
                    start = 0.dp,
                    top = 22.dp,
                    end = 0.dp,
                    bottom = 0.dp
                ).height(40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Companion.Top
        ) {
            // Cancel calls onDismiss directly and never reads pickerValue; weight 1 on both
            // buttons splits the width left after the 15 dp spacer into two equal halves.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.Companion.weight(1.0f)
                    .fillMaxHeight().background(Color.Transparent),
                shape = RoundedCornerShape(4.dp),
                border = BorderStroke(
                    1.dp,
                    colorResource(R.color.alwaysBlack)
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    backgroundColor = Color.Transparent,
                    contentColor = colorResource(R.color.backgroundColor)
                ),
                content = { Text(text = stringResource(android.R.string.cancel)) }
            )
            Spacer(
                modifier = Modifier.Companion.width(15.dp)
            )
            // Keyed on all three inputs, so the OK action is rebuilt whenever any of them changes
            // and never holds a stale callback, unit flag or state holder.
            val onConfirm = remember(onSelected, isInches, pickerValue) {
                ConfirmHeightSelection(onSelected, isInches, pickerValue)
            }
            // Always enabled, so OK can be pressed even when the picker was never moved.
            Button(
                onClick = onConfirm,
                modifier = Modifier.Companion.weight(1.0f)
                    .fillMaxHeight(),
                enabled = true,
                shape = RoundedCornerShape(4.dp),
                border = null,
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(R.color.orange),
                    contentColor = Color.White
                ),
                contentPadding = ButtonDefaults.ContentPadding,
                content = { Text(text = stringResource(android.R.string.ok)) }
            )
        }
    }
}
