/*
 * Lays out one page chosen from list by the index page. On the left is a blue panel with a fixed
 * icon above the entry's text, and on the right is the entry's picture. The text and the picture
 * both come from the same list entry, read during composition. The two sides share the row's width
 * through their weights.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miletor.basketball.R
import com.miletor.basketball.redesign.models.AddType

internal class GettingStartedPage(private val list: List<AddType>, private val page: Int) {
    @Composable
    operator fun invoke() {
        // The plain Modifier adds no sizing, so the row's width is divided between the two
        // children only by their weights.
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        )
        {
            // Its weight of 2f against the image's 1f splits the row 2:1, so a 360dp row gives
            // this column 240dp and the image 120dp. The 15dp padding lies inside the blue
            // background.
            Column(
                modifier = Modifier
                    .weight(2f)
                    .fillMaxHeight()
                    .background(colorResource(id = R.color.blue))
                    .padding(15.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // This fixed icon is pinned to the column's start edge. Arrangement.Center centers
                // the icon and the text as a pair, top to bottom.
                Image(
                    painter = painterResource(id = R.drawable.ic_add_new),
                    contentDescription = "fingerprint",
                    modifier = Modifier
                        .align(Alignment.Start)
                )

                // list[page] throws IndexOutOfBoundsException when page is negative or not below
                // list.size, so callers must pass a valid index.
                Text(
                    text = list[page].text,
                    modifier = Modifier.fillMaxWidth(),
                    color = colorResource(id = R.color.alwaysWhite),
                    fontSize = 14.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_medium))
                )
            }
            // ContentScale.Crop scales the picture to cover its third of the row and trims the
            // overflow, so the aspect ratio is kept.
            Image(
                painter = painterResource(id = list[page].image),
                contentDescription = "location",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
