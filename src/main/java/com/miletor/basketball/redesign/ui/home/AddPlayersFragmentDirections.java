/*
 * Builds the navigation requests that leave the add-players screen. The local action to the
 * session-mode screen stores a required menuItem plus optional playerIds and canStartSession in a
 * raw HashMap. getArguments turns that map into a Bundle, filling in defaults for anything never
 * set, and getActionId supplies the destination action. The second factory only forwards to
 * NavigationHomeDirections, so the shared action is reachable from this class too.
 */
package com.miletor.basketball.redesign.ui.home;

import android.os.Bundle;

import com.miletor.basketball.NavigationHomeDirections;
import com.miletor.basketball.R;

import java.util.HashMap;

import androidx.navigation.NavDirections;

public class AddPlayersFragmentDirections {
  /**
   * Private, so the class serves only as a holder of static factories.
   */
  private AddPlayersFragmentDirections() {
  }

  /**
   * Fails with IllegalArgumentException when menuItem is null, via the action's constructor.
   */
  public static ActionAddPlayersFragmentToSessionModeFragment actionAddPlayersFragmentToSessionModeFragment(
      String menuItem) {
    return new ActionAddPlayersFragmentToSessionModeFragment(menuItem);
  }

  /**
   * Passes sessionMode through unchanged and returns whatever NavigationHomeDirections builds.
   */
  public static NavigationHomeDirections.ActionWeeklyChallengeFragmentToGameIntroCarouselFragment actionWeeklyChallengeFragmentToGameIntroCarouselFragment(
      String sessionMode) {
    return NavigationHomeDirections.actionWeeklyChallengeFragmentToGameIntroCarouselFragment(sessionMode);
  }

  public static class ActionAddPlayersFragmentToSessionModeFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionAddPlayersFragmentToSessionModeFragment(String menuItem) {
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("menuItem", menuItem);
    }

    public ActionAddPlayersFragmentToSessionModeFragment setMenuItem(String menuItem) {
      if (menuItem == null) {
        throw new IllegalArgumentException("Argument \"menuItem\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("menuItem", menuItem);
      return this;
    }

    /**
     * No null check: a null array is stored and later written to the bundle as null.
     */
    public ActionAddPlayersFragmentToSessionModeFragment setPlayerIds(
        String[] playerIds) {
      this.arguments.put("playerIds", playerIds);
      return this;
    }

    public ActionAddPlayersFragmentToSessionModeFragment setCanStartSession(boolean canStartSession) {
      this.arguments.put("canStartSession", canStartSession);
      return this;
    }

    @Override
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("menuItem")) {
        String menuItem = (String) arguments.get("menuItem");
        __result.putString("menuItem", menuItem);
      }
      // An unset playerIds is still written, as a null array, so the key is always present in the
      // bundle.
      if (arguments.containsKey("playerIds")) {
        String[] playerIds = (String[]) arguments.get("playerIds");
        __result.putStringArray("playerIds", playerIds);
      } else {
        __result.putStringArray("playerIds", null);
      }
      if (arguments.containsKey("canStartSession")) {
        boolean canStartSession = (boolean) arguments.get("canStartSession");
        __result.putBoolean("canStartSession", canStartSession);
      } else {
        // An unset canStartSession becomes false, matching the default returned by
        // getCanStartSession.
        __result.putBoolean("canStartSession", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_addPlayersFragment_to_sessionModeFragment;
    }

    public String getMenuItem() {
      return (String) arguments.get("menuItem");
    }

    public String[] getPlayerIds() {
      return (String[]) arguments.get("playerIds");
    }

    public boolean getCanStartSession() {
      return arguments.containsKey("canStartSession") ? (boolean) arguments.get("canStartSession") : false;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionAddPlayersFragmentToSessionModeFragment that = (ActionAddPlayersFragmentToSessionModeFragment)object;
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
      // Key presence is compared first, so calling setCanStartSession(false) makes an action
      // unequal to one where it was never set, although both getters return false.
      if (arguments.containsKey("canStartSession") != that.arguments.containsKey("canStartSession")) {
        return false;
      }
      if (getCanStartSession() != that.getCanStartSession()) {
        return false;
      }
      // Two actions with identical arguments still differ if their action ids differ.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getMenuItem() != null ? getMenuItem().hashCode() : 0);
      // Arrays.hashCode gives 0 for a null array. For menuItem "a" with nothing else set, 1
      // becomes 128, then 3968 after playerIds, then 123008 after canStartSession, before the
      // action id is added.
      result = 31 * result + java.util.Arrays.hashCode(getPlayerIds());
      result = 31 * result + (getCanStartSession() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionAddPlayersFragmentToSessionModeFragment(actionId=" + getActionId() + "){"
          + "menuItem=" + getMenuItem()
          + ", playerIds=" + getPlayerIds()
          + ", canStartSession=" + getCanStartSession()
          + "}";
    }
  }
}
