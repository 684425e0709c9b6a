/*
 * Provides two styled Compose building blocks for settings screens: a large title text and a card
 * row that pairs a label with a switch. Both pass their title through localized() before display
 * and draw it in the medium font resource. ToggleSetting keeps no state of its own. The caller
 * supplies checked and must feed the value from onCheckedChange back in, or the switch will not
 * move. The enabled flag both disables the switch and dims the texts.
 */
package com.miletor.basketball.redesign.base

import androidx.annotation.ColorRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R
import unnamed.localized

/**
 * Renders text at 24 sp. textColorId must be a color resource id and defaults to the app's main
 * text color.
 */
@Composable
fun TitleText(modifier: Modifier = Modifier, text: String, @ColorRes textColorId : Int = R.color.textColor) {
    Text(
        text = text.localized(),
        modifier = modifier,
        color = colorResource(textColorId),
        fontSize = 24.sp,
        fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
    )
}

@Composable
fun ToggleSetting(modifier: Modifier = Modifier, title : String, description : String? = null, enabled : Boolean = true, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Surface (
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = colorResource(R.color.cardColor),
        elevation = 0.dp,
    ){
        Row(
            Modifier
                .fillMaxWidth()
                .padding(15.dp)
            ,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight with fill = false lets the column shrink to its content but never take more
            // than the width left after the Switch, so long titles ellipsize instead of pushing
            // the switch off the card.
            Column(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title.localized(),
                    color = colorResource(R.color.textColor).copy(alpha = if (enabled) 1f else 0.56f),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_medium)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A null description omits the second line entirely, leaving only the title,
                // centered vertically beside the switch.
                description?.let {
                    Text(
                        text = description,
                        color = colorResource(R.color.lightBlack).copy(alpha = if (enabled) 1f else 0.56f),
                        fontSize = 12.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // Track alphas of 1f give both states fully opaque track colors: orange when on and
            // medium gray when off.
            Switch(
                checked,
                onCheckedChange,
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colorResource(R.color.alwaysWhite),
                    checkedTrackColor = colorResource(R.color.orange),
                    checkedTrackAlpha = 1f,
                    uncheckedThumbColor = colorResource(R.color.alwaysWhite),
                    uncheckedTrackColor = colorResource(R.color.mediumGray),
                    uncheckedTrackAlpha = 1f,
                )
            )
        }
    }
}
