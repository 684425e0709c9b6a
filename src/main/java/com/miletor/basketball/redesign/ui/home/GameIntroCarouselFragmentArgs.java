/*
 * Holds the arguments for the game intro carousel screen in one untyped HashMap keyed by argument
 * name, and converts them to and from a Bundle or a SavedStateHandle. The two static readers check
 * each key in a fixed order. They reject a missing or null sessionMode and a null multiPlayer, and
 * fill defaults for the other absent keys. The two writers put the map back out with the same
 * defaults. The typed getters cast map entries back to their types. The nested Builder edits its
 * own map, and build copies that map into a new instance.
 */
package com.miletor.basketball.redesign.ui.home;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;

import java.util.Arrays;
import java.util.HashMap;

import androidx.navigation.NavArgs;

public class GameIntroCarouselFragmentArgs implements NavArgs {
  /**
   * Maps each argument name to its boxed value, with booleans stored as Boolean so the getters can
   * unbox them. After fromBundle or fromSavedStateHandle all seven keys are present, and the three
   * nullable ids may be present with a null value.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Creates an empty instance that the static factories then fill key by key.
   */
  @SuppressWarnings("unchecked")
  private GameIntroCarouselFragmentArgs() {
  }

  /**
   * Copies the entries into this instance's own map, so later puts on a Builder's map do not
   * change an instance it already built.
   */
  @SuppressWarnings("unchecked")
  private GameIntroCarouselFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  /**
   * Stops at the first failing key with IllegalArgumentException and returns nothing. Example: a
   * bundle holding only sessionMode="x" yields multiPlayer "single", persistence true,
   * isFromOnBoarding false, and null challengeId, playerIds and basketId.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static GameIntroCarouselFragmentArgs fromBundle(@NonNull Bundle bundle) {
    GameIntroCarouselFragmentArgs __result = new GameIntroCarouselFragmentArgs();
    // Sets the class loader before any read, so values the bundle has to unparcel are resolved
    // with this app's classes.
    bundle.setClassLoader(GameIntroCarouselFragmentArgs.class.getClassLoader());
    // sessionMode has no default, so both an absent key and a null value throw.
    if (bundle.containsKey("sessionMode")) {
      String sessionMode;
      sessionMode = bundle.getString("sessionMode");
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("sessionMode", sessionMode);
    } else {
      throw new IllegalArgumentException("Required argument \"sessionMode\" is missing and does not have an android:defaultValue");
    }
    // multiPlayer may be absent, in which case it defaults to "single". A key that is present with
    // a null value is rejected instead.
    if (bundle.containsKey("multiPlayer")) {
      String multiPlayer;
      multiPlayer = bundle.getString("multiPlayer");
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("multiPlayer", multiPlayer);
    } else {
      __result.arguments.put("multiPlayer", "single");
    }
    if (bundle.containsKey("persistence")) {
      boolean persistence;
      // Bundle.getBoolean returns false if the stored value is not a boolean, so a wrongly typed
      // entry reads as false rather than falling back to the default of true.
      persistence = bundle.getBoolean("persistence");
      __result.arguments.put("persistence", persistence);
    } else {
      __result.arguments.put("persistence", true);
    }
    if (bundle.containsKey("challengeId")) {
      String challengeId;
      // The nullable ids are stored as read. A key present with a null value and an absent key
      // both end up as a null entry, so the later presence checks cannot tell them apart.
      challengeId = bundle.getString("challengeId");
      __result.arguments.put("challengeId", challengeId);
    } else {
      __result.arguments.put("challengeId", null);
    }
    if (bundle.containsKey("playerIds")) {
      String[] playerIds;
      playerIds = bundle.getStringArray("playerIds");
      __result.arguments.put("playerIds", playerIds);
    } else {
      __result.arguments.put("playerIds", null);
    }
    if (bundle.containsKey("basketId")) {
      String basketId;
      basketId = bundle.getString("basketId");
      __result.arguments.put("basketId", basketId);
    } else {
      __result.arguments.put("basketId", null);
    }
    if (bundle.containsKey("isFromOnBoarding")) {
      boolean isFromOnBoarding;
      isFromOnBoarding = bundle.getBoolean("isFromOnBoarding");
      __result.arguments.put("isFromOnBoarding", isFromOnBoarding);
    } else {
      __result.arguments.put("isFromOnBoarding", false);
    }
    return __result;
  }

  /**
   * Applies the same checks, defaults and order as fromBundle. Each value is read through
   * SavedStateHandle.get and cast to the local variable's type.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static GameIntroCarouselFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    GameIntroCarouselFragmentArgs __result = new GameIntroCarouselFragmentArgs();
    if (savedStateHandle.contains("sessionMode")) {
      String sessionMode;
      sessionMode = savedStateHandle.get("sessionMode");
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("sessionMode", sessionMode);
    } else {
      throw new IllegalArgumentException("Required argument \"sessionMode\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("multiPlayer")) {
      String multiPlayer;
      multiPlayer = savedStateHandle.get("multiPlayer");
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("multiPlayer", multiPlayer);
    } else {
      __result.arguments.put("multiPlayer", "single");
    }
    if (savedStateHandle.contains("persistence")) {
      boolean persistence;
      // Assigning the untyped result to a boolean unboxes it. A key stored with a null value
      // therefore throws NullPointerException here instead of taking the default.
      persistence = savedStateHandle.get("persistence");
      __result.arguments.put("persistence", persistence);
    } else {
      __result.arguments.put("persistence", true);
    }
    if (savedStateHandle.contains("challengeId")) {
      String challengeId;
      challengeId = savedStateHandle.get("challengeId");
      __result.arguments.put("challengeId", challengeId);
    } else {
      __result.arguments.put("challengeId", null);
    }
    if (savedStateHandle.contains("playerIds")) {
      String[] playerIds;
      playerIds = savedStateHandle.get("playerIds");
      __result.arguments.put("playerIds", playerIds);
    } else {
      __result.arguments.put("playerIds", null);
    }
    if (savedStateHandle.contains("basketId")) {
      String basketId;
      basketId = savedStateHandle.get("basketId");
      __result.arguments.put("basketId", basketId);
    } else {
      __result.arguments.put("basketId", null);
    }
    if (savedStateHandle.contains("isFromOnBoarding")) {
      boolean isFromOnBoarding;
      isFromOnBoarding = savedStateHandle.get("isFromOnBoarding");
      __result.arguments.put("isFromOnBoarding", isFromOnBoarding);
    } else {
      __result.arguments.put("isFromOnBoarding", false);
    }
    return __result;
  }

  /**
   * Casts the stored entry back with no default. A non-null result depends on a factory or the
   * Builder having put the key.
   */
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
    return (boolean) arguments.get("persistence");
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
    return (boolean) arguments.get("isFromOnBoarding");
  }

  /**
   * Builds a new Bundle on each call. Keys missing from the map are written with their defaults,
   * except sessionMode, which is written only when present. The three nullable ids are written
   * even when null, so the Bundle always holds those keys.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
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

  /**
   * Mirrors toBundle key for key, with the same defaults, but writes into a new SavedStateHandle.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("sessionMode")) {
      String sessionMode = (String) arguments.get("sessionMode");
      __result.set("sessionMode", sessionMode);
    }
    if (arguments.containsKey("multiPlayer")) {
      String multiPlayer = (String) arguments.get("multiPlayer");
      __result.set("multiPlayer", multiPlayer);
    } else {
      __result.set("multiPlayer", "single");
    }
    if (arguments.containsKey("persistence")) {
      boolean persistence = (boolean) arguments.get("persistence");
      __result.set("persistence", persistence);
    } else {
      __result.set("persistence", true);
    }
    if (arguments.containsKey("challengeId")) {
      String challengeId = (String) arguments.get("challengeId");
      __result.set("challengeId", challengeId);
    } else {
      __result.set("challengeId", null);
    }
    if (arguments.containsKey("playerIds")) {
      String[] playerIds = (String[]) arguments.get("playerIds");
      __result.set("playerIds", playerIds);
    } else {
      __result.set("playerIds", null);
    }
    if (arguments.containsKey("basketId")) {
      String basketId = (String) arguments.get("basketId");
      __result.set("basketId", basketId);
    } else {
      __result.set("basketId", null);
    }
    if (arguments.containsKey("isFromOnBoarding")) {
      boolean isFromOnBoarding = (boolean) arguments.get("isFromOnBoarding");
      __result.set("isFromOnBoarding", isFromOnBoarding);
    } else {
      __result.set("isFromOnBoarding", false);
    }
    return __result;
  }

  /**
   * Two instances are equal when each argument is present in both or in neither and the values
   * match. Strings use equals and booleans compare by value. playerIds uses the array's own
   * equals, which compares references rather than elements.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    GameIntroCarouselFragmentArgs that = (GameIntroCarouselFragmentArgs) object;
    // Presence is checked before the value, because an absent key and a key holding null both make
    // the getter return null.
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
    return true;
  }

  /**
   * Folds the seven arguments in declaration order with multiplier 31 and int wraparound. A null
   * String adds 0, a boolean adds 1 or 0, and Arrays.hashCode hashes playerIds by its elements,
   * giving 0 for null. With every term 0 the result is 31 to the seventh power, wrapped to int.
   */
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
    return result;
  }

  /**
   * Builds the text from the getters, so playerIds prints through the array's default toString.
   */
  @Override
  public String toString() {
    return "GameIntroCarouselFragmentArgs{"
        + "sessionMode=" + getSessionMode()
        + ", multiPlayer=" + getMultiPlayer()
        + ", persistence=" + getPersistence()
        + ", challengeId=" + getChallengeId()
        + ", playerIds=" + getPlayerIds()
        + ", basketId=" + getBasketId()
        + ", isFromOnBoarding=" + getIsFromOnBoarding()
        + "}";
  }

  /**
   * Collects arguments in its own map. Start from an existing instance to copy all of its entries,
   * or from sessionMode alone, then chain setters that each return this, and finish with build.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull GameIntroCarouselFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    /**
     * Puts only sessionMode. The other keys stay absent until their setters run, and build does
     * not add defaults.
     */
    @SuppressWarnings("unchecked")
    public Builder(@NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
    }

    @NonNull
    public GameIntroCarouselFragmentArgs build() {
      // The constructor copies the map, so this Builder can keep changing and build again without
      // affecting earlier results.
      GameIntroCarouselFragmentArgs result = new GameIntroCarouselFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setSessionMode(@NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      return this;
    }

    /**
     * Rejects null the same way the readers do. The nullable setters below store null as given.
     */
    @NonNull
    public Builder setMultiPlayer(@NonNull String multiPlayer) {
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("multiPlayer", multiPlayer);
      return this;
    }

    /**
     * The boolean is autoboxed into the map, which is what the getters' casts expect.
     */
    @NonNull
    public Builder setPersistence(boolean persistence) {
      this.arguments.put("persistence", persistence);
      return this;
    }

    @NonNull
    public Builder setChallengeId(@Nullable String challengeId) {
      this.arguments.put("challengeId", challengeId);
      return this;
    }

    @NonNull
    public Builder setPlayerIds(@Nullable String[] playerIds) {
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    @NonNull
    public Builder setBasketId(@Nullable String basketId) {
      this.arguments.put("basketId", basketId);
      return this;
    }

    @NonNull
    public Builder setIsFromOnBoarding(boolean isFromOnBoarding) {
      this.arguments.put("isFromOnBoarding", isFromOnBoarding);
      return this;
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

    /**
     * Unboxes with no default, so the key must come from the copying constructor or from
     * setPersistence. An absent entry throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public boolean getPersistence() {
      return (boolean) arguments.get("persistence");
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
      return (boolean) arguments.get("isFromOnBoarding");
    }
  }
}
