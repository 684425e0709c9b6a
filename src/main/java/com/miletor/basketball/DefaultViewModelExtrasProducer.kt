/*
 * Supplies CreationExtras for a ViewModel by calling the given producer when there is one, and
 * otherwise falls back to the activity's default creation extras.
 */
package com.miletor.basketball

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class DefaultViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
