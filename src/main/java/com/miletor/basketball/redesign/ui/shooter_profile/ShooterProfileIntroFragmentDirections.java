/*
 * Builds navigation directions from the shooter profile intro screen to the game intro carousel.
 * Each direction carries a required session mode plus optional settings, which the Navigation
 * component reads through getArguments and getActionId. A static factory creates the direction
 * object, and callers can then chain setters that write into one per-instance HashMap keyed by
 * argument name. getArguments turns that map into a Bundle and fills defaults for keys that were
 * never set. equals and hashCode work from the same map, so two directions built with the same
 * calls compare equal.
 */
package com.miletor.basketball.redesign.ui.shooter_profile;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.miletor.basketball.NavigationHomeDirections;
import com.miletor.basketball.R;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds only static factories; the private constructor below keeps it from being instantiated.
 */
public class ShooterProfileIntroFragmentDirections {
  private ShooterProfileIntroFragmentDirections() {
  }

  /**
   * The only required argument is the session mode, and the optional ones are added by chaining
   * setters on the returned object before it is handed to navigation.
   */
  @NonNull
  public static ActionShooterProfileIntroFragmentToGameIntroCarouselFragment actionShooterProfileIntroFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    return new ActionShooterProfileIntroFragmentToGameIntroCarouselFragment(sessionMode);
  }

  /**
   * Passes the session mode unchanged to the shared home-graph action, so this screen can also
   * reach the carousel through the weekly-challenge action type.
   */
  @NonNull
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }

  public static class ActionShooterProfileIntroFragmentToGameIntroCarouselFragment implements NavDirections {
    /**
     * Only keys that were set explicitly are present, and that presence decides defaults in
     * getArguments and the getters and is compared in equals. The raw type stores values as
     * Object, so each read casts them back.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionShooterProfileIntroFragmentToGameIntroCarouselFragment(@NonNull String sessionMode) {
      // The annotation does not stop a null at runtime, so this check does. Because the
      // constructor always puts the key, every instance made through the factory has a sessionMode
      // entry.
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
    }

    /**
     * Overrides the "single" value that getArguments uses when this is never called.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public ActionShooterProfileIntroFragmentToGameIntroCarouselFragment setMultiPlayer(
        @NonNull String multiPlayer) {
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("multiPlayer", multiPlayer);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionShooterProfileIntroFragmentToGameIntroCarouselFragment setSessionMode(
        @NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      return this;
    }

    /**
     * The boolean is boxed on insertion and unboxed by the casts in getArguments and
     * getPersistence. Once set, even to true, the key is present.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public ActionShooterProfileIntroFragmentToGameIntroCarouselFragment setPersistence(
        boolean persistence) {
      this.arguments.put("persistence", persistence);
      return this;
    }

    /**
     * A null here is still stored, so the key becomes present. For example, setChallengeId(null)
     * produces the same Bundle as never calling it, but equals treats the two objects as
     * different.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public ActionShooterProfileIntroFragmentToGameIntroCarouselFragment setChallengeId(
        @Nullable String challengeId) {
      this.arguments.put("challengeId", challengeId);
      return this;
    }

    /**
     * The map keeps the caller's array reference rather than a copy, so edits to that array before
     * getArguments runs show up in the Bundle.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public ActionShooterProfileIntroFragmentToGameIntroCarouselFragment setPlayerIds(
        @Nullable String[] playerIds) {
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionShooterProfileIntroFragmentToGameIntroCarouselFragment setBasketId(
        @Nullable String basketId) {
      this.arguments.put("basketId", basketId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionShooterProfileIntroFragmentToGameIntroCarouselFragment setIsFromOnBoarding(
        boolean isFromOnBoarding) {
      this.arguments.put("isFromOnBoarding", isFromOnBoarding);
      return this;
    }

    /**
     * Defaults are applied only here: multiPlayer becomes "single", persistence true,
     * isFromOnBoarding false, and challengeId, playerIds and basketId null. Apart from
     * getPersistence and getIsFromOnBoarding, the getters read the raw map and see none of these
     * defaults.
     */
    @NonNull
    @Override
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // sessionMode has no else branch because the constructor guarantees the key is already
      // present.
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
        // This cast relies on the setter having stored a Boolean; any other value type under this
        // key would throw ClassCastException.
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
        __result.putBoolean("isFromOnBoarding", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // The Navigation component uses this resource id to pick the action from the graph, and
      // equals and hashCode include it as well.
      return R.id.action_shooterProfileIntroFragment_to_gameIntroCarouselFragment;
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
      // Falls back to the same true default that getArguments applies, so this getter and the
      // Bundle agree.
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
      // Mirrors the false default in getArguments.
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
      ActionShooterProfileIntroFragmentToGameIntroCarouselFragment that = (ActionShooterProfileIntroFragmentToGameIntroCarouselFragment) object;
      if (arguments.containsKey("sessionMode") != that.arguments.containsKey("sessionMode")) {
        return false;
      }
      // This is a null-aware comparison, so it handles the case where a map value is null on
      // either side.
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
      // Arrays use Object.equals here, so two separate arrays holding the same ids are not equal.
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
      // Arrays.hashCode returns 0 for a null array, so this line needs no separate null check.
      result = 31 * result + Arrays.hashCode(getPlayerIds());
      result = 31 * result + (getBasketId() != null ? getBasketId().hashCode() : 0);
      result = 31 * result + (getIsFromOnBoarding() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Built from the getters, so persistence and isFromOnBoarding show their defaults, while an
      // unset multiPlayer prints null and playerIds prints as an array reference.
      return "ActionShooterProfileIntroFragmentToGameIntroCarouselFragment(actionId=" + getActionId() + "){"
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
