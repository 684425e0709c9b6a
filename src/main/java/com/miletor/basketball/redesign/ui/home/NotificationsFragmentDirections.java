/*
 * Has one static factory that passes sessionMode straight to NavigationHomeDirections and returns
 * that action. The class cannot be instantiated.
 */
package com.miletor.basketball.redesign.ui.home;

import androidx.annotation.NonNull;

import com.miletor.basketball.NavigationHomeDirections;

public class NotificationsFragmentDirections {
  private NotificationsFragmentDirections() {
  }

  @NonNull
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }
}
