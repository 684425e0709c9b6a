/*
 * Carries streaming 9DoF data over an L2CAP channel on the STREAM PSM instead of GATT
 * notifications. The constructor sets a mode bit and installs a placeholder data handle.
 * enableNotif then opens the channel. On a successful open the channel is stored, this object
 * becomes its input delegate and done() is called. read passes each buffer unchanged to
 * parseBytes. A disconnect closes the stored channel.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.L2CAPChannel;
import com.miletor.shared.util.Log;

import java.io.IOException;
import java.util.UUID;

public class NineDoFModeDelegateEFR32BG22BBL2CAPStream extends NineDoFModeDelegateEFR32BG22BBStream implements L2CAPChannel.Delegate {
    private final String TAG = NineDoFModeDelegateEFR32BG22BBL2CAPStream.class.getSimpleName();

    /**
     * Placeholder characteristic: writes return false and getters return null, zero or empty
     * arrays. It fills dataHandle because the data arrives over the channel.
     */
    private class DummyCharacteristic implements BluetoothGattCharacteristic {

        @Override
        public boolean setValue(int value, int formatType, int offset) {
            return false;
        }

        @Override
        public boolean setValue(byte[] bytes) {
            return false;
        }

        @Override
        public BluetoothGattDescriptor getDescriptor(UUID uuid) {
            return null;
        }

        @Override
        public int getProperties() {
            return 0;
        }

        @Override
        public UUID getUuid() {
            return null;
        }

        @Override
        public byte[] getValue() {
            return new byte[0];
        }

        @Override
        public byte[] getValueAsByteArray() {
            return new byte[0];
        }
    }

    protected L2CAPChannel channel;

    enum PSM{
        DET(0x80),
        STREAM(0x81);
        int psm;

        PSM(int psm) {
            this.psm = psm;
        }
    };

    /**
     * STREAM is the default here; setPsm must run before enableNotif to change it.
     */
    protected PSM psm = PSM.STREAM;
    protected byte[] defaultBuffer = new byte[2048];

    public NineDoFModeDelegateEFR32BG22BBL2CAPStream(AbstractBall ball) {
        super(ball);
        // ORs in bit 0x10 and keeps the other bits: a dataMode of 0x03 becomes 0x13.
        dataMode |=0x10;

        this.dataHandle = new DummyCharacteristic();
    }

    @Override
    protected void enableNotif(BluetoothGatt gatt, BluetoothGattCharacteristic c, BluetoothGattDescriptor d) {
        try {
            Log.debug(TAG, "Opening L2CAP channel!");

            // An IOException is only logged; the caller is not told that the channel failed to
            // open.
            getBall().getDevice().openL2CAPChannel(this.psm.psm);
        } catch (IOException e) {
            Log.error(TAG, "Failed to open l2cap channel: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public int onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        int ret = super.onConnectionStateChange(gatt, status, newState);
        // newState 0 is handled as a disconnect; a failure to close is rethrown as an unchecked
        // exception.
        if (newState == 0) {
            // Handle disconnection
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return ret;
    }

    @Override
    public boolean onOpenL2CAPChannel(BluetoothDevice device, L2CAPChannel l2capChannel, int status) {
        // When the superclass rejects the open, channel stays unset and no delegate is registered.
        if (!super.onOpenL2CAPChannel(device, l2capChannel, status)) {
            Log.debug(TAG, "L2CAP open failed");
            return false;
        } else {
            Log.debug(TAG, "L2CAP open succeeded, channel: " + l2capChannel + " status: " + status);
        }

        this.channel = l2capChannel;
        l2capChannel.setInputStreamDelegate(this);

        // no notification to write, we end up here immediately after opening channel
        done();
        return true;
    }

    @Override
    public byte[] getBuffer() {
        return defaultBuffer;
    }

    @Override
    public int getLength(byte[] buffer, int offset, int bytesWritten) {
        // The whole written count is treated as one message length; offset is not used.
        return bytesWritten;
    }

    @Override
    public void read(byte[] buffer) {
        // Logs the length of the array it receives. Unlike the DET reader, it parses no length
        // header and passes the whole array to parseBytes.
        int totcount = buffer.length;

        Log.debug(TAG, "read " + totcount + " bytes" );

        parseBytes(buffer);
    }

    // in case we want to try stream psm instead of det
    public void setPsm(PSM psm) {
        this.psm = psm;
    }
}
