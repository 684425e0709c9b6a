/*
 * Compose building blocks for screens and dialogs: a DefaultScreen overload that supplies a back
 * toolbar, a styled DescriptionText, and a Dialog built on Material AlertDialog. Each string shown
 * here goes through localized() before display. Dialog leaves AlertDialog's buttons slot to
 * BaseScreenSingletons.noDialogButtons and draws its own title, caller content and button row
 * inside the text slot, so layout and styling stay under this code's control.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.miletor.basketball.R
import unnamed.localized

@Composable
fun DefaultScreen( title: String, content: @Composable (ColumnScope.() -> Unit)) {
    // Delegates to the DefaultScreen overload that takes a toolbar lambda, building a BackToolbar
    // from title, which is passed on unlocalized.
    DefaultScreen(
        toolbar = { BackToolbar(title) },
        content
    )
}

@Composable
fun DescriptionText(
    modifier: Modifier = Modifier,
    text: String,
    textColorId: Int = R.color.textColor
) {
    // The raw text is localized here, so callers pass the untranslated string; size 14sp and the
    // regular font are fixed, and only the color resource can be overridden.
    val localizedText = text.localized()
    Text(
        text = localizedText,
        modifier = modifier,
        color = colorResource(textColorId),
        fontSize = 14.sp,
        fontFamily = FontFamily(
            Font(R.font.arco_pro_regular)
        )
    )
}

@Composable
fun Dialog(
    title: String,
    negativeButton: String? = null,
    positiveButton: String,
    enabled: Boolean = true,
    onDismiss: () -> Unit,
    onNegativeClicked: (() -> Unit)? = null,
    onPositiveClicked: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // With usePlatformDefaultWidth set to false, fillMaxWidth spans the whole window, and the 15dp
    // padding then keeps a margin on each side.
    AlertDialog(
        onDismissRequest = onDismiss,
        buttons = BaseScreenSingletons.noDialogButtons,
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(
                15.dp
            ),
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        0.dp
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The title is localized and always drawn black in the bold font, 16sp, centered
                // by the parent Column.
                Text(
                    text = title.localized(),
                    color = colorResource(R.color.alwaysBlack),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_bold))
                )
                Spacer(
                    Modifier.height(15.dp)
                )
                // Caller content sits between the title spacer and the button row, inside a Column
                // that centers its children horizontally.
                content()
                // Both buttons take weight 1f in this 40dp-high row: with two buttons each gets
                // half of the width left after the 15dp spacer, and with only the positive button
                // it fills the whole row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            top = 22.dp,
                        )
                        .height(40.dp)
                ) {
                    // The negative button is shown only with a non-blank label and a click handler
                    if (!negativeButton.isNullOrBlank() && onNegativeClicked != null) {
                        // Black is set both as a modifier background and as the button's
                        // backgroundColor, with a white label and a 1dp black border.
                        OutlinedButton(
                            onClick = onNegativeClicked,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(Color.Black),
                            shape = RoundedCornerShape(4.dp),
                            border = BorderStroke(
                                width = 1.dp,
                                color = colorResource(R.color.alwaysBlack)
                            ),
                            colors = ButtonDefaults.outlinedButtonColors(
                                backgroundColor = Color.Black,
                                contentColor = colorResource(R.color.alwaysWhite)
                            ),
                            content = { Text(text = negativeButton.localized()) }
                        )
                        // This spacer exists only with the negative button, so a lone positive
                        // button gets no gap on its left.
                        Spacer(
                            Modifier.width(15.dp)
                        )
                    }
                    // The enabled flag affects only this button: when false it cannot be clicked,
                    // while the negative button and dismissal still work.
                    Button(
                        onClick = onPositiveClicked,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        enabled = enabled,
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(if (enabled) R.color.orange else R.color.cl_3a3a3a),
                            contentColor = Color.White
                        ),
                        content = { Text(text = positiveButton.localized()) }
                    )
                }
            }
        },
        shape = RoundedCornerShape(4.dp),
        backgroundColor = colorResource(
            id = R.color.alwaysWhite
        ),
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    )
}
