/*
 * Shows loading spinners in Compose: LoadingDialog opens a Dialog holding DialogContent only while
 * its flag is true, and Loader draws an inline progress indicator only while its flag is true.
 * DialogContent is a 76dp box with a transparent background and a white indicator centered in it.
 * Loader uses the theme text colour and lets the caller set its size and stroke.
 */
package com.miletor.basketball.redesign.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Scaffold
import com.miletor.basketball.R

/**
 * Dialog container
 * */
@Composable
fun DialogContent() {
    // The background is transparent, so only the white indicator is visible inside the 76dp dialog
    // area.
    Box(
        modifier = Modifier
            .size(76.dp)
            .background(Color.Transparent, RoundedCornerShape(4.dp))
    ) {
        CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center),
            color = colorResource(R.color.alwaysWhite)
        )
    }
}

@Composable
fun Loader(
    isShowing: Boolean,
    modifier: Modifier = Modifier.size(20.dp),
    strokeWidth: Dp = 3.dp
) {
    // When isShowing is false nothing is composed, so the indicator takes no space in the layout.
    if (isShowing) {
        CircularProgressIndicator(
            modifier = modifier,
            color = colorResource(R.color.textColor),
            strokeWidth = strokeWidth,
        )
    }
}

@Composable
fun LoadingDialog(
    isShowingDialog: Boolean,
    dismissOnBackPress: Boolean = false,
    dismissOnClickOutside: Boolean = false
) {
    if (isShowingDialog) {
        // onDismissRequest does nothing, so even if dismissOnBackPress or dismissOnClickOutside is
        // set to true the dialog stays open until the caller passes isShowingDialog = false.
        Dialog(
            onDismissRequest = { },
            properties = DialogProperties(
                dismissOnBackPress = dismissOnBackPress,
                dismissOnClickOutside = dismissOnClickOutside
            ),

            ) {
            DialogContent()
        }
    }
}

@Preview
@Composable
fun PreviewSomeDialogContent() {
    // The preview renders the content box inside a Scaffold rather than in a Dialog window.
    Scaffold {
        DialogContent()
    }
}
