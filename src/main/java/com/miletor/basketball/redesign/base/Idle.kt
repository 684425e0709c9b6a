/*
 * Loading state that holds neither a value nor an exception.
 */
package com.miletor.basketball.redesign.base

class Idle<T> : LoadingState<T>
