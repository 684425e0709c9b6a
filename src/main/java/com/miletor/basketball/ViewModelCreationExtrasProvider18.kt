/*
 * Wraps extras lookup in a lambda that returns the producer's result when one is passed, else the
 * activity's default extras.
 */
package com.miletor.basketball

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal fun ComponentActivity.ViewModelCreationExtrasProvider18(
    extrasProducer: (() -> CreationExtras)?,
): () -> CreationExtras =
    {
        extrasProducer?.invoke()
            ?: this.defaultViewModelCreationExtras
    }
