/*
 * Supplies the navigation requests from this screen: a plain action to the ball-info screen with
 * no arguments, and a forwarder that hands sessionMode to NavigationHomeDirections unchanged.
 */
package com.miletor.basketball.redesign.ui.home;

import com.miletor.basketball.NavigationHomeDirections;
import com.miletor.basketball.R;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class BallSettingsFragmentDirections {
  private BallSettingsFragmentDirections() {
  }

  public static NavDirections actionBallSettingsFragmentToBallInfoFragment() {
        return new ActionOnlyNavDirections(R.id.action_ballSettingsFragment_to_ballInfoFragment);
  }

  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      String sessionMode) {
    // Returns the shared action object as NavigationHomeDirections builds it.
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }
}
