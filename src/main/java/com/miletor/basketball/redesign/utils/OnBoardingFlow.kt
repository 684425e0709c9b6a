/*
 * Tracks progress through a configurable onboarding sequence. The active step list is rebuilt on
 * every call from the step names in flow, keeping only steps whose matching has-flag is false.
 * Increments move currentOnboardingStep along that list and broadcast the new step locally.
 * Progress and last-screen checks read the same list.
 */
package com.miletor.basketball.redesign.utils

import android.content.Intent
import com.miletor.basketball.Application
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object OnBoardingFlow {

    var hasQuestionnaireResponse = true
    var hasProfileFilled = true
    var hasShootingRecorded = true
    var flow = arrayListOf<String>()
    // sends onboarding step changes inside the app
    private var broadcaster = LocalBroadcastManager.getInstance(Application.getInstance())
    var currentOnboardingStep: OnboardingStep? = null


    /**
     * Unknown names map to null and are later dropped, because onBoardingStepEnabled returns false
     * for null.
     */
    fun configToOnBoardingStep(stepString: String): OnboardingStep? {
        return when(stepString){
            "goals" -> OnboardingStep.TOP_GOALS
            "profile" -> OnboardingStep.EDIT_PROFILE
            "fingerprint" -> OnboardingStep.FINGERPRINT
            else -> null
        }
    }

    fun getOnboardingStepsArray(): List<OnboardingStep?> {
        return flow.map { configToOnBoardingStep(it) }.filter { onBoardingStepEnabled(it) }
    }

    fun indexOfOnBoardingStep(step: OnboardingStep): Int {
        return getOnboardingStepsArray().indexOf(step)
    }

    /**
     * With three active steps and the second one current, this returns 1/3. It returns 0 at the
     * first step or when no step is set.
     */
    fun lastProgress(): Float {
        val currentOnboardingIndex = currentOnboardingStep?.let { indexOfOnBoardingStep(it) } ?: 0
        return if (currentOnboardingIndex > 0) {
            (currentOnboardingIndex.toFloat() / getOnboardingStepsArray().size)
        } else {
            0f
        }
    }

    fun onBoardingStepEnabled(onBoardingStep: OnboardingStep?): Boolean {
        return when(onBoardingStep){
            OnboardingStep.TOP_GOALS -> !hasQuestionnaireResponse
            OnboardingStep.EDIT_PROFILE -> !hasProfileFilled
            OnboardingStep.FINGERPRINT -> !hasShootingRecorded
            else -> false
        }
    }

    fun onBoardingStepIncrement() {

        // The first increment only selects the first step and sends no broadcast.
        if (currentOnboardingStep == null && getOnboardingStepsArray().isNotEmpty()) {
            currentOnboardingStep = getOnboardingStepsArray()[0]
            return
        }

        // If the current step is no longer active, indexOf returns -1, so the flow restarts at
        // index 0.
        val currentStepIndex = when (val type = currentOnboardingStep) {
            null -> 0
            else -> indexOfOnBoardingStep(type) + 1
        }

        // At the last step nothing changes and nothing is broadcast.
        if (currentStepIndex > getOnboardingStepsArray().size - 1) {
            return
        }

        currentOnboardingStep = getOnboardingStepsArray()[currentStepIndex]

        val intent = Intent("OnBoardingFlow") // custom string to identify the intent inside the receiver
        intent.putExtra("step", currentOnboardingStep?.name)
        broadcaster.sendBroadcast(intent)
    }

    /**
     * Marks all three flags as done, which empties the active list until they are set false again.
     */
    fun resetToDefaults(){

        hasQuestionnaireResponse = true
        hasProfileFilled = true
        hasShootingRecorded = true
        currentOnboardingStep = null
        AppPreferences.isOnBoardingFlowShown = false
    }

    /**
     * Returns false when no step is set or the current step is no longer active.
     */
    fun isLastScreen(): Boolean {

        currentOnboardingStep?.let {
            if ((indexOfOnBoardingStep(it) + 1) == getOnboardingStepsArray().size) {
                return true
            }
        }

        return false
    }
}
