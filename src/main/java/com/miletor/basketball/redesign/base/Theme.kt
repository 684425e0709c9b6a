package com.miletor.basketball.redesign.base

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R

/**
 * The app's design tokens in one place, so newer screens (the Material 3 dialogs) take the same
 * fonts, colours and corners as the screens that name the resources directly.
 */
object Theme {
    val stylebook = Stylebook
    val shapes = Shapes

    /** Read from the colour resources, so the values follow the light and dark resource sets. */
    val colors: Colors
        @Composable
        @ReadOnlyComposable
        get() = Colors(
            background = colorResource(R.color.backgroundColor),
            secondaryText = colorResource(R.color.lightBlack),
        )

    class Colors(val background: Color, val secondaryText: Color)

    /** The Arco Pro weights of one text size: a caption or a body line. */
    class TextStyles(private val fontSize: TextUnit) {
        val semiBold: TextStyle = style(R.font.arco_pro_semi_bold)

        fun medium(): TextStyle = style(R.font.arco_pro_medium)

        private fun style(font: Int) = TextStyle(fontSize = fontSize, fontFamily = FontFamily(Font(font)))
    }

    object Stylebook {
        val captionS1 = TextStyles(14.sp)
        val bodyL1 = TextStyles(16.sp)
    }

    object Shapes {
        val rounded16: Shape = RoundedCornerShape(16.dp)
    }
}
