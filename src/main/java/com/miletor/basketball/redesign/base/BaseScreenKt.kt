/*
 * Provides two shared Compose building blocks: a dialog wrapper that puts a localized title above
 * caller-supplied content, with a confirm button and an optional dismiss button, and a multi-span
 * text that shrinks its observed font sizes until the text fits. AutoResizeText runs a feedback
 * loop. Each layout result may call reduceSize on the DynamicFontSize objects, their observed
 * values change, and the text recomposes with smaller spans. Drawing stays suppressed until that
 * loop settles. The two functions share no state.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.colorResource
import com.miletor.basketball.R
import com.miletor.basketball.redesign.utils.FontSizes
import unnamed.localized

@Composable
fun AlertDialogWrapper(title: String, message: @Composable () -> Unit, confirmButtonText: String, dismissButtonText: String? = null, onConfirm: () -> Unit, onDismiss: (() -> Unit)? = null) {

    // A tap outside or a back press calls onDismiss when one is given, and otherwise falls back to
    // onConfirm, so the dialog always has a way to close.
    AlertDialog(
        onDismissRequest = {
            if (onDismiss != null) onDismiss()
            else onConfirm()
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm() },
                content = {
                    Text(confirmButtonText)
                }
            )
        },
        modifier = Modifier.padding(horizontal = 15.dp),
        dismissButton = if (dismissButtonText != null) {
            {
                // Passing dismissButtonText also requires onDismiss, because the !! throws when
                // this button is composed with a null callback.
                TextButton(
                    onClick = onDismiss!!,
                    content = {
                        Text(dismissButtonText)
                    }
                )
            }
        } else null,
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ){
                // Only the title goes through localized(); the button labels are shown exactly as
                // passed in.
                Text(
                    text = title.localized(),
                    color = colorResource(id = R.color.alwaysBlack),
                    fontSize = 15.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_medium))
                )
                // The caller's content sits under the title, inside the column that spaces its
                // children 5dp apart.
                message()
            }
        },
        shape = RoundedCornerShape(size = 6.dp),
    )
}


@Composable
fun AutoResizeText(
    texts: List<String>,
    modifier: Modifier = Modifier,
    colors: List<Color>,
    fontSizes: List<FontSizes.DynamicFontSize>,
    fontStyles: List<FontStyle?>? = null,
    fontWeights: List<FontWeight?>? = null,
    fontFamilies: List<FontFamily>? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    // Content stays hidden until the text fits or no size can shrink any further
    var readyToDraw by remember { mutableStateOf(false) }

    // observeAsState treats each DynamicFontSize as a LiveData. Each one must already hold a
    // value, because the value!! below throws on a null state.
    val fontSizeStates = fontSizes.map { it.observeAsState() }

    val annotatedString = buildAnnotatedString {
        // The lists are index-aligned. colors, fontSizes and any non-null optional list need at
        // least texts.size entries, or the get calls throw.
        for (index in texts.indices) {
            withStyle(
                SpanStyle(
                    color = colors[index],
                    fontSize = fontSizeStates[index].value!!,
                    fontStyle = fontStyles?.get(index),
                    fontWeight = fontWeights?.get(index),
                    fontFamily = fontFamilies?.get(index),
                    letterSpacing = letterSpacing,
                    textDecoration = textDecoration
                )
            ) {
                append(texts[index])
            }
        }
    }

    Text(
        text = annotatedString,
        modifier = modifier.drawWithContent {
            // Skipping drawContent keeps the measured size but paints nothing while intermediate
            // font sizes are being tried.
            if (readyToDraw) drawContent()
        },
        style = style,
        onTextLayout = { textLayoutResult ->
            if (textLayoutResult.hasVisualOverflow && fontSizes.any { it.canReduceSize() }) {
                readyToDraw = false
            } else {
                readyToDraw = true
            }

            if (!readyToDraw) {
                // Shrink only once the laid-out spans already use the current sizes
                if (
                    textLayoutResult.layoutInput.text.spanStyles.zip(fontSizeStates).all { (spanStyle, fontSizeState) ->
                        spanStyle.item.fontSize == fontSizeState.value
                    }
                ) {
                    // distinct() makes a size object shared by several spans shrink one step per
                    // pass. For example, three spans that share one DynamicFontSize get a single
                    // reduceSize call rather than three.
                    fontSizes.distinct().forEach { it.reduceSize() }
                }
            }
        },
        softWrap = softWrap,
        maxLines = maxLines,
        overflow = overflow,
        textAlign = textAlign,
        lineHeight = lineHeight
    )
}
