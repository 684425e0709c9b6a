/*
 * Screen and dialog helpers that turn plain strings into composable content and pass them to the
 * overloads taking composable slots. DefaultScreen stacks a toolbar slot over content on the
 * background colour. AlertDialogWrapper and Dialog wrap the message in styled Text and delegate,
 * and Dialog also fills in a missing positive handler. getDistanceFromLocation is plain geometry
 * that does not depend on Compose.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R
import unnamed.toDisplayText

@Composable
fun DefaultScreen(
    toolbar: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The toolbar is emitted before the content, so it sits above it on the background color.
    Column(
        Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.backgroundColor))
    ) {
        toolbar()
        content()
    }
}
@Composable
fun AlertDialogWrapper(
    title: String,
    message: String,
    confirmButtonText: String,
    dismissButtonText: String? = null,
    onConfirm: () -> Unit,
    onDismiss: (() -> Unit)? = null
) {
    // Calls the overload that takes a composable message, wrapping the string in 12sp black text
    // padded 15dp from the title.
    AlertDialogWrapper(
        title = title,
        message = {
            Text(
                text = message.toDisplayText(),
                color = colorResource(id = R.color.alwaysBlack),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 15.dp),
                fontFamily = FontFamily(Font(R.font.arco_pro_regular))
            )
        },
        confirmButtonText = confirmButtonText,
        dismissButtonText = dismissButtonText,
        onConfirm = onConfirm,
        onDismiss = onDismiss
    )
}
/**
 * A missing positive handler falls back to onDismiss, so the positive button always does
 * something; without negativeButton and onNegativeClicked, the content overload hides the negative
 * button.
 */
@Composable
fun Dialog(
    title: String,
    message: String,
    negativeButton: String? = null,
    positiveButton: String,
    onDismiss: () -> Unit,
    onNegativeClicked: (() -> Unit)? = null,
    onPositiveClicked: (() -> Unit)? = null
) {
    // No enabled argument is passed, so the positive button is always enabled here.
    Dialog(
        title = title,
        negativeButton = negativeButton,
        positiveButton = positiveButton,
        onDismiss = onDismiss,
        onNegativeClicked = onNegativeClicked,
        onPositiveClicked = onPositiveClicked ?: onDismiss
    ) {
        // Centred across the full width at 14sp, unlike the left-aligned 12sp message in
        // AlertDialogWrapper.
        Text(
            text = message.toDisplayText(),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.alwaysBlack),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
            textAlign = TextAlign.Center
        )
    }
}

// Distance of the point (x, y) from the point (7.62, 0).
fun getDistanceFromLocation(x: Double, y: Double): Double {
    // Example: (7.62, 3) gives 3, and (0, 0) gives 7.62. The result is never negative.
    return Math.sqrt(Math.pow(x - 7.62, 2.0) + Math.pow(y, 2.0))
}
