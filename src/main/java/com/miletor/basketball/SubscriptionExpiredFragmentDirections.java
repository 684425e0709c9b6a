/*
 * Supplies the one argument-free navigation action from the subscription-expired screen to the top
 * goals screen, as an ActionOnlyNavDirections that holds only its action id.
 */
package com.miletor.basketball;

import androidx.annotation.NonNull;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

@SuppressWarnings("unchecked")
public class SubscriptionExpiredFragmentDirections {
  private SubscriptionExpiredFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSubscriptionExpiredFragmentToTopGoalsFragment() {
    return new ActionOnlyNavDirections(R.id.action_subscriptionExpiredFragment_to_topGoalsFragment);
  }
}
