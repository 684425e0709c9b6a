/*
 * Declares private bundle key names for session date, type and duration.
 */
@file:JvmName("CommentFragmentKt")

package com.miletor.basketball

private const val SESSION_DATE = "session-date"

private const val SESSION_TYPE = "session-module"

private const val SESSION_DURATION = "session-duration"
