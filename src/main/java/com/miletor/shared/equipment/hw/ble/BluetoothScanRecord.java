/*
 * Holds one BLE advertisement as a scanner saw it: the device, signal strength, raw record bytes
 * and advertised service UUID strings. Its two constructors take the services as an array or a
 * list. hasService checks membership, and getManufacturer returns the first two bytes of the raw
 * record.
 */
package com.miletor.shared.equipment.hw.ble;

import com.miletor.shared.util.Log;

import java.util.Arrays;
import java.util.List;

public class BluetoothScanRecord {

    private static final String TAG = BluetoothScanRecord.class.getSimpleName();

    public BluetoothDevice device;

    public int rssi;

    public byte[] scanRecord;

    public String name;

    public List<String> services;

    public BluetoothScanRecord(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord, String[] services){
        this.device = bluetoothDevice;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        // Arrays.asList gives a fixed-size list backed by the array and throws
        // NullPointerException for a null array, so this constructor never leaves services null.
        this.services = Arrays.asList(services);
    }


    public boolean hasService(String serviceUuid){

        // Only the list constructor can leave services null, and that case reads as "no service".
        if (services == null) {
            Log.debug(TAG, "Services are null, looking for service " + serviceUuid);
            return false;
        }

        // This is an exact string match, so UUID text that differs in case or format is not found.
        return services.contains(serviceUuid);
    }

    public BluetoothScanRecord(BluetoothDevice device, int rssi, byte[] scanRecord, List<String> services) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.services = services;
    }

    public byte[] getManufacturer(){
        // Copies bytes 0 and 1. A record shorter than two bytes is padded with zeros, for example
        // an empty record gives {0, 0}, and a null record throws.
        return Arrays.copyOfRange(scanRecord, 0, 2);
    }
}
