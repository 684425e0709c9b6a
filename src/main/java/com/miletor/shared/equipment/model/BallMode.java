/*
 * Per-ball mode contract: an int state, GATT polling that can be started and stopped, closing the
 * GATT with a status and new state, and a replaceable AbstractBallModeDelegate.
 */
package com.miletor.shared.equipment.model;

import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.model.impl.AbstractBallModeDelegate;

public interface BallMode {

    void setState(int state);

    int getState();

    void startPolling(BluetoothGatt bluetoothGatt);

    void stopPolling();

    void closeGatt(int status, int newState);

    void setBluetoothGatt(BluetoothGatt bluetoothGatt);

    AbstractBallModeDelegate getDelegate();

    void setDelegate(AbstractBallModeDelegate delegate);
}
