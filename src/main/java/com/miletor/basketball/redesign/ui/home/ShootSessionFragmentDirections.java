/*
 * Supplies the navigation actions that leave the shoot session screen. Three carry only a
 * destination action id and no arguments; the fourth is a shared action taking a sessionMode,
 * which NavigationHomeDirections builds.
 */
package com.miletor.basketball.redesign.ui.home;

import androidx.annotation.NonNull;

import com.miletor.basketball.NavigationHomeDirections;
import com.miletor.basketball.R;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class ShootSessionFragmentDirections {
  private ShootSessionFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionShootSessionFragmentToShooterProfileTaskFragment() {
    // ActionOnlyNavDirections pairs the action id with an empty argument bundle, so navigating
    // with it passes nothing to the target.
    return new ActionOnlyNavDirections(R.id.action_shootSessionFragment_to_shooterProfileTaskFragment);
  }

  @NonNull
  public static NavDirections actionShootSessionFragmentToBallSettingsFragment() {
    return new ActionOnlyNavDirections(R.id.action_shootSessionFragment_to_ballSettingsFragment);
  }

  @NonNull
  public static NavDirections actionShootSessionFragmentToConnectBallFragment() {
    return new ActionOnlyNavDirections(R.id.action_shootSessionFragment_to_connectBallFragment);
  }

  @NonNull
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }
}
