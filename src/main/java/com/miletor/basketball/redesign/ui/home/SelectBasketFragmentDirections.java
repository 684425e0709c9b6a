/*
 * Provides the navigation actions that lead from the select-basket screen to the game intro
 * carousel, each carrying its arguments in a HashMap keyed by argument name. One factory delegates
 * to NavigationHomeDirections for a shared action. The other builds the local action class, which
 * takes sessionMode up front and the optional arguments through chained setters. getArguments
 * turns the map into a Bundle with defaults for anything unset, and getActionId names the action
 * resource; navigation reads both when the action is used.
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

public class SelectBasketFragmentDirections {
  /**
   * Not instantiable; only the static factories are meant to be called.
   */
  private SelectBasketFragmentDirections() {
  }

  @NonNull
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    // Hands off to NavigationHomeDirections, so the returned type and its action id come from
    // there.
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }

  @NonNull
  public static ActionSelectBasketFragmentToGameIntroCarouselFragment actionSelectBasketFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    // Returns a fresh action that holds only sessionMode; the caller chains setters for the rest.
    return new ActionSelectBasketFragmentToGameIntroCarouselFragment(sessionMode);
  }

  public static class ActionSelectBasketFragmentToGameIntroCarouselFragment implements NavDirections {
    /**
     * Holds only the arguments set so far; getArguments and two of the getters supply defaults for
     * missing keys.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionSelectBasketFragmentToGameIntroCarouselFragment(@NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSelectBasketFragmentToGameIntroCarouselFragment setSessionMode(
        @NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSelectBasketFragmentToGameIntroCarouselFragment setMultiPlayer(
        @NonNull String multiPlayer) {
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("multiPlayer", multiPlayer);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSelectBasketFragmentToGameIntroCarouselFragment setPersistence(
        boolean persistence) {
      this.arguments.put("persistence", persistence);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSelectBasketFragmentToGameIntroCarouselFragment setChallengeId(
        @Nullable String challengeId) {
      this.arguments.put("challengeId", challengeId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSelectBasketFragmentToGameIntroCarouselFragment setPlayerIds(
        @Nullable String[] playerIds) {
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSelectBasketFragmentToGameIntroCarouselFragment setBasketId(
        @Nullable String basketId) {
      // Null is stored as a present value. An unset basketId is also written as null by
      // getArguments, so the resulting Bundle looks the same either way.
      this.arguments.put("basketId", basketId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSelectBasketFragmentToGameIntroCarouselFragment setIsFromOnBoarding(
        boolean isFromOnBoarding) {
      this.arguments.put("isFromOnBoarding", isFromOnBoarding);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("sessionMode")) {
        String sessionMode = (String) arguments.get("sessionMode");
        __result.putString("sessionMode", sessionMode);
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
        __result.putString("challengeId",  null);
      }
      if (arguments.containsKey("playerIds")) {
        String[] playerIds = (String[]) arguments.get("playerIds");
        __result.putStringArray("playerIds", playerIds);
      } else {
        __result.putStringArray("playerIds",  null);
      }
      if (arguments.containsKey("basketId")) {
        String basketId = (String) arguments.get("basketId");
        __result.putString("basketId", basketId);
      } else {
        __result.putString("basketId",  null);
      }
      if (arguments.containsKey("isFromOnBoarding")) {
        boolean isFromOnBoarding = (boolean) arguments.get("isFromOnBoarding");
        __result.putBoolean("isFromOnBoarding", isFromOnBoarding);
      } else {
        __result.putBoolean("isFromOnBoarding", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // Identifies this action among the navigation resources; it also takes part in equals and
      // hashCode.
      return R.id.action_selectBasketFragment_to_gameIntroCarouselFragment;
    }

    @SuppressWarnings("unchecked")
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
      // Applies the same default of true that getArguments writes, so this getter and the Bundle
      // agree when persistence was never set.
      return arguments.containsKey("persistence") ? (boolean) arguments.get("persistence") : true;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getChallengeId() {
      return (String) arguments.get("challengeId");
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

    @SuppressWarnings("unchecked")
    public boolean getIsFromOnBoarding() {
      // Defaults to false when unset, matching what getArguments writes.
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
      ActionSelectBasketFragmentToGameIntroCarouselFragment that = (ActionSelectBasketFragmentToGameIntroCarouselFragment) object;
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
      int result = 1;
      result = 31 * result + (getSessionMode() != null ? getSessionMode().hashCode() : 0);
      result = 31 * result + (getMultiPlayer() != null ? getMultiPlayer().hashCode() : 0);
      result = 31 * result + (getPersistence() ? 1 : 0);
      result = 31 * result + (getChallengeId() != null ? getChallengeId().hashCode() : 0);
      result = 31 * result + Arrays.hashCode(getPlayerIds());
      result = 31 * result + (getBasketId() != null ? getBasketId().hashCode() : 0);
      result = 31 * result + (getIsFromOnBoarding() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Puts the action id first, then lists the argument values through the getters, so an unset
      // persistence or isFromOnBoarding shows its default.
      return "ActionSelectBasketFragmentToGameIntroCarouselFragment(actionId=" + getActionId() + "){"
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
