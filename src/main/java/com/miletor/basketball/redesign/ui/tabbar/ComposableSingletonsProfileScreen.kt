/*
 * Lazy list item that shows the app version name and code, right-aligned, using constants from
 * BuildConfig.
 */
package com.miletor.basketball.redesign.ui.tabbar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.miletor.basketball.BuildConfig
import com.miletor.basketball.R

// App version line shown in the profile list
internal val profileVersionItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.End
    ) {
        // The format string gives the name followed by the code in parentheses. For example, name
        // 2.1 and code 45 give "2.1 (45)". String.format uses the default locale, so the digits
        // follow the device locale.
        Text(
            String.format("%s (%d)",BuildConfig.VERSION_NAME,BuildConfig.VERSION_CODE) ,
            color = colorResource(id = R.color.textColor),
            fontSize = 14.sp,
            fontFamily = FontFamily(Font(R.font.arco_pro_regular)),
        )

    }
}
