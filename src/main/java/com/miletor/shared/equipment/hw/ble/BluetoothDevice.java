/*
 * Minimal platform-neutral device view; openL2CAPChannel does nothing unless an implementation
 * overrides it.
 */
package com.miletor.shared.equipment.hw.ble;

import java.io.IOException;

public interface BluetoothDevice {
    String getAddress();
    String getName();


    default void openL2CAPChannel(int psmNumber) throws IOException {

    }
}
