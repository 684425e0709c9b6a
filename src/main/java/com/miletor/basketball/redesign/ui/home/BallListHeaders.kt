package com.miletor.basketball.redesign.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.miletor.basketball.R

// Section titles of the ball list on the ball settings screen, one per connection state.

@Composable
fun connectedHeader() {
    SubHeader(text = stringResource(R.string.shoot_connected).uppercase())
}

@Composable
fun connectingHeader() {
    SubHeader(text = stringResource(R.string.shoot_connecting).uppercase())
}

@Composable
fun nearbyHeader() {
    SubHeader(text = stringResource(R.string.friends_nearby).uppercase())
}
