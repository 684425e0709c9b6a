/*
 * Carries the three navigation arguments a session-mode screen receives: a required menuItem
 * string, an optional playerIds string array and a canStartSession flag. Values come in from
 * either a Bundle or a SavedStateHandle and are copied into one private name-to-value map. Typed
 * getters read that map, and toBundle or toSavedStateHandle write it back out under the same
 * string keys. Missing optional keys are filled with null or false on the way in, while a missing
 * or null menuItem stops parsing with IllegalArgumentException. Builder starts from an existing
 * instance or from a menuItem, and build returns a new instance holding a copy of its map.
 */
package com.miletor.basketball.redesign.ui.home;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SessionModeFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name holding String, String[] or boxed Boolean values; each getter
   * casts its value back, so a key must always hold the type its getter expects or a
   * ClassCastException follows.
   */
  @NonNull
  private final HashMap arguments = new HashMap();

  /**
   * Used only by the two static factories, which fill the map themselves after construction.
   */
  private SessionModeFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private SessionModeFragmentArgs(@NonNull HashMap argumentsMap) {
    // Copies the builder's entries, so later setter calls on that builder do not change this
    // instance; a String[] value is still the same array object.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SessionModeFragmentArgs fromBundle(@NonNull Bundle bundle) {
    SessionModeFragmentArgs __result = new SessionModeFragmentArgs();
    // Set before any read so that values unparcelled from the bundle are resolved with this
    // class's loader.
    bundle.setClassLoader(SessionModeFragmentArgs.class.getClassLoader());
    // menuItem is read first, so a missing key or a stored null throws before playerIds or
    // canStartSession are looked at.
    if (bundle.containsKey("menuItem")) {
      String menuItem;
      menuItem = bundle.getString("menuItem");
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("menuItem", menuItem);
    } else {
      throw new IllegalArgumentException("Required argument \"menuItem\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("playerIds")) {
      String[] playerIds;
      playerIds = bundle.getStringArray("playerIds");
      __result.arguments.put("playerIds", playerIds);
    } else {
      // An absent key still gets an explicit null entry, so after parsing the map always has all
      // three keys.
      __result.arguments.put("playerIds", null);
    }
    if (bundle.containsKey("canStartSession")) {
      boolean canStartSession;
      canStartSession = bundle.getBoolean("canStartSession");
      __result.arguments.put("canStartSession", canStartSession);
    } else {
      // A bundle holding only menuItem therefore yields canStartSession false and playerIds null.
      __result.arguments.put("canStartSession", false);
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SessionModeFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    SessionModeFragmentArgs __result = new SessionModeFragmentArgs();
    // Same rules and defaults as fromBundle, read from the handle instead; no class loader step is
    // needed here.
    if (savedStateHandle.contains("menuItem")) {
      String menuItem;
      menuItem = savedStateHandle.get("menuItem");
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("menuItem", menuItem);
    } else {
      throw new IllegalArgumentException("Required argument \"menuItem\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("playerIds")) {
      String[] playerIds;
      playerIds = savedStateHandle.get("playerIds");
      __result.arguments.put("playerIds", playerIds);
    } else {
      __result.arguments.put("playerIds", null);
    }
    if (savedStateHandle.contains("canStartSession")) {
      boolean canStartSession;
      // The handle returns a boxed value that is unboxed on assignment, so a key present with a
      // null value throws NullPointerException here.
      canStartSession = savedStateHandle.get("canStartSession");
      __result.arguments.put("canStartSession", canStartSession);
    } else {
      __result.arguments.put("canStartSession", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getMenuItem() {
    return (String) arguments.get("menuItem");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public String[] getPlayerIds() {
    return (String[]) arguments.get("playerIds");
  }

  @SuppressWarnings("unchecked")
  public boolean getCanStartSession() {
    // Instances from either factory always hold this key, so the unboxing finds a value.
    return (boolean) arguments.get("canStartSession");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Written only when present; factory-made instances always carry it because parsing throws
    // otherwise.
    if (arguments.containsKey("menuItem")) {
      String menuItem = (String) arguments.get("menuItem");
      __result.putString("menuItem", menuItem);
    }
    if (arguments.containsKey("playerIds")) {
      String[] playerIds = (String[]) arguments.get("playerIds");
      __result.putStringArray("playerIds", playerIds);
    } else {
      // A null array is still put under its key, matching fromBundle, so a Bundle round trip
      // reproduces the same three keys.
      __result.putStringArray("playerIds", null);
    }
    if (arguments.containsKey("canStartSession")) {
      boolean canStartSession = (boolean) arguments.get("canStartSession");
      __result.putBoolean("canStartSession", canStartSession);
    } else {
      __result.putBoolean("canStartSession", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("menuItem")) {
      String menuItem = (String) arguments.get("menuItem");
      __result.set("menuItem", menuItem);
    }
    if (arguments.containsKey("playerIds")) {
      String[] playerIds = (String[]) arguments.get("playerIds");
      __result.set("playerIds", playerIds);
    } else {
      __result.set("playerIds", null);
    }
    if (arguments.containsKey("canStartSession")) {
      boolean canStartSession = (boolean) arguments.get("canStartSession");
      __result.set("canStartSession", canStartSession);
    } else {
      __result.set("canStartSession", false);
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
    SessionModeFragmentArgs that = (SessionModeFragmentArgs) object;
    // Key presence is compared before the value, so an entry holding null and no entry at all are
    // treated as different.
    if (arguments.containsKey("menuItem") != that.arguments.containsKey("menuItem")) {
      return false;
    }
    if (getMenuItem() != null ? !getMenuItem().equals(that.getMenuItem()) : that.getMenuItem() != null) {
      return false;
    }
    if (arguments.containsKey("playerIds") != that.arguments.containsKey("playerIds")) {
      return false;
    }
    if (getPlayerIds() != null ? !getPlayerIds().equals(that.getPlayerIds()) : that.getPlayerIds() != null) {
      return false;
    }
    if (arguments.containsKey("canStartSession") != that.arguments.containsKey("canStartSession")) {
      return false;
    }
    if (getCanStartSession() != that.getCanStartSession()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getMenuItem() != null ? getMenuItem().hashCode() : 0);
    // Arrays.hashCode hashes the array contents element by element and gives 0 for a null array.
    result = 31 * result + java.util.Arrays.hashCode(getPlayerIds());
    result = 31 * result + (getCanStartSession() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SessionModeFragmentArgs{"
        + "menuItem=" + getMenuItem()
        + ", playerIds=" + getPlayerIds()
        + ", canStartSession=" + getCanStartSession()
        + "}";
  }

  /**
   * Mutable staging map for a new instance; setters return this so calls can be chained before
   * build.
   */
  public static final class Builder {
    @NonNull
    private final HashMap arguments = new HashMap();

    public Builder(@NonNull SessionModeFragmentArgs original) {
      // Starts from a copy of the other instance's entries, so setters here leave the original
      // unchanged.
      this.arguments.putAll(original.arguments);
    }

    /**
     * Only menuItem is stored; playerIds and canStartSession get entries only when their setters
     * are called.
     */
    public Builder(@NonNull String menuItem) {
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("menuItem", menuItem);
    }

    @NonNull
    public SessionModeFragmentArgs build() {
      SessionModeFragmentArgs result = new SessionModeFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setMenuItem(@NonNull String menuItem) {
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("menuItem", menuItem);
      return this;
    }

    @NonNull
    public Builder setPlayerIds(@Nullable String[] playerIds) {
      // Null is accepted and stored as an explicit entry, replacing any earlier array.
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    @NonNull
    public Builder setCanStartSession(boolean canStartSession) {
      this.arguments.put("canStartSession", canStartSession);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getMenuItem() {
      return (String) arguments.get("menuItem");
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String[] getPlayerIds() {
      return (String[]) arguments.get("playerIds");
    }

    @SuppressWarnings("unchecked")
    public boolean getCanStartSession() {
      return (boolean) arguments.get("canStartSession");
    }
  }
}
