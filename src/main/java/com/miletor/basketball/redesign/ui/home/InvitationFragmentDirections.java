/*
 * Forwards sessionMode to NavigationHomeDirections and returns the action it builds unchanged. The
 * private constructor leaves this static factory as the only entry point.
 */
package com.miletor.basketball.redesign.ui.home;

import androidx.annotation.NonNull;

import com.miletor.basketball.NavigationHomeDirections;

public class InvitationFragmentDirections {
  private InvitationFragmentDirections() {
  }

  @NonNull
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }
}
