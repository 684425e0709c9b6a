/*
 * Parses the friend-profile arguments from a Bundle or a SavedStateHandle into a private
 * name-keyed map, exposes typed getters, and writes the map back to either container. Each reader
 * checks id, then showDialog, then type, and throws IllegalArgumentException at the first one that
 * is missing or holds a disallowed null. The enum type is written with putParcelable or
 * putSerializable, depending on what it implements, and read back with a plain get. The Builder
 * applies the same non-null rules in its constructor and setters.
 */
package com.miletor.basketball.redesign.ui.profile;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;

import com.miletor.basketball.friends.FriendContent;

import java.io.Serializable;
import java.util.HashMap;

import androidx.navigation.NavArgs;

/**
 * Typed view of the friend-profile arguments: the player "id", whether to open with the dialog
 * ("showDialog") and the friendship "type". All three are required; id and type reject null.
 */
public class FriendProfileFragmentArgs implements NavArgs {
  /**
   * The map is filled only by the readers or by Builder.build, and both put all three keys, so the
   * getters never find a key missing.
   */
  private final HashMap arguments = new HashMap();

  private FriendProfileFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private FriendProfileFragmentArgs(HashMap argumentsMap) {
    // Copies the builder's entries, so later builder setters do not change this instance.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings({"unchecked", "deprecation"})
  public static FriendProfileFragmentArgs fromBundle(@NonNull Bundle bundle) {
    FriendProfileFragmentArgs __result = new FriendProfileFragmentArgs();
    // Set before reading so the bundle can resolve the enum class when it unparcels "type".
    bundle.setClassLoader(FriendProfileFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("id")) {
      String id;
      // getString gives null for a stored null or for a value that is not a String, and either one
      // fails the check below.
      id = bundle.getString("id");
      if (id == null) {
        throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("id", id);
    } else {
      throw new IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("showDialog")) {
      boolean showDialog;
      // getBoolean returns false if the stored value is not a boolean, so a mismatched type reads
      // as false instead of failing.
      showDialog = bundle.getBoolean("showDialog");
      __result.arguments.put("showDialog", showDialog);
    } else {
      throw new IllegalArgumentException("Required argument \"showDialog\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("type")) {
      FriendContent.FriendItem.Type type;
      // An enum is Serializable, so it is read back with the plain getter whichever way it was put.
      if (Parcelable.class.isAssignableFrom(FriendContent.FriendItem.Type.class) || Serializable.class.isAssignableFrom(FriendContent.FriendItem.Type.class)) {
        // A stored object of another class fails this cast with ClassCastException, not
        // IllegalArgumentException.
        type = (FriendContent.FriendItem.Type) bundle.get("type");
      } else {
        throw new UnsupportedOperationException(FriendContent.FriendItem.Type.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      if (type == null) {
        throw new IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("type", type);
    } else {
      throw new IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static FriendProfileFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    FriendProfileFragmentArgs __result = new FriendProfileFragmentArgs();
    // The order and checks match fromBundle, so either source yields an instance holding all three
    // keys.
    if (savedStateHandle.contains("id")) {
      String id;
      id = savedStateHandle.get("id");
      if (id == null) {
        throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("id", id);
    } else {
      throw new IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("showDialog")) {
      // showDialog is read as a boxed Boolean because the handle can hold null; the check below
      // turns a null into an IllegalArgumentException instead of an unboxing failure.
      Boolean showDialog;
      showDialog = savedStateHandle.get("showDialog");
      if (showDialog == null) {
        throw new IllegalArgumentException("Argument \"showDialog\" of type boolean does not support null values");
      }
      __result.arguments.put("showDialog", showDialog);
    } else {
      throw new IllegalArgumentException("Required argument \"showDialog\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("type")) {
      FriendContent.FriendItem.Type type;
      if (Parcelable.class.isAssignableFrom(FriendContent.FriendItem.Type.class) || Serializable.class.isAssignableFrom(FriendContent.FriendItem.Type.class)) {
        type = (FriendContent.FriendItem.Type) savedStateHandle.get("type");
      } else {
        throw new UnsupportedOperationException(FriendContent.FriendItem.Type.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      if (type == null) {
        throw new IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("type", type);
    } else {
      throw new IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  public String getId() {
    // No check is done here because the readers and the Builder store only a non-null String under
    // id.
    return (String) arguments.get("id");
  }

  public boolean getShowDialog() {
    // The stored Boolean is unboxed; the map always holds a non-null showDialog, so this does not
    // throw.
    return (boolean) arguments.get("showDialog");
  }

  @NonNull
  public FriendContent.FriendItem.Type getType() {
    return (FriendContent.FriendItem.Type) arguments.get("type");
  }

  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // All three keys are always in the map, so each block runs and the bundle gets every argument.
    if (arguments.containsKey("id")) {
      String id = (String) arguments.get("id");
      __result.putString("id", id);
    }
    if (arguments.containsKey("showDialog")) {
      boolean showDialog = (boolean) arguments.get("showDialog");
      __result.putBoolean("showDialog", showDialog);
    }
    if (arguments.containsKey("type")) {
      FriendContent.FriendItem.Type type = (FriendContent.FriendItem.Type) arguments.get("type");
      // The readers and the Builder reject a null type, so the null test does not fire here; an
      // enum that is not Parcelable is stored with putSerializable.
      if (Parcelable.class.isAssignableFrom(FriendContent.FriendItem.Type.class) || type == null) {
        __result.putParcelable("type", Parcelable.class.cast(type));
      } else if (Serializable.class.isAssignableFrom(FriendContent.FriendItem.Type.class)) {
        __result.putSerializable("type", Serializable.class.cast(type));
      } else {
        throw new UnsupportedOperationException(FriendContent.FriendItem.Type.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("id")) {
      String id = (String) arguments.get("id");
      __result.set("id", id);
    }
    if (arguments.containsKey("showDialog")) {
      boolean showDialog = (boolean) arguments.get("showDialog");
      // The value is stored as a boxed Boolean, which fromSavedStateHandle reads back as Boolean.
      __result.set("showDialog", showDialog);
    }
    if (arguments.containsKey("type")) {
      FriendContent.FriendItem.Type type = (FriendContent.FriendItem.Type) arguments.get("type");
      if (Parcelable.class.isAssignableFrom(FriendContent.FriendItem.Type.class) || type == null) {
        __result.set("type", Parcelable.class.cast(type));
      } else if (Serializable.class.isAssignableFrom(FriendContent.FriendItem.Type.class)) {
        __result.set("type", Serializable.class.cast(type));
      } else {
        throw new UnsupportedOperationException(FriendContent.FriendItem.Type.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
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
    FriendProfileFragmentArgs that = (FriendProfileFragmentArgs) object;
    // Each argument is compared by key presence and then by value; key presence always matches
    // between two instances of this class, so the values decide.
    if (arguments.containsKey("id") != that.arguments.containsKey("id")) {
      return false;
    }
    if (getId() != null ? !getId().equals(that.getId()) : that.getId() != null) {
      return false;
    }
    if (arguments.containsKey("showDialog") != that.arguments.containsKey("showDialog")) {
      return false;
    }
    // showDialog is a primitive, so it is compared directly with !=.
    if (getShowDialog() != that.getShowDialog()) {
      return false;
    }
    if (arguments.containsKey("type") != that.arguments.containsKey("type")) {
      return false;
    }
    if (getType() != null ? !getType().equals(that.getType()) : that.getType() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // The hash folds in id, showDialog (as 1 or 0) and type with multiplier 31, starting from 1;
    // for example, id "a", false and a type with hash h give 31*(31*(31+97)+0)+h = 123008+h.
    result = 31 * result + (getId() != null ? getId().hashCode() : 0);
    result = 31 * result + (getShowDialog() ? 1 : 0);
    result = 31 * result + (getType() != null ? getType().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "FriendProfileFragmentArgs{"
        + "id=" + getId()
        + ", showDialog=" + getShowDialog()
        + ", type=" + getType()
        + "}";
  }

  /**
   * A mutable builder for assembling the arguments before navigating; it keeps its own map,
   * separate from any instance it copies or builds.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull FriendProfileFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String id, boolean showDialog,
        @NonNull FriendContent.FriendItem.Type type) {
      // @NonNull is not enforced at run time, so these explicit checks throw
      // IllegalArgumentException when a caller passes null.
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
    public FriendProfileFragmentArgs build() {
      FriendProfileFragmentArgs result = new FriendProfileFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setId(@NonNull String id) {
      // This repeats the constructor's null check; when it throws, the builder keeps its previous
      // id.
      if (id == null) {
        throw new IllegalArgumentException("Argument \"id\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("id", id);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setShowDialog(boolean showDialog) {
      // A primitive parameter cannot be null, so no check is needed before it is boxed into the
      // map.
      this.arguments.put("showDialog", showDialog);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setType(@NonNull FriendContent.FriendItem.Type type) {
      if (type == null) {
        throw new IllegalArgumentException("Argument \"type\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("type", type);
      return this;
    }

    @NonNull
    public String getId() {
      return (String) arguments.get("id");
    }

    public boolean getShowDialog() {
      // Unboxes the Boolean that both Builder constructors place under showDialog.
      return (boolean) arguments.get("showDialog");
    }

    @NonNull
    public FriendContent.FriendItem.Type getType() {
      // Returns what the constructor, setType or the copied instance stored, which is never null.
      return (FriendContent.FriendItem.Type) arguments.get("type");
    }
  }
}
