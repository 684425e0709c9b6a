/*
 * Gives the shooter profile task screen a way to reach the game intro carousel by forwarding the
 * session mode to the shared home-graph weekly-challenge action.
 */
package com.miletor.basketball.redesign.ui.shooter_profile;

import androidx.annotation.NonNull;

import com.miletor.basketball.NavigationHomeDirections;

public class ShooterProfileTaskFragmentDirections {
  private ShooterProfileTaskFragmentDirections() {
  }

  @NonNull
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }
}
