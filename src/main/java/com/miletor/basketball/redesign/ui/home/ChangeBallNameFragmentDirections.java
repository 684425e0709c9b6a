/*
 * Exposes only the shared action: the single factory forwards sessionMode unchanged to
 * NavigationHomeDirections and returns its result, so this class defines no actions of its own.
 */
package com.miletor.basketball.redesign.ui.home;

import com.miletor.basketball.NavigationHomeDirections;

public class ChangeBallNameFragmentDirections {
  private ChangeBallNameFragmentDirections() {
  }

  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }
}
