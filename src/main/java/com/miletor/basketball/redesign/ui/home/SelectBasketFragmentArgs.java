/*
 * Holds the arguments that the select-basket screen receives and moves them between a Bundle, a
 * SavedStateHandle and a builder, all through one HashMap keyed by argument name. fromBundle and
 * fromSavedStateHandle read the same six keys. They throw IllegalArgumentException when the
 * required sessionMode or displayName is absent or null, and fill multiPlayer with "single",
 * persistence with true, and challengeId and playerIds with null when absent. toBundle and
 * toSavedStateHandle write the map back under the same keys, so a round trip through either form
 * gives equal getter values. The Builder copies or seeds the same kind of map and passes it to the
 * private map constructor.
 */
package com.miletor.basketball.redesign.ui.home;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;

import java.util.Arrays;
import java.util.HashMap;

import androidx.navigation.NavArgs;

public class SelectBasketFragmentArgs implements NavArgs {
  /**
   * Backing store for every argument, keyed by the same strings used in the Bundle and
   * SavedStateHandle. Values are String, Boolean or String[], and the getters cast them back, so
   * each key must hold the type its getter expects.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Used by the two factory methods, which fill the map key by key after construction.
   */
  private SelectBasketFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private SelectBasketFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SelectBasketFragmentArgs fromBundle(@NonNull Bundle bundle) {
    SelectBasketFragmentArgs __result = new SelectBasketFragmentArgs();
    // Gives the Bundle this class's loader for unparceling its contents before any key is read.
    bundle.setClassLoader(SelectBasketFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("sessionMode")) {
      String sessionMode;
      sessionMode = bundle.getString("sessionMode");
      // A present key can still hold null, so the value is checked separately from containsKey.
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
    if (bundle.containsKey("multiPlayer")) {
      String multiPlayer;
      multiPlayer = bundle.getString("multiPlayer");
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("multiPlayer", multiPlayer);
    } else {
      // An absent multiPlayer falls back to "single"; toBundle and toSavedStateHandle write the
      // same default.
      __result.arguments.put("multiPlayer", "single");
    }
    if (bundle.containsKey("persistence")) {
      boolean persistence;
      // getBoolean yields false for a missing or non-boolean entry, so it is the presence check,
      // not this read, that chooses the default of true.
      persistence = bundle.getBoolean("persistence");
      __result.arguments.put("persistence", persistence);
    } else {
      __result.arguments.put("persistence", true);
    }
    if (bundle.containsKey("challengeId")) {
      String challengeId;
      challengeId = bundle.getString("challengeId");
      // challengeId may be null even when present and is not checked. An absent key stores an
      // explicit null, so the key is always in the map afterwards.
      __result.arguments.put("challengeId", challengeId);
    } else {
      __result.arguments.put("challengeId", null);
    }
    if (bundle.containsKey("playerIds")) {
      String[] playerIds;
      // The array from the Bundle is stored as is; an absent key also stores null.
      playerIds = bundle.getStringArray("playerIds");
      __result.arguments.put("playerIds", playerIds);
    } else {
      __result.arguments.put("playerIds", null);
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SelectBasketFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
    SelectBasketFragmentArgs __result = new SelectBasketFragmentArgs();
    if (savedStateHandle.contains("sessionMode")) {
      String sessionMode;
      sessionMode = (String) savedStateHandle.get("sessionMode");
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("sessionMode", sessionMode);
    } else {
      throw new IllegalArgumentException("Required argument \"sessionMode\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("displayName")) {
      String displayName;
      displayName = (String) savedStateHandle.get("displayName");
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("displayName", displayName);
    } else {
      throw new IllegalArgumentException("Required argument \"displayName\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("multiPlayer")) {
      String multiPlayer;
      multiPlayer = (String) savedStateHandle.get("multiPlayer");
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("multiPlayer", multiPlayer);
    } else {
      __result.arguments.put("multiPlayer", "single");
    }
    if (savedStateHandle.contains("persistence")) {
      boolean persistence;
      // The Boolean is unboxed into the primitive, so the stored value must be a Boolean.
      persistence = (Boolean) savedStateHandle.get("persistence");
      __result.arguments.put("persistence", persistence);
    } else {
      __result.arguments.put("persistence", true);
    }
    if (savedStateHandle.contains("challengeId")) {
      String challengeId;
      challengeId = (String) savedStateHandle.get("challengeId");
      __result.arguments.put("challengeId", challengeId);
    } else {
      __result.arguments.put("challengeId", null);
    }
    if (savedStateHandle.contains("playerIds")) {
      String[] playerIds;
      playerIds = (String[]) savedStateHandle.get("playerIds");
      __result.arguments.put("playerIds", playerIds);
    } else {
      __result.arguments.put("playerIds", null);
    }
    return __result;
  }

  @NonNull
  public String getSessionMode() {
    // Reads straight from the map. Both factory methods and the two-argument Builder constructor
    // put a non-null sessionMode before returning.
    return (String) arguments.get("sessionMode");
  }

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
    // Unboxes the stored Boolean; the factory methods always store one, using true when the source
    // lacks the key.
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
    // Returns the stored array itself, so changes a caller makes to its elements show through this
    // object.
    return (String[]) arguments.get("playerIds");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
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
      // Writing an explicit null keeps the key present in the Bundle, so reading it back stores
      // null through the present-key branch.
      __result.putString("challengeId",  null);
    }
    if (arguments.containsKey("playerIds")) {
      String[] playerIds = (String[]) arguments.get("playerIds");
      __result.putStringArray("playerIds", playerIds);
    } else {
      __result.putStringArray("playerIds",  null);
    }
    return __result;
  }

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
      __result.set("challengeId",  null);
    }
    if (arguments.containsKey("playerIds")) {
      String[] playerIds = (String[]) arguments.get("playerIds");
      __result.set("playerIds", playerIds);
    } else {
      __result.set("playerIds",  null);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    SelectBasketFragmentArgs that = (SelectBasketFragmentArgs) object;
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
    // persistence is compared as unboxed booleans through the getters.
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
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getSessionMode() != null ? getSessionMode().hashCode() : 0);
    result = 31 * result + (getDisplayName() != null ? getDisplayName().hashCode() : 0);
    result = 31 * result + (getMultiPlayer() != null ? getMultiPlayer().hashCode() : 0);
    result = 31 * result + (getPersistence() ? 1 : 0);
    result = 31 * result + (getChallengeId() != null ? getChallengeId().hashCode() : 0);
    result = 31 * result + Arrays.hashCode(getPlayerIds());
    return result;
  }

  @Override
  public String toString() {
    // Builds a one-line description from the getters, in the same order used by equals.
    return "SelectBasketFragmentArgs{"
        + "sessionMode=" + getSessionMode()
        + ", displayName=" + getDisplayName()
        + ", multiPlayer=" + getMultiPlayer()
        + ", persistence=" + getPersistence()
        + ", challengeId=" + getChallengeId()
        + ", playerIds=" + getPlayerIds()
        + "}";
  }

  /**
   * Collects arguments in its own map and passes that map to build(), which copies it, so one
   * builder can produce several independent instances.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Starts from a copy of an existing instance's map, keeping every key it holds, including
     * defaults filled in by the factory methods.
     */
    public Builder(@NonNull SelectBasketFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    /**
     * Seeds only the two required arguments; multiPlayer, persistence, challengeId and playerIds
     * stay absent until their setters are called.
     */
    public Builder(@NonNull String sessionMode, @NonNull String displayName) {
      if (sessionMode == null) {
        throw new IllegalArgumentException("Argument \"sessionMode\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sessionMode", sessionMode);
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("displayName", displayName);
    }

    @NonNull
    public SelectBasketFragmentArgs build() {
      SelectBasketFragmentArgs result = new SelectBasketFragmentArgs(arguments);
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

    @NonNull
    public Builder setDisplayName(@NonNull String displayName) {
      if (displayName == null) {
        throw new IllegalArgumentException("Argument \"displayName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("displayName", displayName);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setMultiPlayer(@NonNull String multiPlayer) {
      if (multiPlayer == null) {
        throw new IllegalArgumentException("Argument \"multiPlayer\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("multiPlayer", multiPlayer);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setPersistence(boolean persistence) {
      // Autoboxes the flag; unlike the string setters, there is no null to reject.
      this.arguments.put("persistence", persistence);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setChallengeId(@Nullable String challengeId) {
      // Null is stored as a value, so the key counts as present in equals and in toBundle.
      this.arguments.put("challengeId", challengeId);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setPlayerIds(@Nullable String[] playerIds) {
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    /**
     * The builder getters read the same map without defaults, so they report only what has been
     * set or copied so far.
     */
    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public String getSessionMode() {
      return (String) arguments.get("sessionMode");
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public String getDisplayName() {
      return (String) arguments.get("displayName");
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public String getMultiPlayer() {
      return (String) arguments.get("multiPlayer");
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    public boolean getPersistence() {
      // Unboxes the stored flag, which requires persistence to be present in the builder's map.
      return (boolean) arguments.get("persistence");
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @Nullable
    public String getChallengeId() {
      return (String) arguments.get("challengeId");
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @Nullable
    public String[] getPlayerIds() {
      return (String[]) arguments.get("playerIds");
    }
  }
}
