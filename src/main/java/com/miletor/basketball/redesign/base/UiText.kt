package com.miletor.basketball.redesign.base

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import unnamed.toDisplayText

/**
 * A message that is either text already in hand or a string resource, so a state can carry it
 * before any Context is available and the screen resolves it when shown.
 */
sealed class UiText {
    data class Plain(val value: String) : UiText()
    class Resource(@StringRes val id: Int, vararg val args: Any) : UiText()
}

/** Plain text goes through the same localisation as other shown keys; resources are formatted. */
@Composable
fun UiText.toDisplayText(): String = when (this) {
    is UiText.Plain -> value.toDisplayText()
    is UiText.Resource -> stringResource(id, *args)
}
