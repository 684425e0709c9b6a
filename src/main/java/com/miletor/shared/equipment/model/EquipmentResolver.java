/*
 * Checks whether a scan record describes equipment it can build, creates that equipment through
 * the BallManager, and starts the search for equipment.
 */
package com.miletor.shared.equipment.model;

import com.miletor.shared.equipment.BallManager;
import com.miletor.shared.equipment.hw.ble.BluetoothScanRecord;

public interface EquipmentResolver {

    boolean canInstantiate(BluetoothScanRecord scanRecord);

    boolean createEquipment(BluetoothScanRecord scanRecord, BallManager ballManager);

    void startLookingForEquipment();
}
