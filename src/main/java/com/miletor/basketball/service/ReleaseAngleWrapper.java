/*
 * Computes a shot's release or entry angle from a Rhino ScriptableObject of shot values. The
 * shooter's height, looked up through the persistence service, is turned into a release height for
 * the calculation. The constructor takes the angle math singleton and the persistence service for
 * the given context, and both angle methods delegate to calcShotAngles. They differ only in which
 * element of the computed array they return.
 */
package com.miletor.basketball.service;

import android.content.Context;

import com.miletor.shared.model.Player;
import com.miletor.shared.services.AndroidFirestorePersistenceService;
import com.miletor.shared.services.AndroidFirestorePersistenceService_;
import com.miletor.shared.shotclassifier.AbstractTensorflowClassifier;
import com.miletor.shared.shotclassifier.ReleaseAngle;
import com.miletor.shared.shotclassifier.ReleaseAngleMathCommons;
import com.miletor.shared.util.Log;

import org.mozilla.javascript.ScriptableObject;

public class ReleaseAngleWrapper extends ScriptableObject {

    private static final String TAG = ReleaseAngleWrapper.class.getSimpleName();
    private ReleaseAngle module;
    private Context ctx;
    private AndroidFirestorePersistenceService persistenceService;

    @Override
    public String getClassName() {
        return null;
    }

    public ReleaseAngleWrapper(Context context) {
        this.ctx = context;
        this.module = ReleaseAngleMathCommons.getInstance();
        this.persistenceService = AndroidFirestorePersistenceService_.getInstance_(this.ctx);
    }

    /**
     * Reads shooter, flightTime, distance and velocity from values. The shooter value serves as
     * the key for loading the Player, and the other three go through toString and Double.valueOf,
     * so non-numeric text throws NumberFormatException. An index past the result array's end
     * throws ArrayIndexOutOfBoundsException.
     */
    double calcShotAngles(final ScriptableObject values, final int idx) {
        Log.debug(TAG, "Overriding release angle computation as shot distance is known");
        final double height = this.persistenceService.get(values.get("shooter").toString(), Player.class).getHeight();
        final double flightTime = Double.valueOf(values.get("flightTime").toString()),
                     distance = Double.valueOf(values.get("distance").toString()),
                     releaseHeight = AbstractTensorflowClassifier.getReleaseHeight(height),
                     velocity = Double.valueOf(values.get("velocity").toString());
        double[] result =   module.calculateVelocitiesAndAngles(flightTime, distance, releaseHeight, velocity);
        // Integer.MAX_VALUE selects the last computed value
        final int index = idx == Integer.MAX_VALUE ? result.length-1 : idx;
        Log.debug(TAG, "Release / entry angle: " + result[index]);
        return result[index];
    }

    double releaseAngle(final ScriptableObject values) {
        // The release angle is the element at position 1 of the computed array.
        return calcShotAngles(values, 1);
    }

    double entryAngle(final ScriptableObject values) {
        // The entry angle is the last element of the computed array, selected through the
        // Integer.MAX_VALUE case.
        return calcShotAngles(values, Integer.MAX_VALUE);
    }
}
