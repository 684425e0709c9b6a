/*
 * Loading state that carries the exception which ended a load.
 */
package com.miletor.basketball.redesign.base

class Failed<T>(val exception: Exception) : LoadingState<T>
