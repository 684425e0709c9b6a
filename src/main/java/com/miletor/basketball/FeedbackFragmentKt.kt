/*
 * Declares private bundle key names for the feedback fragment.
 */
@file:JvmName("FeedbackFragmentKt")

package com.miletor.basketball

private const val FEEDBACK_FRAGMENT_NAME = "feedback-fragment-name"

private const val FEEDBACK_SESSION_ID = "feedback-session-id"
