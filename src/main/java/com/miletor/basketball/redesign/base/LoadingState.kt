/*
 * Sealed root of the loading states, so its subtypes must share this package and module.
 */
package com.miletor.basketball.redesign.base

sealed interface LoadingState<out T> {


}
