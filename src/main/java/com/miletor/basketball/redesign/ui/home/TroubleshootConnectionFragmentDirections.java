package com.miletor.basketball.redesign.ui.home;

import androidx.annotation.NonNull;

import com.miletor.basketball.NavigationHomeDirections;

public class TroubleshootConnectionFragmentDirections {
  private TroubleshootConnectionFragmentDirections() {
  }

  @NonNull
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    // Delegates to NavigationHomeDirections, so every home screen builds an identical action for
    // one session mode.
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }
}
