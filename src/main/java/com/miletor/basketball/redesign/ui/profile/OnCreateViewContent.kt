/*
 * Shows the EditProfile screen with a newly built EditProfileViewModel and the onboarding
 * arguments.
 */
package com.miletor.basketball.redesign.ui.profile

import androidx.compose.runtime.Composable

import com.miletor.basketball.Application
import com.miletor.basketball.redesign.viewmodels.profile.EditProfileViewModel

@Composable
internal fun OnCreateViewContent(
    fragment: EditProfileFragment,
    isFromOnBoarding: Boolean,
    onBoardingProgress: Float
) {
    val activity = fragment.getActivity()
    // getActivity is null while the fragment is detached, and then nothing is shown.
    if (activity != null) {
        fragment.EditProfile(
            EditProfileViewModel(
                activity.getApplication() as Application
            ), isFromOnBoarding, onBoardingProgress
        )
    }
}
