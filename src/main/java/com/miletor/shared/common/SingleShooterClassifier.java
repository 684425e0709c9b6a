/*
 * Supplies a fixed shooter identity to the tracker. Every lookup returns the one configured id,
 * PDM list and height, ignoring the sensor data, map or shooter id it is passed. The id doubles as
 * the guest id only when guest mode is on; otherwise the guest id is null.
 */
package com.miletor.shared.common;

import java.util.List;
import java.util.Map;
import recognition.SensorTracker;

public class SingleShooterClassifier implements SensorTracker.ShooterSource {

    protected boolean guestEnabled;
    protected String shooterId;
    protected List pdmList;
    protected int height;

    public SingleShooterClassifier(String shooterId, List pdmList, int height, boolean guestEnabled) {
        this.shooterId = shooterId;
        this.pdmList = pdmList;
        this.height = height;
        this.guestEnabled = guestEnabled;
    }

    @Override
    public String getShooter(float[] accelerationData, Map map) {
        return shooterId;
    }

    @Override
    public String getPrimaryShooter() {
        return shooterId;
    }

    @Override
    public java.util.List getPdm(String shooterId) {
        return pdmList;
    }

    @Override
    public int getHeight(String shooterId) {
        return height;
    }

    @Override
    public int getPrimaryShooterHeight() {
        return height;
    }

    @Override
    public String getGuestId() {
        return guestEnabled ? shooterId : null;
    }

    /**
     * Id p1 with height 180 prints SingleShooter-p1-180.
     */
    public String toString() {
        return "SingleShooter-" + shooterId + "-" + height;
    }
}
