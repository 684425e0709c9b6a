/*
 * Loading state that wraps the value a load produced.
 */
package com.miletor.basketball.redesign.base

class Loaded<T>(val value: T) : LoadingState<T>
