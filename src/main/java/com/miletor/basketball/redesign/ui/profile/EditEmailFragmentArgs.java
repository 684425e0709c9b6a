/*
 * Reads the "email" argument from a Bundle or a SavedStateHandle into a private map, exposes it
 * through getEmail, and writes it back the same way. Both readers throw IllegalArgumentException
 * when the key is absent but keep whatever string, null included, is stored under it. The Builder
 * starts from an existing instance or from an email, and build passes its map to the private
 * constructor, which copies it.
 */
package com.miletor.basketball.redesign.ui.profile;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.SavedStateHandle;

import java.util.HashMap;

import androidx.navigation.NavArgs;

/**
 * Typed view of the one argument "email". It has no default value, so it must be present, but the
 * graph declares it nullable, so a present null is accepted.
 */
public class EditEmailFragmentArgs implements NavArgs {
  /**
   * The map is keyed by argument name, and every instance, whether parsed or built, holds "email".
   */
  private final HashMap arguments = new HashMap();

  private EditEmailFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private EditEmailFragmentArgs(HashMap argumentsMap) {
    // putAll copies the entries, so later setEmail calls on the builder do not reach instances it
    // has already built.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static EditEmailFragmentArgs fromBundle(@NonNull Bundle bundle) {
    EditEmailFragmentArgs __result = new EditEmailFragmentArgs();
    // The class loader is set before reading, as Bundle needs for any argument type it has to
    // unparcel.
    bundle.setClassLoader(EditEmailFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("email")) {
      String email;
      // getString returns null both for a stored null and for a value under the key that is not a
      // String, and either result is kept.
      email = bundle.getString("email");
      __result.arguments.put("email", email);
    } else {
      throw new IllegalArgumentException("Required argument \"email\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static EditEmailFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    EditEmailFragmentArgs __result = new EditEmailFragmentArgs();
    if (savedStateHandle.contains("email")) {
      String email;
      // The handle returns whatever was set under the key; a value that is not a String fails at
      // this assignment with a ClassCastException.
      email = savedStateHandle.get("email");
      __result.arguments.put("email", email);
    } else {
      throw new IllegalArgumentException("Required argument \"email\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @Nullable
  public String getEmail() {
    return (String) arguments.get("email");
  }

  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Every instance holds the key, so the bundle always gets an "email" entry, which may be null.
    if (arguments.containsKey("email")) {
      String email = (String) arguments.get("email");
      __result.putString("email", email);
    }
    return __result;
  }

  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("email")) {
      String email = (String) arguments.get("email");
      __result.set("email", email);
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
    EditEmailFragmentArgs that = (EditEmailFragmentArgs) object;
    // Key presence is compared first, then the email with a null-safe equals; for example, two
    // instances holding null are equal and both hash to 31.
    if (arguments.containsKey("email") != that.arguments.containsKey("email")) {
      return false;
    }
    if (getEmail() != null ? !getEmail().equals(that.getEmail()) : that.getEmail() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getEmail() != null ? getEmail().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "EditEmailFragmentArgs{"
        + "email=" + getEmail()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull EditEmailFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@Nullable String email) {
      this.arguments.put("email", email);
    }

    @NonNull
    public EditEmailFragmentArgs build() {
      EditEmailFragmentArgs result = new EditEmailFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setEmail(@Nullable String email) {
      this.arguments.put("email", email);
      return this;
    }

    @Nullable
    public String getEmail() {
      return (String) arguments.get("email");
    }
  }
}
