/*
 * Models a request's state as Loading, Success with data, or Error with an optional exception,
 * optional data and a connection flag.
 */
package com.miletor.basketball.redesign.utils

sealed class NetworkResult<T>(
    val data: T? = null,
    val exception: Exception? = null,
    val isConnected: Boolean = true
) {
    class Success<T>(data: T) : NetworkResult<T>(data)
    class Error<T>(exception: Exception?, data: T? = null, isConnected: Boolean = true) : NetworkResult<T>(data = data, exception = exception, isConnected = isConnected)
    class Loading<T> : NetworkResult<T>()
}
