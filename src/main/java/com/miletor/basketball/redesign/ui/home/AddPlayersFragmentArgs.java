/*
 * Holds the single required string argument menuItem for the add-players screen and converts it
 * between a Bundle, a SavedStateHandle and this typed object. Both static readers reject a missing
 * or null menuItem with IllegalArgumentException, and the Builder rejects null too, so every
 * instance reachable through this class carries a non-null menuItem. The value lives in a raw
 * HashMap keyed by argument name, and equals, hashCode and the writers all read it back from
 * there.
 */
package com.miletor.basketball.redesign.ui.home;

import android.os.Bundle;

import androidx.lifecycle.SavedStateHandle;

import java.util.HashMap;

import androidx.navigation.NavArgs;

public class AddPlayersFragmentArgs implements NavArgs {
  /**
   * Maps argument names to values; only the key "menuItem" is ever stored here.
   */
  private final HashMap arguments = new HashMap();

  private AddPlayersFragmentArgs() {
  }

  /**
   * Copies the entries, so a Builder changed after build() does not alter the instance it
   * produced.
   */
  private AddPlayersFragmentArgs(HashMap argumentsMap) {
    arguments.putAll(argumentsMap);
  }

  public static AddPlayersFragmentArgs fromBundle(Bundle bundle) {
    AddPlayersFragmentArgs __result = new AddPlayersFragmentArgs();
    // Set before reading so the bundle unmarshals values with this app's class loader.
    bundle.setClassLoader(AddPlayersFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("menuItem")) {
      String menuItem;
      // Bundle.getString also yields null when the key holds a non-String value, so that case
      // lands in the null check below.
      menuItem = bundle.getString("menuItem");
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("menuItem", menuItem);
    } else {
      throw new IllegalArgumentException("Required argument \"menuItem\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  public static AddPlayersFragmentArgs fromSavedStateHandle(
      SavedStateHandle savedStateHandle) {
    AddPlayersFragmentArgs __result = new AddPlayersFragmentArgs();
    if (savedStateHandle.contains("menuItem")) {
      String menuItem;
      // Unlike the bundle path, a non-String value here fails the cast with ClassCastException
      // rather than the null check.
      menuItem = (String) savedStateHandle.get("menuItem");
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("menuItem", menuItem);
    } else {
      throw new IllegalArgumentException("Required argument \"menuItem\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  public String getMenuItem() {
    return (String) arguments.get("menuItem");
  }

  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Always true for instances built by this class, since every construction path stores menuItem
    // or throws.
    if (arguments.containsKey("menuItem")) {
      String menuItem = (String) arguments.get("menuItem");
      __result.putString("menuItem", menuItem);
    }
    return __result;
  }

  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("menuItem")) {
      String menuItem = (String) arguments.get("menuItem");
      __result.set("menuItem", menuItem);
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
    AddPlayersFragmentArgs that = (AddPlayersFragmentArgs)object;
    // Presence is compared before value so that an absent key and a stored null are told apart.
    if (arguments.containsKey("menuItem") != that.arguments.containsKey("menuItem")) {
      return false;
    }
    if (getMenuItem() != null ? !getMenuItem().equals(that.getMenuItem()) : that.getMenuItem() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Seeded with 1 and mixed by 31; for menuItem "a" (hash 97) the result is 31 + 97 = 128.
    result = 31 * result + (getMenuItem() != null ? getMenuItem().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "AddPlayersFragmentArgs{"
        + "menuItem=" + getMenuItem()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    /**
     * Starts from a copy of an existing instance's arguments so single values can be replaced.
     */
    public Builder(AddPlayersFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(String menuItem) {
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("menuItem", menuItem);
    }

    public AddPlayersFragmentArgs build() {
      AddPlayersFragmentArgs result = new AddPlayersFragmentArgs(arguments);
      return result;
    }

    public Builder setMenuItem(String menuItem) {
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("menuItem", menuItem);
      return this;
    }

    public String getMenuItem() {
      return (String) arguments.get("menuItem");
    }
  }
}
