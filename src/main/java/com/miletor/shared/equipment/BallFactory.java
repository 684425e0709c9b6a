/*
 * Turns a discovered Bluetooth device and its reported hardware and firmware revisions into a Ball
 * model. The shorter getBall overloads fill in defaults and chain to the seven-argument overload,
 * which chooses the ball kind from the hardware revision alone. Known BLE revisions get a mode
 * delegate class from the subclass's getBallMode and are built by its
 * newConnectionOrientedBLEBall; revision 0 yields a SimulationBall; any other revision yields
 * null. Subclasses also provide the event service getter, the settings wiring and a
 * single-argument device lookup.
 */
package com.miletor.shared.equipment;

import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.model.Ball;
import com.miletor.shared.equipment.model.impl.AbstractBallModeDelegate;
import com.miletor.shared.equipment.model.impl.ConnectionOrientedBLEBall;
import com.miletor.shared.equipment.model.impl.SimulationBall;
import com.miletor.shared.services.EventService;
import com.miletor.shared.services.SettingsService;
import com.miletor.shared.util.Log;

public abstract class BallFactory {

    /**
     * Same value as the case 0 in getBall that produces a SimulationBall.
     */
    protected static final int SIMULATION_BALL = 0x00;
    /**
     * Written by setEventService; because getEventService is abstract, subclasses decide how this
     * field is returned.
     */
    protected EventService eventService;

    private static final String TAG = BallFactory.class.getSimpleName();

    /**
     * Example: getBall(device, 75, fw, sn) passes manufacturerData -1, then rssi -128, and finally
     * modelId 32768 to the seven-argument overload.
     */
    public Ball getBall(BluetoothDevice bluetoothDevice, int hwRevision, int fwRevision, String serialNumber){
        return getBall(bluetoothDevice, hwRevision, fwRevision, serialNumber, -1);
    }

    public Ball getBall(BluetoothDevice bluetoothDevice, int hwRevision, int fwRevision, String serialNumber, int manufacturerData){
        return getBall(bluetoothDevice, hwRevision, fwRevision, serialNumber, manufacturerData, -128);
    }

    public Ball getBall(BluetoothDevice bluetoothDevice, int hwRevision, int fwRevision, String serialNumber, int manufacturerData, int rssi){
        return getBall(bluetoothDevice, hwRevision, fwRevision, serialNumber, 32768, manufacturerData, rssi);
    }

    public Ball getBall(BluetoothDevice bluetoothDevice, int hwRevision, int fwRevision, String serialNumber, int modelId, int manufacturerData, int rssi){

        // bluetoothDevice must be non-null, because its address is read for this log line before
        // the revision is checked.
        Log.debug(TAG, "Found ball address " + bluetoothDevice.getAddress() + " with hwVersion " + hwRevision + " and fwVersion " + fwRevision + " and id " + serialNumber);

        // Firmware only affects BLE balls, through getBallMode. The simulation path discards
        // modelId, manufacturerData and rssi.
        switch (hwRevision){
            case 75:
            case 104:
            case 106:
            case 108:
            case 136:
            case 138:
            case 140:
            case 170:
            case 43:
            case 44:
            case 112:
            case 113:
                Class<? extends AbstractBallModeDelegate> modeDelegate = this.getBallMode(hwRevision, fwRevision);
                return this.newConnectionOrientedBLEBall(bluetoothDevice, modeDelegate, hwRevision, fwRevision, serialNumber, modelId, manufacturerData, rssi);
            case 0:
                return this.newSimulationBall(bluetoothDevice, hwRevision, fwRevision, serialNumber);
        }

        // An unlisted revision such as 99 reaches this line, so callers must handle a null ball.
        return null;
    }

    public abstract EventService getEventService();

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    protected abstract void setSettingsService(SettingsService settingsService);

    /**
     * Consulted only for the BLE revisions listed in getBall; it returns the delegate class that
     * the new ball will use.
     */
    protected abstract Class<? extends AbstractBallModeDelegate> getBallMode(int hwRevision, int fwRevision);

    /**
     * Only the device address is passed on; the device object itself is not kept.
     */
    protected SimulationBall newSimulationBall(BluetoothDevice bluetoothDevice, int hwRevision, int fwRevision, String serialNumber){
        return new SimulationBall(bluetoothDevice.getAddress(), hwRevision, fwRevision, serialNumber);
    }

    /**
     * Subclass hook that builds the BLE model from the chosen delegate class and all advertisement
     * data.
     */
    protected abstract ConnectionOrientedBLEBall newConnectionOrientedBLEBall(BluetoothDevice bluetoothDevice, Class<? extends AbstractBallModeDelegate> modeClass, int hwRevision, int fwRevision, String serialNumber, int modelId, int manufacturerData, int rssi);

    public abstract Ball getBall(BluetoothDevice bluetoothDevice);
}
