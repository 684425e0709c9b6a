/*
 * Wraps the fragment's DeleteAccount composable, called with its view model, into a composable
 * lambda.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.Composable

private fun DeleteAccountFragmentContent(fragment: DeleteAccountFragment): @Composable() (() -> Unit) = {
    fragment.DeleteAccount(fragment.viewModel)
}
