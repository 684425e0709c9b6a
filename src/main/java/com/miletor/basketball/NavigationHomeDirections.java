/*
 * Builds the navigation action from the weekly challenge screen to the game intro carousel for the
 * AndroidX Navigation component. The static factory takes the one required argument, sessionMode,
 * and the optional arguments are added with chained setters that each return the same object.
 * Stored values stay in a map until the navigator calls getArguments. That call copies them into a
 * Bundle and gives every optional key that was never set its default: multiPlayer "single",
 * persistence true, isFromOnBoarding false, and null for challengeId, playerIds and basketId.
 * Equality and hashing work over the map contents and the action id.
 */
package com.miletor.basketball;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashMap;

import androidx.navigation.NavDirections;

@SuppressWarnings("unchecked")
public class NavigationHomeDirections {
  /**
   * Private so the class is used only through its static factory method.
   */
  private NavigationHomeDirections() {
  }

  @NonNull
  public static ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    return new ActionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }

  public static class ActionWeeklyChallengeFragmentToGameIntroCarouselFragment implements NavDirections {
    /**
     * Holds only the arguments actually passed in. Defaults are never stored here; the boolean
     * getters return their default when a key was not set.
     */
    private final HashMap arguments = new HashMap();

    /**
     * sessionMode is the only argument the constructor stores. A null value throws
     * IllegalArgumentException before anything is put in the map.
     */
    private ActionWeeklyChallengeFragmentToGameIntroCarouselFragment(@NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
    }

    @NonNull
    public ActionWeeklyChallengeFragmentToGameIntroCarouselFragment setSessionMode(
        @NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      return this;
    }

    @NonNull
    public ActionWeeklyChallengeFragmentToGameIntroCarouselFragment setMultiPlayer(
        @NonNull String multiPlayer) {
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("multiPlayer", multiPlayer);
      return this;
    }

    @NonNull
    public ActionWeeklyChallengeFragmentToGameIntroCarouselFragment setPersistence(
        boolean persistence) {
      this.arguments.put("persistence", persistence);
      return this;
    }

    @NonNull
    public ActionWeeklyChallengeFragmentToGameIntroCarouselFragment setChallengeId(
        String challengeId) {
      this.arguments.put("challengeId", challengeId);
      return this;
    }

    @NonNull
    public ActionWeeklyChallengeFragmentToGameIntroCarouselFragment setPlayerIds(
        String[] playerIds) {
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    @NonNull
    public ActionWeeklyChallengeFragmentToGameIntroCarouselFragment setBasketId(String basketId) {
      this.arguments.put("basketId", basketId);
      return this;
    }

    @NonNull
    public ActionWeeklyChallengeFragmentToGameIntroCarouselFragment setIsFromOnBoarding(
        boolean isFromOnBoarding) {
      this.arguments.put("isFromOnBoarding", isFromOnBoarding);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_weeklyChallengeFragment_to_gameIntroCarouselFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public Bundle getArguments() {
      // All seven keys always end up in the Bundle, so the receiving screen finds each one, either
      // with the stored value or with the default from the else branch.
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("sessionMode")) {
        String sessionMode = (String) arguments.get("sessionMode");
        __outBundle.putString("sessionMode", sessionMode);
      }
      // Example: built with only sessionMode, the Bundle holds sessionMode, multiPlayer "single",
      // persistence true, isFromOnBoarding false, and null for challengeId, playerIds and
      // basketId.
      if (arguments.containsKey("multiPlayer")) {
        String multiPlayer = (String) arguments.get("multiPlayer");
        __outBundle.putString("multiPlayer", multiPlayer);
      } else {
        __outBundle.putString("multiPlayer", "single");
      }
      if (arguments.containsKey("persistence")) {
        boolean persistence = (boolean) arguments.get("persistence");
        __outBundle.putBoolean("persistence", persistence);
      } else {
        __outBundle.putBoolean("persistence", true);
      }
      if (arguments.containsKey("challengeId")) {
        String challengeId = (String) arguments.get("challengeId");
        __outBundle.putString("challengeId", challengeId);
      } else {
        __outBundle.putString("challengeId", null);
      }
      if (arguments.containsKey("playerIds")) {
        String[] playerIds = (String[]) arguments.get("playerIds");
        __outBundle.putStringArray("playerIds", playerIds);
      } else {
        __outBundle.putStringArray("playerIds", null);
      }
      if (arguments.containsKey("basketId")) {
        String basketId = (String) arguments.get("basketId");
        __outBundle.putString("basketId", basketId);
      } else {
        __outBundle.putString("basketId", null);
      }
      if (arguments.containsKey("isFromOnBoarding")) {
        boolean isFromOnBoarding = (boolean) arguments.get("isFromOnBoarding");
        __outBundle.putBoolean("isFromOnBoarding", isFromOnBoarding);
      } else {
        __outBundle.putBoolean("isFromOnBoarding", false);
      }
      return __outBundle;
    }

    @NonNull
    public String getSessionMode() {
      return (String) arguments.get("sessionMode");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMultiPlayer() {
      return (String) arguments.get("multiPlayer");
    }

    @SuppressWarnings("unchecked")
    public boolean getPersistence() {
      return arguments.containsKey("persistence") ? (boolean) arguments.get("persistence") : true;
    }

    @SuppressWarnings("unchecked")
    public String getChallengeId() {
      return (String) arguments.get("challengeId");
    }

    @SuppressWarnings("unchecked")
    public String[] getPlayerIds() {
      return (String[]) arguments.get("playerIds");
    }

    @SuppressWarnings("unchecked")
    public String getBasketId() {
      return (String) arguments.get("basketId");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsFromOnBoarding() {
      return arguments.containsKey("isFromOnBoarding") ? (boolean) arguments.get("isFromOnBoarding") : false;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionWeeklyChallengeFragmentToGameIntroCarouselFragment that = (ActionWeeklyChallengeFragmentToGameIntroCarouselFragment) object;
      // For each key, presence is compared before value, so an explicitly set default differs from
      // an unset one. If one object calls setPersistence(true) and the other sets nothing,
      // getPersistence returns true for both, yet equals returns false at the presence check.
      if (arguments.containsKey("sessionMode") != that.arguments.containsKey("sessionMode")) {
        return false;
      }
      if (getSessionMode() != null ? !getSessionMode().equals(that.getSessionMode()) : that.getSessionMode() != null) {
        return false;
      }
      if (arguments.containsKey("multiPlayer") != that.arguments.containsKey("multiPlayer")) {
        return false;
      }
      if (getMultiPlayer() != null ? !getMultiPlayer().equals(that.getMultiPlayer()) : that.getMultiPlayer() != null) {
        return false;
      }
      if (arguments.containsKey("persistence") != that.arguments.containsKey("persistence")) {
        return false;
      }
      if (getPersistence() != that.getPersistence()) {
        return false;
      }
      if (arguments.containsKey("challengeId") != that.arguments.containsKey("challengeId")) {
        return false;
      }
      if (getChallengeId() != null ? !getChallengeId().equals(that.getChallengeId()) : that.getChallengeId() != null) {
        return false;
      }
      if (arguments.containsKey("playerIds") != that.arguments.containsKey("playerIds")) {
        return false;
      }
      if (getPlayerIds() != null ? !getPlayerIds().equals(that.getPlayerIds()) : that.getPlayerIds() != null) {
        return false;
      }
      if (arguments.containsKey("basketId") != that.arguments.containsKey("basketId")) {
        return false;
      }
      if (getBasketId() != null ? !getBasketId().equals(that.getBasketId()) : that.getBasketId() != null) {
        return false;
      }
      if (arguments.containsKey("isFromOnBoarding") != that.arguments.containsKey("isFromOnBoarding")) {
        return false;
      }
      if (getIsFromOnBoarding() != that.getIsFromOnBoarding()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Folds the same fields with 31 as the multiplier, and uses Arrays.hashCode for playerIds so
      // arrays with equal elements hash the same. Key presence is not folded in, so the two
      // objects in the example above share a hash while not being equal.
      int result = 1;
      result = 31 * result + (getSessionMode() != null ? getSessionMode().hashCode() : 0);
      result = 31 * result + (getMultiPlayer() != null ? getMultiPlayer().hashCode() : 0);
      result = 31 * result + (getPersistence() ? 1 : 0);
      result = 31 * result + (getChallengeId() != null ? getChallengeId().hashCode() : 0);
      result = 31 * result + java.util.Arrays.hashCode(getPlayerIds());
      result = 31 * result + (getBasketId() != null ? getBasketId().hashCode() : 0);
      result = 31 * result + (getIsFromOnBoarding() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionWeeklyChallengeFragmentToGameIntroCarouselFragment(actionId=" + getActionId() + "){"
          + "sessionMode=" + getSessionMode()
          + ", multiPlayer=" + getMultiPlayer()
          + ", persistence=" + getPersistence()
          + ", challengeId=" + getChallengeId()
          + ", playerIds=" + getPlayerIds()
          + ", basketId=" + getBasketId()
          + ", isFromOnBoarding=" + getIsFromOnBoarding()
          + "}";
    }
  }
}
