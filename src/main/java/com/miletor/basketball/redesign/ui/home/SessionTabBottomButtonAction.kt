/*
 * Sets up or triggers the session tab's bottom button, depending on the current game module. For
 * the module whose abbreviation is "SID", it does not end the session right away. Instead, it
 * writes a button label and a new click handler into shared Compose state, so the session ends
 * only when the user presses that button. Any other module ends the session at once.
 */
package com.miletor.basketball.redesign.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.miletor.basketball.R
import com.miletor.basketball.redesign.utils.AppHelper
import com.miletor.basketball.redesign.utils.OnBoardingFlow
import com.miletor.basketball.redesign.viewmodels.home.ShootViewModel

internal class SessionTabBottomButtonAction(
    private val viewModel: ShootViewModel,
    private val isFromOnBoarding: Boolean,
    private val defaultBottomButtonText: MutableState<String>,
    private val fragment: ShootSessionFragment,
    private val onBottomButtonClick: MutableState<() -> Unit>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.gameModule.abbr == "SID") {
            if (isFromOnBoarding) {
                defaultBottomButtonText.value = if (OnBoardingFlow.isLastScreen()) {
                    fragment.getString(R.string.next)
                } else {
                    fragment.getString(R.string.continue_forward)
                }
                // In onboarding, the handler advances the onboarding step before it ends the
                // session and finishes the host activity.
                onBottomButtonClick.value = {
                    OnBoardingFlow.onBoardingStepIncrement()
                    viewModel.endSession()
                    AppHelper.getActivity(context)?.finish()
                }
            } else {
                defaultBottomButtonText.value = fragment.getString(R.string.finish)
                onBottomButtonClick.value = {
                    viewModel.endSession()
                    AppHelper.getActivity(context)?.finish()
                }
            }
        } else {
            viewModel.endSession()
        }
    }
}
