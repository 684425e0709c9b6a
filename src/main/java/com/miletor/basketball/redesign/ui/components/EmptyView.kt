/*
 * Shows an offline notice: a tinted disconnected-wifi icon, a title and a description from string
 * resources, and a full-width retry button. The view holds no state. Tapping the button only
 * invokes the caller's onButtonClick, so any reconnect or reload logic lives with the caller.
 */
package com.miletor.basketball.redesign.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import com.miletor.basketball.R

/**
 * Takes no modifier, so a caller can only place it through the parent layout, and wrapContentSize
 * shrinks the column to its children.
 */
@Composable
fun OfflineView(onButtonClick: () -> Unit) {
    Column(
        modifier = Modifier.wrapContentSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // The spacer counts as a child of the spacedBy column, so the icon sits 40dp plus one 20dp
        // gap below the top.
        Spacer(modifier = Modifier.height(40.dp))
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the texts below it.
        Image(
            painter = painterResource(id = R.drawable.ic_wifi_disconnected),
            contentDescription = null,
            modifier = Modifier.size(60.dp),
            colorFilter = ColorFilter.tint(color = colorResource(R.color.textColor))
        )

        Text(
            modifier = Modifier,
            text = stringResource(id = R.string.error_no_internet_title),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
            color = colorResource(R.color.textColor)
        )

        Text(
            modifier = Modifier,
            text = stringResource(id = R.string.error_no_internet_description),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
            color = colorResource(R.color.textColor)
        )

        // Padding comes after fillMaxWidth in the chain, so the button takes the full width but
        // its drawn surface is inset 40dp on each side. The label sets its own textColor, which
        // overrides the white contentColor from the button colors.
        Button(
            modifier = Modifier
                .height(40.dp)
                .fillMaxWidth()
                .padding(horizontal = 40.dp),
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colorResource(R.color.orange),
                contentColor = Color.White
            ),
            content = {
                Text(
                    text = stringResource(id = R.string.try_again),
                    color = colorResource(R.color.textColor),
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
                    fontSize = 14.sp,
                )
            },
            onClick = onButtonClick
        )
    }
}
