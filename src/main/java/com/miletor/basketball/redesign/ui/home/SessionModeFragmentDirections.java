/*
 * Builds the navigation requests that leave the session-mode screen. Static factories create one
 * of three action objects, or delegate one request to NavigationHomeDirections, and each action
 * keeps its arguments in a private name-to-value map. Callers chain setters to add optional
 * values; the navigation library then reads getActionId for the destination and getArguments for
 * the Bundle to pass. getArguments fills defaults for keys never set ("single" for multiPlayer,
 * true for persistence, null for the nullable ids, false for isFromOnBoarding), while most typed
 * getters read the map directly. equals and hashCode combine the argument values with the action
 * id.
 */
package com.miletor.basketball.redesign.ui.home;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.miletor.basketball.NavigationHomeDirections;
import com.miletor.basketball.R;

import java.util.HashMap;

public class SessionModeFragmentDirections {
  /**
   * No instances are created; all entry points are static.
   */
  private SessionModeFragmentDirections() {
  }

  @NonNull
  public static ActionSessionModeFragmentToGameIntroCarouselFragment actionSessionModeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    // The required sessionMode is null-checked in the action's constructor, so a null here throws
    // IllegalArgumentException.
    return new ActionSessionModeFragmentToGameIntroCarouselFragment(sessionMode);
  }

  @NonNull
  public static ActionSessionModeFragmentToSelectBasketFragment actionSessionModeFragmentToSelectBasketFragment(
      @NonNull String sessionMode, @NonNull String displayName) {
    // Both required strings are checked in the constructor; either being null throws before the
    // action exists.
    return new ActionSessionModeFragmentToSelectBasketFragment(sessionMode, displayName);
  }

  @NonNull
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      @NonNull String sessionMode) {
    // Delegates to the shared NavigationHomeDirections factory and returns its nested type, not
    // one of the types declared below.
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }

  @NonNull
  public static ActionSessionModeFragmentToAddPlayersFragment actionSessionModeFragmentToAddPlayersFragment(
      @NonNull String menuItem) {
    // Only menuItem is required for this action; it has no optional arguments.
    return new ActionSessionModeFragmentToAddPlayersFragment(menuItem);
  }

  /**
   * Action toward the game intro carousel; sessionMode is required and six further arguments are
   * optional, each entering the map only when its setter runs.
   */
  public static class ActionSessionModeFragmentToGameIntroCarouselFragment implements NavDirections {
    @NonNull
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionSessionModeFragmentToGameIntroCarouselFragment(@NonNull String sessionMode) {
      // The constructor is private, reached only through the static factory, so this check guards
      // every instance's sessionMode.
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToGameIntroCarouselFragment setSessionMode(
        @NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToGameIntroCarouselFragment setMultiPlayer(
        @NonNull String multiPlayer) {
      // multiPlayer rejects null, unlike challengeId, playerIds and basketId, which accept it.
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("multiPlayer", multiPlayer);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToGameIntroCarouselFragment setPersistence(boolean persistence) {
      // Once stored, the key counts as set even if the value equals the true default, which
      // matters to equals.
      this.arguments.put("persistence", persistence);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToGameIntroCarouselFragment setChallengeId(
        @Nullable String challengeId) {
      this.arguments.put("challengeId", challengeId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToGameIntroCarouselFragment setPlayerIds(
        @Nullable String[] playerIds) {
      // The caller's array reference is stored as given; later changes to that array show up in
      // getArguments.
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToGameIntroCarouselFragment setBasketId(
        @Nullable String basketId) {
      this.arguments.put("basketId", basketId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToGameIntroCarouselFragment setIsFromOnBoarding(
        boolean isFromOnBoarding) {
      this.arguments.put("isFromOnBoarding", isFromOnBoarding);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Always present, because the constructor and setSessionMode both store it.
      if (arguments.containsKey("sessionMode")) {
        String sessionMode = (String) arguments.get("sessionMode");
        __result.putString("sessionMode", sessionMode);
      }
      if (arguments.containsKey("multiPlayer")) {
        String multiPlayer = (String) arguments.get("multiPlayer");
        __result.putString("multiPlayer", multiPlayer);
      } else {
        // With only sessionMode "x" set, the Bundle holds sessionMode "x", multiPlayer "single",
        // persistence true, challengeId, playerIds and basketId null, and isFromOnBoarding false.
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
        // The null is still put under its key, so the receiving side finds every optional key
        // present.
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
      // Resource id of this action in the navigation graph; the navigation library uses it to pick
      // the destination.
      return R.id.action_sessionModeFragment_to_gameIntroCarouselFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getSessionMode() {
      return (String) arguments.get("sessionMode");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMultiPlayer() {
      // Returns null until setMultiPlayer is called; the "single" default appears only in the
      // Bundle from getArguments.
      return (String) arguments.get("multiPlayer");
    }

    @SuppressWarnings("unchecked")
    public boolean getPersistence() {
      // Unboxes the stored Boolean, which is in the map only after setPersistence. Until then the
      // true default is returned.
      return !arguments.containsKey("persistence") || (boolean) arguments.get("persistence");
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
      // Stored only after setIsFromOnBoarding. Until then the false default is returned.
      return arguments.containsKey("isFromOnBoarding") && (boolean) arguments.get("isFromOnBoarding");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSessionModeFragmentToGameIntroCarouselFragment that = (ActionSessionModeFragmentToGameIntroCarouselFragment) object;
      // Presence is compared before value for each argument, so two actions differ if only one of
      // them called a setter.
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
      // An action that called setPersistence(true) is not equal to one that never set it, although
      // both getPersistence calls return true.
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
      // Presence of playerIds is checked just above, so a set-but-null array and an unset one are
      // still told apart.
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
      // Both objects are of the same class by now and getActionId returns a constant, so this
      // check holds whenever it is reached.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Built from getter results only, not key presence, so actions that equals tells apart can
      // share a hash code, as with persistence set to true versus unset.
      result = 31 * result + (getSessionMode() != null ? getSessionMode().hashCode() : 0);
      result = 31 * result + (getMultiPlayer() != null ? getMultiPlayer().hashCode() : 0);
      result = 31 * result + (getPersistence() ? 1 : 0);
      result = 31 * result + (getChallengeId() != null ? getChallengeId().hashCode() : 0);
      // Hashes the array contents; a null array contributes 0.
      result = 31 * result + java.util.Arrays.hashCode(getPlayerIds());
      result = 31 * result + (getBasketId() != null ? getBasketId().hashCode() : 0);
      result = 31 * result + (getIsFromOnBoarding() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Shows getter values, so defaulted booleans appear as their defaults while unset
      // multiPlayer shows as null.
      return "ActionSessionModeFragmentToGameIntroCarouselFragment(actionId=" + getActionId() + "){"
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

  /**
   * Action toward basket selection; sessionMode and displayName are required, and only
   * multiPlayer, persistence, challengeId and playerIds are optional.
   */
  public static class ActionSessionModeFragmentToSelectBasketFragment implements NavDirections {
    @NonNull
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionSessionModeFragmentToSelectBasketFragment(@NonNull String sessionMode,
        @NonNull String displayName) {
      // Both values are checked before either is stored, so a failed call leaves no partial map.
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      this.arguments.put("displayName", displayName);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToSelectBasketFragment setSessionMode(
        @NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToSelectBasketFragment setDisplayName(
        @NonNull String displayName) {
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("displayName", displayName);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToSelectBasketFragment setMultiPlayer(
        @NonNull String multiPlayer) {
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("multiPlayer", multiPlayer);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToSelectBasketFragment setPersistence(boolean persistence) {
      this.arguments.put("persistence", persistence);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToSelectBasketFragment setChallengeId(
        @Nullable String challengeId) {
      this.arguments.put("challengeId", challengeId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToSelectBasketFragment setPlayerIds(
        @Nullable String[] playerIds) {
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("sessionMode")) {
        String sessionMode = (String) arguments.get("sessionMode");
        __result.putString("sessionMode", sessionMode);
      }
      // Always present, because the constructor stores it along with sessionMode.
      if (arguments.containsKey("displayName")) {
        String displayName = (String) arguments.get("displayName");
        __result.putString("displayName", displayName);
      }
      if (arguments.containsKey("multiPlayer")) {
        String multiPlayer = (String) arguments.get("multiPlayer");
        __result.putString("multiPlayer", multiPlayer);
      } else {
        // Same defaults as the carousel action: "single" for multiPlayer, true for persistence and
        // null for the nullable ids.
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
      if (arguments.containsKey("playerIds")) {
        String[] playerIds = (String[]) arguments.get("playerIds");
        __result.putStringArray("playerIds", playerIds);
      } else {
        __result.putStringArray("playerIds", null);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // Resource id of the basket-selection action in the navigation graph.
      return R.id.action_sessionModeFragment_to_selectBasketFragment;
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

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMultiPlayer() {
      return (String) arguments.get("multiPlayer");
    }

    @SuppressWarnings("unchecked")
    public boolean getPersistence() {
      // Returns the true default until setPersistence stores a value, matching the Bundle from
      // getArguments.
      return !arguments.containsKey("persistence") || (boolean) arguments.get("persistence");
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

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSessionModeFragmentToSelectBasketFragment that = (ActionSessionModeFragmentToSelectBasketFragment) object;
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
      // Presence is compared before value here too, so an explicitly set true and an unset
      // persistence are unequal.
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
      // Same class means the same constant id, so this comparison passes whenever it is reached.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Combines the getter values in field order with multiplier 31, ending with the action id.
      result = 31 * result + (getSessionMode() != null ? getSessionMode().hashCode() : 0);
      result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
      result = 31 * result + (getMultiPlayer() != null ? getMultiPlayer().hashCode() : 0);
      result = 31 * result + (getPersistence() ? 1 : 0);
      result = 31 * result + (getChallengeId() != null ? getChallengeId().hashCode() : 0);
      result = 31 * result + java.util.Arrays.hashCode(getPlayerIds());
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSessionModeFragmentToSelectBasketFragment(actionId=" + getActionId() + "){"
          + "sessionMode=" + getSessionMode()
          + ", displayName=" + getDisplayName()
          + ", multiPlayer=" + getMultiPlayer()
          + ", persistence=" + getPersistence()
          + ", challengeId=" + getChallengeId()
          + ", playerIds=" + getPlayerIds()
          + "}";
    }
  }

  /**
   * Action toward adding players; it carries only the required menuItem and adds no defaulted keys
   * to its Bundle.
   */
  public static class ActionSessionModeFragmentToAddPlayersFragment implements NavDirections {
    @NonNull
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionSessionModeFragmentToAddPlayersFragment(@NonNull String menuItem) {
      // The constructor is private and reached through the static factory, so every instance
      // starts with a non-null menuItem.
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("menuItem", menuItem);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionSessionModeFragmentToAddPlayersFragment setMenuItem(@NonNull String menuItem) {
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("menuItem", menuItem);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Always true for a constructed action, so the Bundle always holds menuItem.
      if (arguments.containsKey("menuItem")) {
        String menuItem = (String) arguments.get("menuItem");
        __result.putString("menuItem", menuItem);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // Resource id of the add-players action in the navigation graph.
      return R.id.action_sessionModeFragment_to_addPlayersFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMenuItem() {
      return (String) arguments.get("menuItem");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSessionModeFragmentToAddPlayersFragment that = (ActionSessionModeFragmentToAddPlayersFragment) object;
      // Presence and value of menuItem are compared first, then the action id.
      if (arguments.containsKey("menuItem") != that.arguments.containsKey("menuItem")) {
        return false;
      }
      if (getMenuItem() != null ? !getMenuItem().equals(that.getMenuItem()) : that.getMenuItem() != null) {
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
      // Two actions with equal menuItem strings always get equal hash codes, since the action id
      // is a constant.
      result = 31 * result + (getMenuItem() != null ? getMenuItem().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSessionModeFragmentToAddPlayersFragment(actionId=" + getActionId() + "){"
          + "menuItem=" + getMenuItem()
          + "}";
    }
  }
}
