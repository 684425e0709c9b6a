/*
 * Holds a shared callback that does nothing when invoked.
 */
package com.miletor.basketball.redesign.ui.profile

private val DeleteAccountFragmentErrorDialogNoOp: (() -> Unit) = {}
