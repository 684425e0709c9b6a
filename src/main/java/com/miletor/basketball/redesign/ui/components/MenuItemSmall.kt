/*
 * Draws a clickable, full-width menu card whose row holds an optional left icon, then a title with
 * an optional smaller description stacked in a column, then an optional right icon. Each optional
 * piece is drawn only when its argument is non-null, so with no icons or description the row holds
 * just the title. A click anywhere on the card calls the caller's onClick, and colors and fonts
 * come from app resources.
 */
package com.miletor.basketball.redesign.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miletor.basketball.R

import java.util.Locale

import unnamed.localized

/**
 * The opt-in is needed because the Material Card overload that takes onClick is experimental;
 * painterLeft and painterRight are drawable resource ids passed to painterResource.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MenuItemSmall(
    title:String,
    description: String? = null,
    painterLeft:Int? = null,
    painterRight:Int? = null,
    onClick: () -> Unit
)
{
    // The 90dp minimum height keeps short items a uniform size while longer text can still make
    // the card taller, and zero elevation leaves the card flat.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 90.dp),
        onClick = onClick,
        shape = RoundedCornerShape(6.dp),
        backgroundColor = colorResource(R.color.cardColor),
        elevation = 0.dp
    )
    {
        // The weighted column takes all the width left over after the fixed 30dp icons, so the
        // right icon sits at the far edge.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.padding(15.dp))
        {

            //region icon_left
            if(painterLeft != null){
                Image(
                    painter = painterResource(painterLeft),
                    contentDescription = "painter_left",
                    modifier = Modifier.size(30.dp)
                )
            }
            //endregion

            Column(modifier = Modifier.weight(1f))
            {

                //region title
                Text(
                    // first letter upper-cased for the current locale
                    text = title.localized().replaceFirstChar {
                        // Only a leading lowercase character is changed; for example "shots"
                        // becomes "Shots", while "3pt drills" and "Shots" stay as they are.
                        if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
                    },
                    fontSize = 16.sp,
                    color = colorResource(R.color.textColor),
                    lineHeight = (16*1.2).sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_medium))
                )
                //endregion

                //region description
                if(description != null){
                    // The description is shown as given, without the localized() call or the
                    // capitalization applied to the title.
                    Text(
                        text = description,
                        fontSize = 12.sp,
                        color = colorResource(R.color.lightBlack),
                        lineHeight = 12.sp,
                        fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                    )
                }
                //endregion

            }

            //region icon_right
            if(painterRight != null){
                // This icon is 30dp like the left one, and its contentDescription is a fixed label
                // that is the same for every item.
                Image(
                    painter = painterResource(painterRight),
                    contentDescription = "painter_right",
                    modifier = Modifier.size(30.dp)
                )
            }
            //endregion
        }

    }
}
