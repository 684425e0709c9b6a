package com.miletor.basketball;

import androidx.annotation.NonNull;

import z5.ActionOnlyNavDirections;
import z5.NavDirections;

@SuppressWarnings("unchecked")
public class SubscriptionExpiredFragmentDirections {
  private SubscriptionExpiredFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSubscriptionExpiredFragmentToTopGoalsFragment() {
    // Built from the action id alone, because this destination takes no arguments.
    return new ActionOnlyNavDirections(R.id.action_subscriptionExpiredFragment_to_topGoalsFragment);
  }
}
