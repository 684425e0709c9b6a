/*
 * Produces the navigation requests that leave the court-calibration screen. The local action to
 * the game intro carousel requires a non-null sessionMode and accepts six optional arguments
 * through chained setters, each stored in a raw HashMap under its name. getArguments converts that
 * map into a Bundle and writes a default for every optional argument never set, so all seven keys
 * reach the destination. equals and hashCode compare the map contents plus the action id. The last
 * factory forwards sessionMode to NavigationHomeDirections for the shared action.
 */
package com.miletor.basketball.redesign.ui.home;

import android.os.Bundle;

import com.miletor.basketball.NavigationHomeDirections;
import com.miletor.basketball.R;

import java.util.HashMap;

import androidx.navigation.NavDirections;

public class CalibrateCourtFragmentDirections {
  private CalibrateCourtFragmentDirections() {
  }

  /**
   * Throws IllegalArgumentException for a null sessionMode, through the action's constructor.
   */
  public static ActionCalibrateCourtFragmentToGameIntroCarouselFragment actionCalibrateCourtFragmentToGameIntroCarouselFragment(
      String sessionMode) {
    return new ActionCalibrateCourtFragmentToGameIntroCarouselFragment(sessionMode);
  }

  /**
   * Returns the shared action from NavigationHomeDirections, built from the same sessionMode
   * unchanged.
   */
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }

  public static class ActionCalibrateCourtFragmentToGameIntroCarouselFragment implements NavDirections {
    /**
     * Holds only the arguments set so far; defaults are applied later, in getArguments and in the
     * boolean getters.
     */
    private final HashMap arguments = new HashMap();

    /**
     * Private, so instances come only from the static factory, which guarantees a non-null
     * sessionMode.
     */
    private ActionCalibrateCourtFragmentToGameIntroCarouselFragment(String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
    }

    /**
     * Setters return this so calls can be chained after the factory.
     */
    public ActionCalibrateCourtFragmentToGameIntroCarouselFragment setSessionMode(
        String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      return this;
    }

    /**
     * Unlike the other optional string arguments, multiPlayer refuses null.
     */
    public ActionCalibrateCourtFragmentToGameIntroCarouselFragment setMultiPlayer(
        String multiPlayer) {
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("multiPlayer", multiPlayer);
      return this;
    }

    /**
     * A primitive needs no null check; the value is boxed into the map as a Boolean.
     */
    public ActionCalibrateCourtFragmentToGameIntroCarouselFragment setPersistence(
        boolean persistence) {
      this.arguments.put("persistence", persistence);
      return this;
    }

    /**
     * Accepts null; a stored null is written to the bundle as null, the same as leaving it unset.
     */
    public ActionCalibrateCourtFragmentToGameIntroCarouselFragment setChallengeId(
        String challengeId) {
      this.arguments.put("challengeId", challengeId);
      return this;
    }

    /**
     * The array reference is stored as given, with no null check.
     */
    public ActionCalibrateCourtFragmentToGameIntroCarouselFragment setPlayerIds(
        String[] playerIds) {
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    public ActionCalibrateCourtFragmentToGameIntroCarouselFragment setBasketId(
        String basketId) {
      this.arguments.put("basketId", basketId);
      return this;
    }

    public ActionCalibrateCourtFragmentToGameIntroCarouselFragment setIsFromOnBoarding(
        boolean isFromOnBoarding) {
      this.arguments.put("isFromOnBoarding", isFromOnBoarding);
      return this;
    }

    @Override
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Always true, since the constructor and setSessionMode both require sessionMode.
      if (arguments.containsKey("sessionMode")) {
        String sessionMode = (String) arguments.get("sessionMode");
        __result.putString("sessionMode", sessionMode);
      }
      if (arguments.containsKey("multiPlayer")) {
        String multiPlayer = (String) arguments.get("multiPlayer");
        __result.putString("multiPlayer", multiPlayer);
      } else {
        // multiPlayer defaults to "single" in the bundle, while getMultiPlayer returns null when
        // it was never set.
        __result.putString("multiPlayer", "single");
      }
      if (arguments.containsKey("persistence")) {
        boolean persistence = (boolean) arguments.get("persistence");
        __result.putBoolean("persistence", persistence);
      } else {
        // persistence defaults to true here, the same default that getPersistence returns.
        __result.putBoolean("persistence", true);
      }
      if (arguments.containsKey("challengeId")) {
        String challengeId = (String) arguments.get("challengeId");
        __result.putString("challengeId", challengeId);
      } else {
        // challengeId, playerIds and basketId are written as null when unset, so their keys still
        // appear in the bundle.
        __result.putString("challengeId", null);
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
      if (arguments.containsKey("isFromOnBoarding")) {
        boolean isFromOnBoarding = (boolean) arguments.get("isFromOnBoarding");
        __result.putBoolean("isFromOnBoarding", isFromOnBoarding);
      } else {
        // isFromOnBoarding defaults to false, matching getIsFromOnBoarding.
        __result.putBoolean("isFromOnBoarding", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // The action id paired with the bundle from getArguments when this request is navigated.
      return R.id.action_calibrateCourtFragment_to_gameIntroCarouselFragment;
    }

    public String getSessionMode() {
      // Never null for actions from this class, since construction and setSessionMode both reject
      // null.
      return (String) arguments.get("sessionMode");
    }

    public String getMultiPlayer() {
      return (String) arguments.get("multiPlayer");
    }

    /**
     * Falls back to true when persistence was never set; otherwise the map value is unboxed from
     * Boolean.
     */
    public boolean getPersistence() {
      return arguments.containsKey("persistence") ? (boolean) arguments.get("persistence") : true;
    }

    public String getChallengeId() {
      return (String) arguments.get("challengeId");
    }

    public String[] getPlayerIds() {
      return (String[]) arguments.get("playerIds");
    }

    public String getBasketId() {
      return (String) arguments.get("basketId");
    }

    public boolean getIsFromOnBoarding() {
      // Returns false when isFromOnBoarding was never set.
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
      ActionCalibrateCourtFragmentToGameIntroCarouselFragment that = (ActionCalibrateCourtFragmentToGameIntroCarouselFragment)object;
      // Each argument is compared first by key presence and then by value, so an explicitly set
      // default differs from an unset one. For example, setPersistence(true) makes an action
      // unequal to an otherwise identical one without that call.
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
      // Equal arguments are not enough; the action ids must match as well.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Fields are folded in declaration order with 31 as the multiplier. With only sessionMode
      // "a" set, the result is 128, then 3968 after a null multiPlayer, then 123009 once the
      // default persistence adds 1.
      result = 31 * result + (getSessionMode() != null ? getSessionMode().hashCode() : 0);
      result = 31 * result + (getMultiPlayer() != null ? getMultiPlayer().hashCode() : 0);
      result = 31 * result + (getPersistence() ? 1 : 0);
      result = 31 * result + (getChallengeId() != null ? getChallengeId().hashCode() : 0);
      // Arrays.hashCode hashes the array's contents and gives 0 for null.
      result = 31 * result + java.util.Arrays.hashCode(getPlayerIds());
      result = 31 * result + (getBasketId() != null ? getBasketId().hashCode() : 0);
      result = 31 * result + (getIsFromOnBoarding() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionCalibrateCourtFragmentToGameIntroCarouselFragment(actionId=" + getActionId() + "){"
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
