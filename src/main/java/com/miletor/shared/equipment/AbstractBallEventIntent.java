/*
 * Base Android Intent for ball events: the constructor takes its action from the subclass's
 * getActionImpl, and getBallId returns the EQUIPMENT string extra, or null when it is absent.
 */
package com.miletor.shared.equipment;

import android.content.Intent;

public abstract class AbstractBallEventIntent extends Intent {

    private static final String TAG = AbstractBallEventIntent.class.getSimpleName();

    protected AbstractBallEventIntent(){
        // getActionImpl runs during construction, before subclass fields are initialized, so
        // implementations should return constants.
        super.setAction(getActionImpl());
    }

    public String getBallId(){
        return super.getStringExtra("com.miletor.shared.equipment.extra.EQUIPMENT");
    }

    protected abstract String getActionImpl();
}
