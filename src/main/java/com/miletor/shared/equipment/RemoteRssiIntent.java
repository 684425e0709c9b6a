/*
 * Intent that carries a remote RSSI reading as an int extra. Its action and extra key are both
 * built from this class's package name.
 */
package com.miletor.shared.equipment;

import android.content.Intent;

public class RemoteRssiIntent extends Intent {

    public static final String ACTION = RemoteRssiIntent.class.getPackage().getName()+".REMOTE_RSSI";
    private static final String EXTRA_RSSI = RemoteRssiIntent.class.getPackage().getName()+".REMOTE_RSSI_VALUE";

    public RemoteRssiIntent(int rssiValue){
        super(ACTION);
        this.putExtra(EXTRA_RSSI, rssiValue);
    }

    public int getRemoteRssi() {
        // Returns 0 when the extra is missing, which cannot be told apart from a real reading of
        // 0.
        return this.getIntExtra(EXTRA_RSSI, 0);
    }
}
