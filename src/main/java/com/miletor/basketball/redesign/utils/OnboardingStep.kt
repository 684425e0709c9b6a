package com.miletor.basketball.redesign.utils

/**
 * Enum: OnboardingStep
 * Summary: *** Provides steps on onboarding process that guide User ***
 */

enum class OnboardingStep {
     FINGERPRINT,
     EDIT_PROFILE,
     TOP_GOALS
}
