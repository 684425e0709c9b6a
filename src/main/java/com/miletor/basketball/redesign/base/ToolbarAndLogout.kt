/*
 * Provides shared Compose building blocks for the redesigned screens and a logout routine. Toolbar
 * lays out an optional leading slot, a title and description column and an optional trailing slot
 * in a fixed 75dp row. gettingStarted pages through a list as orange cards, with an indicator
 * driven by the same pager state. logout clears onboarding and session state, opens the login
 * screen, finishes the current activity and then signs out of Firebase.
 */
package com.miletor.basketball.redesign.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState
import com.google.firebase.auth.FirebaseAuth
import com.miletor.basketball.LoginActivity
import com.miletor.basketball.R
import com.miletor.basketball.redesign.models.AddType
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.AppPreferences
import com.miletor.basketball.redesign.utils.OnBoardingFlow
import java.util.Locale
import unnamed.localized

@Composable
fun Toolbar(
    title: String,
    description: String? = null,
    leadingContent: (@Composable RowScope.() -> Unit)? = null,
    trailingContent: (@Composable RowScope.() -> Unit)? = null
) {
    // When leadingContent is given, the start padding drops from 15dp to 5dp, while the end
    // padding stays at 15dp either way.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(75.dp)
            .background(colorResource(R.color.backgroundColor))
            .padding(start = (if (leadingContent != null) 5 else 15).dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        leadingContent?.invoke(this)
        // weight(1f) gives the text column all the width left over by the two slots, which pushes
        // trailingContent to the right edge.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f),
            verticalArrangement = Arrangement.Center
        ) {
            // Only the title goes through localized() and is uppercased with the device's default
            // locale; the description is shown exactly as passed.
            Text(
                text = title.localized().uppercase(Locale.getDefault()),
                color = colorResource(R.color.textColor),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.arco_pro_bold))
            )
            // With a null description, the title alone is centered vertically in the row.
            if (description != null) {
                Text(
                    text = description,
                    color = colorResource(R.color.textColor),
                    fontSize = 10.sp,
                    fontFamily = FontFamily(Font(R.font.arco_pro_regular))
                )
            }
        }
        trailingContent?.invoke(this)
    }
}

@OptIn(ExperimentalPagerApi::class)
@Composable
fun gettingStarted(list: List<AddType>) {
    Column {
        // The pager and PagerIndicator share this state, so the indicator follows whichever page
        // is swiped to.
        val pagerState = rememberPagerState()
        // The end padding (45dp) is larger than the start padding (15dp), which leaves part of the
        // next card visible beside the current one.
        HorizontalPager(
            count = list.size,
            state = pagerState,
            contentPadding = PaddingValues(start = 15.dp, top = 15.dp, end = 45.dp, bottom = 0.dp),
            itemSpacing = 15.dp
        ) { page ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                shape = RoundedCornerShape(6.dp),
                backgroundColor = colorResource(R.color.orange),
                elevation = 0.dp
            ) {
                // Each card shows only the toString() text of its AddType item.
                Text(text = list[page].toString())
            }
        }
        PagerIndicator(list.size, pagerState.currentPage)
    }
}

fun logout(context: Context) {
    OnBoardingFlow.resetToDefaults()
    // The stored session id is overwritten with an empty string.
    AppPreferences.sidSession = ""
    // Login is started from the given context before the current activity is finished. When
    // getActivity returns null, no activity is finished.
    context.startActivity(Intent(context, LoginActivity::class.java))
    val activity: Activity? = AppHelper.getActivity(context)
    activity?.finish()
    // Firebase sign-out runs last, after the navigation to the login screen has been requested.
    FirebaseAuth.getInstance().signOut()
}
