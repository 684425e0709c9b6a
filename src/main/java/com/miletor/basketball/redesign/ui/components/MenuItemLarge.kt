/*
 * Renders a full-width, tappable menu card with an optional icon badge on the left and a text
 * column on the right. The column holds an uppercased title and an optional description. The card
 * is at least 90dp tall and grows with its text. A disabled card both ignores taps through
 * Surface's enabled flag and is drawn at half opacity. Colours and fonts come from app resources,
 * and the description size comes from FontSizes.
 */
package com.miletor.basketball.redesign.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R
import com.miletor.basketball.redesign.base.AutoResizeText
import com.miletor.basketball.redesign.utils.FontSizes

/**
 * The opt-in is needed because the clickable Surface overload used below is marked experimental in
 * Material.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MenuItemLarge(
    title: String,
    description: String? = null,
    enabled: Boolean = true,
    painter: Painter? = null,
    onClick: () -> Unit
) {
    // The alpha of 0.5 is only visual. It is enabled = false that stops onClick from firing.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .heightIn(min = 90.dp)
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.5f),
        enabled = enabled,
        shape = RoundedCornerShape(6.dp),
        color = colorResource(R.color.cardColor),
        elevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(15.dp),

            verticalAlignment = Alignment.CenterVertically
        ) {

            // With a null painter, both the badge and its 15dp end gap are left out, so the text
            // starts right at the card's 15dp padding.
            if (painter != null) {
                Box(
                    modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The orange 45dp circle is the first child of the Box and the Image is the
                    // second, so the icon is drawn on top of the circle, both centered.
                    Surface(
                        modifier = Modifier
                            .height(45.dp)
                            .width(45.dp),
                        shape = CircleShape,
                        color = colorResource(R.color.orange),
                        elevation = 0.dp,
                        content = MenuItemLargeComposables.emptyContent
                    )
                    // No size modifier is set, so the image takes the painter's intrinsic size. An
                    // icon larger than 45dp would widen the Box past the circle.
                    Image(
                        painter = painter,
                        contentDescription = "location",
                        alignment = Alignment.Center
                    )
                }
            }
            // In a Row, fillMaxWidth takes the width left over after the badge, so long text wraps
            // rather than pushing the badge out.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                verticalArrangement = Arrangement.Center,
            ) {
                // The title's lineHeight equals its fontSize of 24sp, so a wrapped title has
                // tightly stacked lines.
                Text(
                    text = title.uppercase(),
                    color = colorResource(R.color.textColor),
                    fontSize = 24.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_bold)),
                    lineHeight = 24.sp
                )
                // Only null omits the description. An empty string still composes an
                // AutoResizeText.
                if (description != null) {
                    AutoResizeText(
                        text = description,
                        color = colorResource(R.color.lightBlack),
                        fontSize = FontSizes.menuItemLargeDescription,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                        lineHeight = 12.sp
                    )
                }
            }
        }
    }
}
