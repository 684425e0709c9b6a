/*
 * Builds a callback that simply forwards each call to the given dismiss handler.
 */
package com.miletor.basketball.redesign.ui.profile

private fun DeleteAccountFragmentErrorDialogDismissAction(onDismiss: () -> Unit): (() -> Unit) = {
    onDismiss()
}
