/*
 * Platform-neutral BLE scanner: scan, with or without service UUID filters, passes each
 * advertisement to the Callback's addToQueue. The Callback also receives off, ready and
 * unauthorized notifications, and state() reports starting, scanning or idle.
 */
package com.miletor.shared.equipment.hw.ble;

public interface BLEScanner {

    enum State {
        START_SCANNING,
        SCANNING,
        IDLE
    }

    void scan(Callback callback, String... serviceUUIDStrings);

    void scan(Callback callback);

    void stop();

    BluetoothDevice getByAddress(String address);

    BLEScanner.State state();

    public interface Callback {
        void addToQueue(BLEScanner scanner, BluetoothScanRecord record);

        void off(BLEScanner scanner);

        void ready(BLEScanner scanner);

        void unauthorized(BLEScanner scanner);
    }
}
