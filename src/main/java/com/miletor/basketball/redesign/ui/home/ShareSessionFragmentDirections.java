package com.miletor.basketball.redesign.ui.home;

import androidx.annotation.NonNull;

import com.miletor.basketball.NavigationHomeDirections;

public class ShareSessionFragmentDirections {
  private ShareSessionFragmentDirections() {
  }

  @NonNull
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    // Delegates to NavigationHomeDirections so every home screen builds the same action for a
    // given session mode.
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }
}
