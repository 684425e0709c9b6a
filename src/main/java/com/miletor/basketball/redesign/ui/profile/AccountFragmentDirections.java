/*
 * Builds the navigation actions the account screen can fire. Change password and delete account
 * are plain action ids with no arguments. Edit email returns its own NavDirections type, which
 * keeps the email in a map and writes it into a Bundle when the navigator asks for arguments.
 * Equality and hashing cover the email and the action id, so two edit-email directions with the
 * same email compare equal.
 */
package com.miletor.basketball.redesign.ui.profile;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miletor.basketball.R;

import java.util.HashMap;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

/**
 * Actions from the account screen. Only the edit-email action carries an argument, the current
 * email, which the graph declares nullable.
 */
public class AccountFragmentDirections {
  /**
   * The constructor is private and empty because the class is used only through its static
   * factories.
   */
  private AccountFragmentDirections() {
  }

  @NonNull
  public static ActionAccountFragmentToEditEmailFragment actionAccountFragmentToEditEmailFragment(
      @Nullable String email) {
    return new ActionAccountFragmentToEditEmailFragment(email);
  }

  @NonNull
  public static NavDirections actionAccountFragmentToChangePasswordFragment() {
    return new ActionOnlyNavDirections(R.id.action_accountFragment_to_changePasswordFragment);
  }

  @NonNull
  public static NavDirections actionAccountFragmentToDeleteAccountFragment() {
    return new ActionOnlyNavDirections(R.id.action_accountFragment_to_deleteAccountFragment);
  }

  public static class ActionAccountFragmentToEditEmailFragment implements NavDirections {
    /**
     * The map is keyed by argument name, and the constructor always puts "email", so the key is
     * present even when the value is null.
     */
    private final HashMap arguments = new HashMap();

    /**
     * email is nullable, so null is stored as is and reaches the destination as a null string.
     */
    @SuppressWarnings("unchecked")
    private ActionAccountFragmentToEditEmailFragment(@Nullable String email) {
      this.arguments.put("email", email);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionAccountFragmentToEditEmailFragment setEmail(@Nullable String email) {
      // This replaces the email and returns the same object so calls can be chained.
      this.arguments.put("email", email);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_accountFragment_to_editEmailFragment;
    }

    @NonNull
    @Override
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The key is always present, so the bundle always gets an "email" entry, null or not;
      // putString accepts a null value.
      if (arguments.containsKey("email")) {
        String email = (String) arguments.get("email");
        __result.putString("email", email);
      }
      return __result;
    }

    @Nullable
    public String getEmail() {
      return (String) arguments.get("email");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionAccountFragmentToEditEmailFragment that = (ActionAccountFragmentToEditEmailFragment) object;
      // Both sides always hold the key here, so this check passes and the email comparison
      // decides.
      if (arguments.containsKey("email") != that.arguments.containsKey("email")) {
        return false;
      }
      if (getEmail() != null ? !getEmail().equals(that.getEmail()) : that.getEmail() != null) {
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
      // The hash starts from 1 and folds in the email hash (0 for null) and the action id with
      // multiplier 31, covering the same fields that equals compares.
      result = 31 * result + (getEmail() != null ? getEmail().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAccountFragmentToEditEmailFragment(actionId=" + getActionId() + "){"
          + "email=" + getEmail()
          + "}";
    }
  }
}
