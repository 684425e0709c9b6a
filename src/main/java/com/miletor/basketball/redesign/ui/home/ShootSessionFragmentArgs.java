/*
 * Carries the eight navigation arguments of the shoot session screen in one map, and converts them
 * between Bundle, SavedStateHandle and typed getters. fromBundle and fromSavedStateHandle check
 * the incoming keys and reject a missing or null sessionMode or displayName. They fill every other
 * key with its default, so an instance read from either source holds all eight keys. toBundle and
 * toSavedStateHandle write the map back out and supply defaults for the six optional keys. The
 * nested Builder assembles an instance in code, starting from an existing instance or from the two
 * required values.
 */
package com.miletor.basketball.redesign.ui.home;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;

import java.util.Arrays;
import java.util.HashMap;

import androidx.navigation.NavArgs;

public class ShootSessionFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name and shared by every getter, converter, equals and hashCode.
   * Values are String, Boolean, String[] or null, and each getter casts to the type its key was
   * stored with.
   */
  private final HashMap arguments = new HashMap();

  private ShootSessionFragmentArgs() {
  }

  /**
   * Copies the given map rather than keeping a reference to it, so a Builder that goes on changing
   * its own map after build() does not alter instances it already produced.
   */
  private ShootSessionFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  /**
   * Reads each argument by key in a fixed order and throws IllegalArgumentException at the first
   * required key that is absent or null, so a partly filled instance is never returned.
   */
  @NonNull
  @SuppressWarnings("unchecked")
  public static ShootSessionFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ShootSessionFragmentArgs __result = new ShootSessionFragmentArgs();
    // Sets the class loader the bundle uses when it unmarshals its values, so any value that needs
    // a class lookup resolves against this app's classes before the reads below.
    bundle.setClassLoader(ShootSessionFragmentArgs.class.getClassLoader());
    // sessionMode and displayName have no default: an absent key and a key present with a null
    // value both end the read with an exception.
    if (bundle.containsKey("sessionMode")) {
      String sessionMode;
      sessionMode = bundle.getString("sessionMode");
      // getString returns null both for a stored null and for a value of another type under this
      // key, and this check rejects either case.
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("sessionMode", sessionMode);
    } else {
      throw new IllegalArgumentException("Required argument \"sessionMode\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("displayName")) {
      String displayName;
      displayName = bundle.getString("displayName");
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("displayName", displayName);
    } else {
      throw new IllegalArgumentException("Required argument \"displayName\" is missing and does not have an android:defaultValue");
    }
    // multiPlayer is optional but non-null: an absent key becomes "single", yet a key present with
    // a null value still throws.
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
    // getBoolean returns the stored flag when the key exists; an absent key falls back to true
    // here, not to getBoolean's own default of false.
    if (bundle.containsKey("persistence")) {
      boolean persistence;
      persistence = bundle.getBoolean("persistence");
      __result.arguments.put("persistence", persistence);
    } else {
      __result.arguments.put("persistence", true);
    }
    // The nullable arguments challengeId, playerIds and basketId are stored as given, including
    // null, and an absent key is stored as an explicit null so the key is still present in the
    // map.
    if (bundle.containsKey("challengeId")) {
      String challengeId;
      challengeId = bundle.getString("challengeId");
      __result.arguments.put("challengeId", challengeId);
    } else {
      __result.arguments.put("challengeId", null);
    }
    // isFromOnBoarding defaults to false when absent, unlike persistence, which defaults to true.
    if (bundle.containsKey("isFromOnBoarding")) {
      boolean isFromOnBoarding;
      isFromOnBoarding = bundle.getBoolean("isFromOnBoarding");
      __result.arguments.put("isFromOnBoarding", isFromOnBoarding);
    } else {
      __result.arguments.put("isFromOnBoarding", false);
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
    return __result;
  }

  /**
   * Applies the same keys, required checks and defaults as fromBundle, in the same order, but
   * reads the values from a SavedStateHandle.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public static ShootSessionFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    ShootSessionFragmentArgs __result = new ShootSessionFragmentArgs();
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
    if (savedStateHandle.contains("displayName")) {
      String displayName;
      displayName = savedStateHandle.get("displayName");
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("displayName", displayName);
    } else {
      throw new IllegalArgumentException("Required argument \"displayName\" is missing and does not have an android:defaultValue");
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
      // The handle returns boxed values, so the flag is read as a Boolean and unboxed into the
      // primitive before it is stored.
      Boolean persistenceRaw = savedStateHandle.get("persistence");
      persistence = persistenceRaw;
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
    if (savedStateHandle.contains("isFromOnBoarding")) {
      boolean isFromOnBoarding;
      Boolean isFromOnBoardingRaw = savedStateHandle.get("isFromOnBoarding");
      isFromOnBoarding = isFromOnBoardingRaw;
      __result.arguments.put("isFromOnBoarding", isFromOnBoarding);
    } else {
      __result.arguments.put("isFromOnBoarding", false);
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
    return __result;
  }

  /**
   * Returns what fromBundle, fromSavedStateHandle or the Builder stored under this key; the cast
   * matches the String put there.
   */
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

  /**
   * Unboxes the stored Boolean; both reader methods always store this key, with true as the
   * default.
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
  public boolean getIsFromOnBoarding() {
    return (boolean) arguments.get("isFromOnBoarding");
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
   * Writes the map into a new Bundle. For example, an instance built by new Builder("solo",
   * "Guest").build() yields a bundle with those two strings, multiPlayer "single", persistence
   * true, isFromOnBoarding false, and null for challengeId, playerIds and basketId.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The required keys are written only when present, since they have no default to fall back on.
    if (arguments.containsKey("sessionMode")) {
      String sessionMode = (String) arguments.get("sessionMode");
      __result.putString("sessionMode", sessionMode);
    }
    if (arguments.containsKey("displayName")) {
      String displayName = (String) arguments.get("displayName");
      __result.putString("displayName", displayName);
    }
    // Each optional key is written from the map when present and otherwise with the same default
    // that fromBundle applies, so passing the result back through fromBundle reads the same
    // values.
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
      // putString with null still creates the key with a null value, so fromBundle later finds the
      // key and keeps it as an explicit null.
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
   * Mirrors toBundle key for key, with the same defaults, but writes into a new SavedStateHandle
   * instead of a Bundle.
   */
  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("sessionMode")) {
      String sessionMode = (String) arguments.get("sessionMode");
      __result.set("sessionMode", sessionMode);
    }
    if (arguments.containsKey("displayName")) {
      String displayName = (String) arguments.get("displayName");
      __result.set("displayName", displayName);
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
    if (arguments.containsKey("isFromOnBoarding")) {
      boolean isFromOnBoarding = (boolean) arguments.get("isFromOnBoarding");
      __result.set("isFromOnBoarding", isFromOnBoarding);
    } else {
      __result.set("isFromOnBoarding", false);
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
    return __result;
  }

  /**
   * Compares the two maps argument by argument in declaration order and returns false at the first
   * difference.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    ShootSessionFragmentArgs that = (ShootSessionFragmentArgs) object;
    // Presence of a key is compared before its value, so an instance lacking a key is unequal to
    // one that holds that key, even when the held value is the default.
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
    // The boolean arguments are compared by value through their getters, which unbox the stored
    // flags.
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
    return true;
  }

  /**
   * Folds the eight arguments in the same order as equals, multiplying the running value by 31
   * before adding each one. A null string counts 0 and a flag counts 1 or 0. For example, starting
   * from 1, a sessionMode whose hash is h leaves the running value at 31 + h after the first step.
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
    // Arrays.hashCode hashes the array by its contents and returns 0 for null, so no separate null
    // check is needed here.
    result = 31 * result + Arrays.hashCode(getPlayerIds());
    result = 31 * result + (getBasketId() != null ? getBasketId().hashCode() : 0);
    return result;
  }

  /**
   * Builds a one-line summary of all eight arguments in declaration order, reading each through
   * its getter.
   */
  @Override
  public String toString() {
    return "ShootSessionFragmentArgs{"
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

  /**
   * Assembles an instance in code: start from an existing instance or from the two required
   * values, chain the setters, then call build.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Copies the original's map into this builder's own map, so setter calls here leave the
     * original instance unchanged.
     */
    public Builder(@NonNull ShootSessionFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    /**
     * Puts only the two required values; the optional keys stay absent until a setter adds them,
     * and toBundle later writes the defaults for any that are still missing.
     */
    public Builder(@NonNull String sessionMode, @NonNull String displayName) {
      // The checks run at runtime because @NonNull is only an annotation and does not stop a null
      // from reaching the constructor.
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      this.arguments.put("displayName", displayName);
    }

    /**
     * Hands the current map to the private constructor, which copies it, so the builder can keep
     * being changed and reused after this call.
     */
    @NonNull
    public ShootSessionFragmentArgs build() {
      ShootSessionFragmentArgs result = new ShootSessionFragmentArgs(arguments);
      return result;
    }

    /**
     * Setters for non-null arguments reject null with the same message the readers use, then
     * replace the value and return this builder for chaining.
     */
    @NonNull
    public Builder setSessionMode(@NonNull String sessionMode) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      return this;
    }

    @NonNull
    public Builder setDisplayName(@NonNull String displayName) {
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("displayName", displayName);
      return this;
    }

    @NonNull
    public Builder setMultiPlayer(@NonNull String multiPlayer) {
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("multiPlayer", multiPlayer);
      return this;
    }

    @NonNull
    public Builder setPersistence(boolean persistence) {
      this.arguments.put("persistence", persistence);
      return this;
    }

    /**
     * Nullable setters store null as a value, which leaves the key present in the map rather than
     * removing it.
     */
    @NonNull
    public Builder setChallengeId(@Nullable String challengeId) {
      this.arguments.put("challengeId", challengeId);
      return this;
    }

    @NonNull
    public Builder setIsFromOnBoarding(boolean isFromOnBoarding) {
      this.arguments.put("isFromOnBoarding", isFromOnBoarding);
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

    /**
     * The builder's getters read its current map, so they show the values set so far. The nullable
     * ones return null both for a key set to null and for a key never set.
     */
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
      return (boolean) arguments.get("persistence");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getChallengeId() {
      return (String) arguments.get("challengeId");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsFromOnBoarding() {
      return (boolean) arguments.get("isFromOnBoarding");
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
  }
}
