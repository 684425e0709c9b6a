/*
 * Gives this screen's navigation requests: an argument-free action to the
 * connection-troubleshooting screen, and a forwarder that hands sessionMode to
 * NavigationHomeDirections for the shared action.
 */
package com.miletor.basketball.redesign.ui.home;

import com.miletor.basketball.NavigationHomeDirections;
import com.miletor.basketball.R;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class ConnectBallFragmentDirections {
  private ConnectBallFragmentDirections() {
  }

  public static NavDirections actionConnectBallFragmentToTroubleshootConnectionFragment() {
        // Only the action id travels; the destination receives no arguments from this request.
        return new ActionOnlyNavDirections(R.id.action_connectBallFragment_to_troubleshootConnectionFragment);
  }

  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }
}
