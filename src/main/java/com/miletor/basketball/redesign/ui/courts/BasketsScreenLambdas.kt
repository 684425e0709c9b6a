/*
 * Holds a composable lambda that draws the plus-circle drawable as a purely decorative image, with
 * no accessibility description.
 */
package com.miletor.basketball.redesign.ui.courts

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.miletor.basketball.R

val addBasketIcon: @Composable () -> Unit =
    {
        Image(
            painterResource(R.drawable.ic_plus_circle),
            contentDescription = null
        )
    }
