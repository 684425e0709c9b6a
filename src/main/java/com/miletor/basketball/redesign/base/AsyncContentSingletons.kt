/*
 * Holds shared composable lambdas for asynchronous content: a loading view sized 30 dp, and an
 * exception view that passes the error and its retry callback to ExceptionView.
 */
package com.miletor.basketball.redesign.base

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miletor.basketball.redesign.ui.components.ExceptionView

object AsyncContentSingletons {

    val loadingIndicator: @Composable () -> Unit = @Composable {
        LoadingView(
            Modifier
                .size(30.dp))
    }

    /**
     * Its ColumnScope receiver means callers can only invoke it inside column content.
     */
    val exceptionView: @Composable ColumnScope.(Exception, () -> Unit) -> Unit = @Composable { e, onRetry ->
        ExceptionView(e, onRetry)
    }
}
