/*
 * Loading state with no payload, like Idle but a distinct type.
 */
package com.miletor.basketball.redesign.base

class Loading<T> : LoadingState<T>
