/*
 * Streams shot data from the ball over a Bluetooth L2CAP channel instead of GATT notifications,
 * reusing the PF2 delegate's flow. Enabling notifications opens the channel on the selected PSM.
 * Once onOpenL2CAPChannel accepts it, this object becomes the channel's input delegate and done()
 * is called. Incoming frames are sized by getLength from their 3-byte header and handed to read,
 * which decodes the 7-byte header, moves magnetometer packets onto the shot before them in shots,
 * and passes them to parseBytes. Parsers for this data are created reflectively from parserClass.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.equipment.hw.ble.BluetoothDevice;
import com.miletor.shared.equipment.hw.ble.BluetoothGatt;
import com.miletor.shared.equipment.hw.ble.BluetoothGattCharacteristic;
import com.miletor.shared.equipment.hw.ble.BluetoothGattDescriptor;
import com.miletor.shared.equipment.hw.ble.L2CAPChannel;
import com.miletor.shared.equipment.model.SensorDataTransformer;
import com.miletor.shared.util.Log;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class NineDoFModeDelegateNRFBBL2CAP extends NineDoFModeDelegateNRFBBPF2 implements L2CAPChannel.Delegate {

    /**
     * Static and writable, so changing it affects every instance; the class must declare a
     * constructor taking (int, SensorDataTransformer) or createDataParser returns null.
     */
    public static Class<? extends  AbstractPFv2Parser> parserClass = PFL2CAPParser.class;

    /**
     * DET is this class's default channel; the stream subclass switches to STREAM in its
     * constructors.
     */
    enum PSM {
        DET(0x80),
        STREAM(0x81);

        int psm;

        PSM(int psmValue) {
            psm = psmValue;
        }
    }

    /**
     * Inert characteristic that both constructors assign to fingerprintHandle: setters report
     * false, getDescriptor and getUuid return null, properties are 0 and values are empty arrays.
     */
    private class DummyCharacteristic implements BluetoothGattCharacteristic {

        @Override
        public boolean setValue(int value, int formatType, int offset) {
            return false;
        }

        @Override
        public boolean setValue(byte[] value) {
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

    private final String TAG = NineDoFModeDelegateNRFBBL2CAP.class.getSimpleName();
    protected L2CAPChannel channel;
    protected PSM psm = PSM.DET;
    /**
     * Returned by getBuffer on every call, so each read reuses the same 2048-byte array.
     */
    protected byte[] defaultBuffer = new byte[2048];

    public NineDoFModeDelegateNRFBBL2CAP() {
        super();
        fingerprintHandle = new DummyCharacteristic();
    }

    public NineDoFModeDelegateNRFBBL2CAP(AbstractBall ball) {
        super(ball);
        fingerprintHandle = new DummyCharacteristic();
    }

    @Override
    public DataParser createDataParser(int len) {
        // Uses the PF2 class's static magnetometer transformer when one is set, otherwise
        // SensorDataTransformer::noTransform.
        SensorDataTransformer transformer = NineDoFModeDelegateNRFBBPF2.magDataTransformer != null ? NineDoFModeDelegateNRFBBPF2.magDataTransformer : SensorDataTransformer::noTransform;
        try {
            Constructor<?> constructor;
            constructor = parserClass.getDeclaredConstructor(int.class, SensorDataTransformer.class);
            // Any reflection failure, including an exception thrown by the constructor itself, is
            // logged and yields null, so callers must handle a missing parser.
            return (DataParser) constructor.newInstance(len, transformer);
        } catch(Exception e) {
            Log.error(TAG, "Can't instantiate " + parserClass.getName() + ", err: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected boolean discoverFingerprintDescriptors(BluetoothGatt gatt) {
        // Fingerprint descriptors are not discovered on this transport; progress is marked as
        // reached and the flow moves straight to reading the params version, whose result is
        // returned.
        updateProgress(Progress.DESCS_DISCOVERED);
        return readParamsVersion(gatt);
    }

    @Override
    protected void enableNotif(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        try {
            // The characteristic and descriptor arguments play no part here; an IOException is
            // only logged and swallowed, and the channel itself is stored later, in
            // onOpenL2CAPChannel.
            getBall().getDevice().openL2CAPChannel(psm.psm);
        } catch(IOException e) {
            Log.error(TAG, "Failed to open l2cap channel: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public int getLength(byte[] data, int start, final int length) {
        // little-endian payload length after the type byte, plus the 3-byte header
        int len = ((data[start + 2] & 0xFF) << 8) | (data[start + 1] & 0xFF);
        // Example: header bytes 0A 10 00 give len 0x0010 = 16, so the frame length returned is 19.
        // Needs three readable bytes from start.
        Log.debug(TAG, String.format("%02X", data[start]) + ", " + String.format("%02X", data[start+1]) + ", " + String.format("%02X", data[start+2]) + " => " + len + ", offset: " + start);
        return 3 + len;
    }

    @Override
    public boolean onOpenL2CAPChannel(BluetoothDevice device, L2CAPChannel channel, int status) {
        // If the base class rejects the channel, it is neither stored nor given this delegate, and
        // done() is skipped.
        if(!super.onOpenL2CAPChannel(device, channel, status)) {
            return false;
        }
        this.channel = channel;
        channel.setInputStreamDelegate(this);
        // Called only after the input delegate is set, so data arriving from then on has a
        // handler.
        done();
        return true;
    }

    @Override
    public void read(byte[] data) {
        Log.debug(TAG, "Received " + data.length + " bytes of data");
        // The header is 7 bytes: type (1), payload length (2) and offset (4), all little-endian.
        if(data.length < 7) {
            Log.warn(TAG, "Packet too short for header: " + data.length + " bytes");
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        byte type = b.get();
        PFL2CAPParser.PacketType packetType = PFL2CAPParser.PacketType.valueOf(type);
        // Unknown type bytes are dropped with a warning.
        if(packetType == null) {
            Log.warn(TAG, "Could not parse type " + String.format("%02X ", type));
            return;
        }
        int len = Decoder.toUshort(b.getShort());
        Integer offset = Decoder.toUint(b.getInt()).intValue();
        switch (packetType) {
            case MAG:
                // magnetometer data belongs to the shot that begins just before it
                List<Integer> keys = new ArrayList<>(shots.keySet());
                keys.add(offset);
                Collections.sort(keys);
                int idx = keys.indexOf(offset);
                if(idx < 1) {
                    Log.warn(TAG, "No shot found before magnetometer data at " + offset);
                    return;
                }
                offset = keys.get(idx - 1);
                break;
            default:
                break;
        }
        Log.debug(TAG, "Received type " + packetType.name() + " of " + len + " bytes of data, beginning at " + offset );
        // Passes the whole packet, header included, with the possibly remapped offset and the raw
        // type byte.
        parseBytes(data, offset, type);
    }

    @Override
    public byte[] getBuffer() {
        return defaultBuffer;
    }

    native String getDocumentPath();

    /**
     * Only takes effect if called before enableNotif, which reads psm when opening the channel.
     */
    public void setPsm(PSM psm) {
        this.psm = psm;
    }
}
