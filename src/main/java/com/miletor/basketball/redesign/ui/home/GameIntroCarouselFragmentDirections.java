/*
 * Supplies the navigation actions that leave the game intro carousel. One factory builds a
 * shoot-session action from the two required strings. Callers may chain setters on that action for
 * the optional arguments, and navigation reads getActionId and getArguments from it. The other
 * factory passes sessionMode to NavigationHomeDirections and returns that object unchanged. The
 * action keeps only the arguments that were set and supplies defaults when it builds its Bundle.
 */
package com.miletor.basketball.redesign.ui.home;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miletor.basketball.NavigationHomeDirections;
import com.miletor.basketball.R;

import java.util.Arrays;
import java.util.HashMap;

import androidx.navigation.NavDirections;

public class GameIntroCarouselFragmentDirections {
  /**
   * The private constructor leaves the static factories as the only entry points.
   */
  private GameIntroCarouselFragmentDirections() {
  }

  /**
   * The action's constructor checks both values for null and throws IllegalArgumentException on a
   * null.
   */
  @NonNull
  public static ActionGameIntroCarouselFragmentToShootSessionFragment actionGameIntroCarouselFragmentToShootSessionFragment(
      @NonNull String sessionMode, @NonNull String displayName) {
    return new ActionGameIntroCarouselFragmentToShootSessionFragment(sessionMode, displayName);
  }

  /**
   * Delegates to NavigationHomeDirections with the same sessionMode and returns its result
   * unchanged.
   */
  @NonNull
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }

  /**
   * Describes navigation to the shoot session screen with eight arguments. Its setters change this
   * object in place and return it, so equals and hashCode change as setters are called.
   */
  public static class ActionGameIntroCarouselFragmentToShootSessionFragment implements NavDirections {
    /**
     * Holds only the arguments that were set. Optional ones left unset are absent here and get
     * their defaults in getArguments.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionGameIntroCarouselFragmentToShootSessionFragment(@NonNull String sessionMode,
        @NonNull String displayName) {
      // Each required value is checked before it is stored, so every constructed action holds
      // non-null sessionMode and displayName entries.
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("displayName", displayName);
    }

    /**
     * sessionMode, displayName and multiPlayer reject null in their setters, just as the
     * constructor does.
     */
    @NonNull
    public ActionGameIntroCarouselFragmentToShootSessionFragment setSessionMode(
        @NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      return this;
    }

    @NonNull
    public ActionGameIntroCarouselFragmentToShootSessionFragment setDisplayName(
        @NonNull String displayName) {
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("displayName", displayName);
      return this;
    }

    @NonNull
    public ActionGameIntroCarouselFragmentToShootSessionFragment setMultiPlayer(
        @NonNull String multiPlayer) {
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("multiPlayer", multiPlayer);
      return this;
    }

    @NonNull
    public ActionGameIntroCarouselFragmentToShootSessionFragment setPersistence(boolean persistence) {
      this.arguments.put("persistence", persistence);
      return this;
    }

    @NonNull
    public ActionGameIntroCarouselFragmentToShootSessionFragment setChallengeId(
        @Nullable String challengeId) {
      this.arguments.put("challengeId", challengeId);
      return this;
    }

    @NonNull
    public ActionGameIntroCarouselFragmentToShootSessionFragment setIsFromOnBoarding(
        boolean isFromOnBoarding) {
      this.arguments.put("isFromOnBoarding", isFromOnBoarding);
      return this;
    }

    @NonNull
    public ActionGameIntroCarouselFragmentToShootSessionFragment setPlayerIds(
        @Nullable String[] playerIds) {
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    @NonNull
    public ActionGameIntroCarouselFragmentToShootSessionFragment setBasketId(
        @Nullable String basketId) {
      this.arguments.put("basketId", basketId);
      return this;
    }

    /**
     * Builds a fresh Bundle on each call. sessionMode and displayName are written when present,
     * which the constructor guarantees. Other absent keys get defaults: multiPlayer "single",
     * persistence true, isFromOnBoarding false, and null for challengeId, playerIds and basketId.
     * Example: an action made with only the two required values yields a Bundle holding all eight
     * keys.
     */
    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("sessionMode")) {
        String sessionMode = (String) arguments.get("sessionMode");
        __result.putString("sessionMode", sessionMode);
      }
      if (arguments.containsKey("displayName")) {
        String displayName = (String) arguments.get("displayName");
        __result.putString("displayName", displayName);
      }
      if (arguments.containsKey("multiPlayer")) {
        String multiPlayer = (String) arguments.get("multiPlayer");
        __result.putString("multiPlayer", multiPlayer);
      } else {
        __result.putString("multiPlayer", "single");
      }
      if (arguments.containsKey("persistence")) {
        boolean persistence = (boolean) arguments.get("persistence");
        __result.putBoolean("persistence", persistence);
      } else {
        __result.putBoolean("persistence", true);
      }
      if (arguments.containsKey("challengeId")) {
        String challengeId = (String) arguments.get("challengeId");
        __result.putString("challengeId", challengeId);
      } else {
        __result.putString("challengeId", null);
      }
      if (arguments.containsKey("isFromOnBoarding")) {
        boolean isFromOnBoarding = (boolean) arguments.get("isFromOnBoarding");
        __result.putBoolean("isFromOnBoarding", isFromOnBoarding);
      } else {
        __result.putBoolean("isFromOnBoarding", false);
      }
      if (arguments.containsKey("playerIds")) {
        String[] playerIds = (String[]) arguments.get("playerIds");
        __result.putStringArray("playerIds", playerIds);
      } else {
        __result.putStringArray("playerIds", null);
      }
      if (arguments.containsKey("basketId")) {
        String basketId = (String) arguments.get("basketId");
        __result.putString("basketId", basketId);
      } else {
        __result.putString("basketId", null);
      }
      return __result;
    }

    /**
     * Returns the navigation graph resource id that equals, hashCode and toString also fold in.
     */
    @Override
    public int getActionId() {
      return R.id.action_gameIntroCarouselFragment_to_shootSessionFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getSessionMode() {
      return (String) arguments.get("sessionMode");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getDisplayName() {
      return (String) arguments.get("displayName");
    }

    /**
     * Reads the map with no default. The "single" default is applied only inside getArguments.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public String getMultiPlayer() {
      return (String) arguments.get("multiPlayer");
    }

    /**
     * Falls back to true when the key is unset, so it never unboxes a missing entry.
     * getIsFromOnBoarding does the same with false.
     */
    @SuppressWarnings("unchecked")
    public boolean getPersistence() {
      return arguments.containsKey("persistence") ? (boolean) arguments.get("persistence") : true;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getChallengeId() {
      return (String) arguments.get("challengeId");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsFromOnBoarding() {
      return arguments.containsKey("isFromOnBoarding") ? (boolean) arguments.get("isFromOnBoarding") : false;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String[] getPlayerIds() {
      return (String[]) arguments.get("playerIds");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getBasketId() {
      return (String) arguments.get("basketId");
    }

    /**
     * Compares the presence and value of each argument in the same order as getArguments, then the
     * action id. playerIds goes through the array's own equals, which compares references.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionGameIntroCarouselFragmentToShootSessionFragment that = (ActionGameIntroCarouselFragmentToShootSessionFragment) object;
      if (arguments.containsKey("sessionMode") != that.arguments.containsKey("sessionMode")) {
        return false;
      }
      if (getSessionMode() != null ? !getSessionMode().equals(that.getSessionMode()) : that.getSessionMode() != null) {
        return false;
      }
      if (arguments.containsKey("displayName") != that.arguments.containsKey("displayName")) {
        return false;
      }
      if (getDisplayName() != null ? !getDisplayName().equals(that.getDisplayName()) : that.getDisplayName() != null) {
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
      if (arguments.containsKey("isFromOnBoarding") != that.arguments.containsKey("isFromOnBoarding")) {
        return false;
      }
      if (getIsFromOnBoarding() != that.getIsFromOnBoarding()) {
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
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    /**
     * Combines the eight arguments in the order that equals uses, then the action id, with
     * multiplier 31. Unset booleans hash through their getter defaults, so an unset persistence
     * adds 1, and an unset isFromOnBoarding adds 0.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getSessionMode() != null ? getSessionMode().hashCode() : 0);
      result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
      result = 31 * result + (getMultiPlayer() != null ? getMultiPlayer().hashCode() : 0);
      result = 31 * result + (getPersistence() ? 1 : 0);
      result = 31 * result + (getChallengeId() != null ? getChallengeId().hashCode() : 0);
      result = 31 * result + (getIsFromOnBoarding() ? 1 : 0);
      result = 31 * result + Arrays.hashCode(getPlayerIds());
      result = 31 * result + (getBasketId() != null ? getBasketId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    /**
     * Prefixes the action id and reads every argument through its getter. Unset flags therefore
     * show their defaults, and unset strings show null.
     */
    @Override
    public String toString() {
      return "ActionGameIntroCarouselFragmentToShootSessionFragment(actionId=" + getActionId() + "){"
          + "sessionMode=" + getSessionMode()
          + ", displayName=" + getDisplayName()
          + ", multiPlayer=" + getMultiPlayer()
          + ", persistence=" + getPersistence()
          + ", challengeId=" + getChallengeId()
          + ", isFromOnBoarding=" + getIsFromOnBoarding()
          + ", playerIds=" + getPlayerIds()
          + ", basketId=" + getBasketId()
          + "}";
    }
  }
}
