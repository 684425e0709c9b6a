/*
 * Default permission handling for services that supply their permissions, a context and a request
 * code. checkPermission and requestPermission build on these three. A request is started only when
 * some permission is missing. Each requested permission is then marked in the
 * "requested-permissions" preferences, and hasRequestedPermission reads those marks back.
 */
package com.miletor.shared.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miletor.shared.util.ActivityAwareApplication;

import java.util.Arrays;

public interface AndroidPermittedService extends PermittedService {

    Context getContext();
    String[] getPermissions();
    int getRequestCode();

    @Override
    default boolean checkPermission() {
        Context ctx = getContext();
        // Every listed permission must be granted, so an empty list counts as granted.
        return Arrays.stream(getPermissions()).allMatch(permission -> ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED);
    }

    default SharedPreferences getSharedPreferences() {
        return getContext().getSharedPreferences("requested-permissions", Context.MODE_PRIVATE);
    }

    default boolean hasRequestedPermission() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // True if any listed permission was ever marked; an empty list gives false.
        return Arrays.stream(getPermissions()).anyMatch(p -> sharedPreferences.getBoolean(p, false));
    }

    default void startRequestPermissionsActivity() {
        // getContext must return an ActivityAwareApplication, or the cast throws
        // ClassCastException. The request is shown from that application's current activity.
        ActivityAwareApplication app = (ActivityAwareApplication) getContext();
        ActivityCompat.requestPermissions(app.getCurrentActivity(), getPermissions(), getRequestCode());
    }

    default String getTag() {
        return this.getClass().getSimpleName();
    }

    @Override
    default boolean requestPermission() {
        // Returns false when nothing had to be asked, and true when a request was started.
        if (checkPermission()) {
            getTag();
            new StringBuilder().append("Permissions ").append(Arrays.toString(getPermissions())).append(" are already granted");
            return false;
        } else {
            startRequestPermissionsActivity();

            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // Permissions are marked as requested when the request is launched, before the user
            // answers.
            Arrays.stream(getPermissions()).forEach(p -> editor.putBoolean(p, true));
            editor.apply();

            return true;
        }
    }
}
