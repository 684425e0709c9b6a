/*
 * Offers this screen's two navigation requests: an argument-free action to the ball-name screen,
 * and a forwarder that passes sessionMode through to the shared action in
 * NavigationHomeDirections.
 */
package com.miletor.basketball.redesign.ui.home;

import com.miletor.basketball.NavigationHomeDirections;
import com.miletor.basketball.R;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class BallInfoFragmentDirections {
  private BallInfoFragmentDirections() {
  }

  public static NavDirections actionBallInfoFragmentToChangeBallNameFragment() {
        // ActionOnlyNavDirections carries just the action id, with an empty argument set.
        return new ActionOnlyNavDirections(R.id.action_ballInfoFragment_to_changeBallNameFragment);
  }

  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }
}
