/*
 * Wraps the one required string argument venueId for the court-calibration screen, moving it
 * between a Bundle, a SavedStateHandle and this typed form. fromBundle and fromSavedStateHandle
 * throw IllegalArgumentException when venueId is absent or null, and the Builder refuses null as
 * well, so each instance produced here holds a non-null venueId. The value sits in a raw HashMap
 * under its argument name, and toBundle, toSavedStateHandle, equals and hashCode all read it back
 * from there.
 */
package com.miletor.basketball.redesign.ui.home;

import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;

import java.util.HashMap;

import androidx.navigation.NavArgs;

public class CalibrateCourtFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  /**
   * Used only by the two static readers, which fill the map or throw before returning.
   */
  private CalibrateCourtFragmentArgs() {
  }

  private CalibrateCourtFragmentArgs(HashMap argumentsMap) {
    arguments.putAll(argumentsMap);
  }

  public static CalibrateCourtFragmentArgs fromBundle(Bundle bundle) {
    CalibrateCourtFragmentArgs __result = new CalibrateCourtFragmentArgs();
    // Gives the bundle this app's class loader before any value is read from it.
    bundle.setClassLoader(CalibrateCourtFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("venueId")) {
      String venueId;
      venueId = bundle.getString("venueId");
      // Reached both when the key maps to null and when Bundle.getString finds a value that is not
      // a String.
      if (venueId == null) {
        throw new IllegalArgumentException("Argument \"venueId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("venueId", venueId);
    } else {
      throw new IllegalArgumentException("Required argument \"venueId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  public static CalibrateCourtFragmentArgs fromSavedStateHandle(
      SavedStateHandle savedStateHandle) {
    CalibrateCourtFragmentArgs __result = new CalibrateCourtFragmentArgs();
    if (savedStateHandle.contains("venueId")) {
      String venueId;
      // A non-String stored value throws ClassCastException at this cast instead of reaching the
      // null check.
      venueId = (String) savedStateHandle.get("venueId");
      if (venueId == null) {
        throw new IllegalArgumentException("Argument \"venueId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("venueId", venueId);
    } else {
      throw new IllegalArgumentException("Required argument \"venueId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  public String getVenueId() {
    return (String) arguments.get("venueId");
  }

  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Holds for every instance from this class, because each construction path stores venueId or
    // throws.
    if (arguments.containsKey("venueId")) {
      String venueId = (String) arguments.get("venueId");
      __result.putString("venueId", venueId);
    }
    return __result;
  }

  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("venueId")) {
      String venueId = (String) arguments.get("venueId");
      __result.set("venueId", venueId);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    CalibrateCourtFragmentArgs that = (CalibrateCourtFragmentArgs)object;
    if (arguments.containsKey("venueId") != that.arguments.containsKey("venueId")) {
      return false;
    }
    if (getVenueId() != null ? !getVenueId().equals(that.getVenueId()) : that.getVenueId() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // For venueId "a" (hash 97): 31 * 1 + 97 = 128.
    result = 31 * result + (getVenueId() != null ? getVenueId().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "CalibrateCourtFragmentArgs{"
        + "venueId=" + getVenueId()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(CalibrateCourtFragmentArgs original) {
      // Copies the source map, so edits through setVenueId leave the original instance unchanged.
      this.arguments.putAll(original.arguments);
    }

    public Builder(String venueId) {
      if (venueId == null) {
        throw new IllegalArgumentException("Argument \"venueId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("venueId", venueId);
    }

    public CalibrateCourtFragmentArgs build() {
      // The private constructor copies this map, so later builder calls do not reach the returned
      // instance.
      CalibrateCourtFragmentArgs result = new CalibrateCourtFragmentArgs(arguments);
      return result;
    }

    public Builder setVenueId(String venueId) {
      if (venueId == null) {
        throw new IllegalArgumentException("Argument \"venueId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("venueId", venueId);
      return this;
    }

    public String getVenueId() {
      return (String) arguments.get("venueId");
    }
  }
}
