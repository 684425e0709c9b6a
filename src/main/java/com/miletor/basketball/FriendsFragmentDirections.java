/*
 * Builds navigation actions out of the friends screen for the AndroidX Navigation component: each
 * static factory returns a NavDirections object that pairs a fixed action id with its arguments.
 * The invite action carries no arguments, so it is a plain ActionOnlyNavDirections. The profile
 * action keeps id, showDialog and type in a map, checks them for null on the way in, and turns
 * them into a Bundle only when the navigator calls getArguments. Instances compare and hash by
 * those arguments and the action id, so two actions built with the same values are equal.
 */
package com.miletor.basketball;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.miletor.basketball.friends.FriendContent;

import java.io.Serializable;
import java.util.HashMap;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

@SuppressWarnings("unchecked")
public class FriendsFragmentDirections {
  /**
   * Private so the class is used only through its static factory methods.
   */
  private FriendsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionFriendsFragmentToInviteFriendsFragment() {
    return new ActionOnlyNavDirections(R.id.action_friendsFragment_to_inviteFriendsFragment);
  }

  /**
   * All three arguments are required here. A null id or type throws IllegalArgumentException from
   * the constructor, and the chained setters can replace any of them afterwards.
   */
  @NonNull
  public static ActionFriendsFragmentToFriendProfileFragment actionFriendsFragmentToFriendProfileFragment(
      @NonNull String id, boolean showDialog, @NonNull FriendContent.FriendItem.Type type) {
    return new ActionFriendsFragmentToFriendProfileFragment(id, showDialog, type);
  }

  public static class ActionFriendsFragmentToFriendProfileFragment implements NavDirections {
    /**
     * Raw map from argument name to value. The constructor stores all three keys and no method
     * removes them, so the getters always find a value and the boolean unboxing in getShowDialog
     * never meets a missing key.
     */
    private final HashMap arguments = new HashMap();

    private ActionFriendsFragmentToFriendProfileFragment(@NonNull String id, boolean showDialog,
        @NonNull FriendContent.FriendItem.Type type) {
      if (id == null) {
        throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("id", id);
      this.arguments.put("showDialog", showDialog);
      if (type == null) {
        throw new IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("type", type);
    }

    @NonNull
    public ActionFriendsFragmentToFriendProfileFragment setId(@NonNull String id) {
      if (id == null) {
        throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("id", id);
      return this;
    }

    @NonNull
    public ActionFriendsFragmentToFriendProfileFragment setShowDialog(boolean showDialog) {
      this.arguments.put("showDialog", showDialog);
      return this;
    }

    @NonNull
    public ActionFriendsFragmentToFriendProfileFragment setType(
        @NonNull FriendContent.FriendItem.Type type) {
      if (type == null) {
        throw new IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("type", type);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_friendsFragment_to_friendProfileFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public Bundle getArguments() {
      // A fresh Bundle is built on each call, so setter calls made after construction show up in
      // the next result. A key is copied only if it is present in the map.
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("id")) {
        String id = (String) arguments.get("id");
        __outBundle.putString("id", id);
      }
      if (arguments.containsKey("showDialog")) {
        boolean showDialog = (boolean) arguments.get("showDialog");
        __outBundle.putBoolean("showDialog", showDialog);
      }
      if (arguments.containsKey("type")) {
        FriendContent.FriendItem.Type type = (FriendContent.FriendItem.Type) arguments.get("type");
        // The put method is chosen by what FriendContent.FriendItem.Type implements at runtime.
        // Parcelable goes in with putParcelable; otherwise Serializable, which every enum is, goes
        // in with putSerializable. A type that is neither makes this call throw
        // UnsupportedOperationException.
        if (Parcelable.class.isAssignableFrom(FriendContent.FriendItem.Type.class) || type == null) {
          __outBundle.putParcelable("type", (Parcelable) Parcelable.class.cast(type));
        } else if (Serializable.class.isAssignableFrom(FriendContent.FriendItem.Type.class)) {
          __outBundle.putSerializable("type", (Serializable) Serializable.class.cast(type));
        } else {
          throw new UnsupportedOperationException(FriendContent.FriendItem.Type.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __outBundle;
    }

    @NonNull
    public String getId() {
      return (String) arguments.get("id");
    }

    @SuppressWarnings("unchecked")
    public boolean getShowDialog() {
      return (boolean) arguments.get("showDialog");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public FriendContent.FriendItem.Type getType() {
      return (FriendContent.FriendItem.Type) arguments.get("type");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionFriendsFragmentToFriendProfileFragment that = (ActionFriendsFragmentToFriendProfileFragment) object;
      // For each key, presence and then value must match, and finally the action id. Since the
      // constructor fills every key, this in effect compares id, showDialog and type.
      if (arguments.containsKey("id") != that.arguments.containsKey("id")) {
        return false;
      }
      if (getId() != null ? !getId().equals(that.getId()) : that.getId() != null) {
        return false;
      }
      if (arguments.containsKey("showDialog") != that.arguments.containsKey("showDialog")) {
        return false;
      }
      if (getShowDialog() != that.getShowDialog()) {
        return false;
      }
      if (arguments.containsKey("type") != that.arguments.containsKey("type")) {
        return false;
      }
      if (getType() != null ? !getType().equals(that.getType()) : that.getType() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Folds the same fields that equals reads, in the same order, with 31 as the multiplier. For
      // example, showDialog true adds 1 at its step, false adds 0, and a null field adds 0.
      int result = 1;
      result = 31 * result + (getId() != null ? getId().hashCode() : 0);
      result = 31 * result + (getShowDialog() ? 1 : 0);
      result = 31 * result + (getType() != null ? getType().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionFriendsFragmentToFriendProfileFragment(actionId=" + getActionId() + "){"
          + "id=" + getId()
          + ", showDialog=" + getShowDialog()
          + ", type=" + getType()
          + "}";
    }
  }
}
