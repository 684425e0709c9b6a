/*
 * Receives live sensor samples over the STREAM L2CAP channel and forwards them to the recognizer.
 * Each packet is 7 bytes: a type byte and three little-endian shorts. getLength cuts the stream
 * into 7-byte packets. When a packet is split across reads, getLength keeps the received part in
 * buffer, and the next getBuffer call returns it once before falling back to the shared default
 * buffer. read turns MAG and ACC packets into three float values tagged with a sensor type.
 */
package com.miletor.shared.equipment.model.impl;

import com.miletor.shared.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumSet;

import recognition.SensorTracker;

public class NineDoFModeDelegateNRFBBL2CAPStream extends NineDoFModeDelegateNRFBBL2CAP implements AbstractBallModeDelegate.Streamable {

    private final String TAG = NineDoFModeDelegateNRFBBL2CAPStream.class.getSimpleName();
    /**
     * Holds a partial packet between reads; cleared by the first getBuffer call that returns it.
     */
    private byte[] buffer = null;
    private final int EXPECTED_PACKET_LEN = 7;


    public NineDoFModeDelegateNRFBBL2CAPStream() {
        super();
        psm = PSM.STREAM;
    }

    public NineDoFModeDelegateNRFBBL2CAPStream(AbstractBall ball) {
        super(ball);
        psm = PSM.STREAM;
    }

    @Override
    public byte[] getBuffer() {
        if(buffer == null) {
            return super.getBuffer();
        } else {
            byte[] tmp = buffer;
            buffer = null;
            return tmp;
        }
    }

    @Override
    public int getLength(byte[] data, int start, final int length) {
        if(length - start >= EXPECTED_PACKET_LEN) {
            return EXPECTED_PACKET_LEN;
        }
        // incomplete packet: keep the received part and return a negative start index
        PFL2CAPParser.PacketType packetType = PFL2CAPParser.PacketType.valueOf(data[start]);
        // Example: with 3 bytes left, delta is 3 - 7 = -4; buffer gets those 3 bytes and -(-4 + 7)
        // = -3 is returned, the index in buffer where the rest of the packet belongs.
        int delta = length - start - EXPECTED_PACKET_LEN;
        buffer = new byte[EXPECTED_PACKET_LEN];
        System.arraycopy(data, start, buffer, 0, length - start);
        Log.debug(TAG, "Missing " + delta + " bytes of " + packetType + " data, buffer length: " + buffer.length + ", startIdx: " + Math.abs(delta + buffer.length));
        return -(delta + buffer.length);
    }

    @Override
    public void read(byte[] data) {
        long now = System.currentTimeMillis();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        byte type = b.get();
        PFL2CAPParser.PacketType packetType = PFL2CAPParser.PacketType.valueOf(type);
        if(packetType == null) {
            Log.warn(TAG, "Could not parse type " + String.format("%02X ", type));
            return;
        }
        short[] sideData = new short[] { b.getShort(), b.getShort(), b.getShort() };
        float[] values = new float[3];
        SensorTracker.SensorType sensorType = null;
        switch(packetType) {
            case MAG:
                sensorType = SensorTracker.SensorType.MAGNETOMETER;
                for(int i=0;i<sideData.length;i++) {
                    // Magnetometer axes go through the static magDataTransformer, while
                    // accelerometer axes below are passed on as the raw integer values.
                    values[i] = magDataTransformer.transform(sideData[i]);
                }
                break;
            case ACC:
                sensorType = SensorTracker.SensorType.ACCELERATION;
                for(int i=0;i<sideData.length;i++) {
                    values[i] = sideData[i];
                }
                break;
            default: break;
        }
        Log.debug(TAG, "Received " + data.length + " bytes of " + packetType + " data: " + Arrays.toString(values));

        // Data is forwarded only while a ball is attached; the timestamp is the time read started,
        // not the time of forwarding.
        AbstractEquipment ball = this.ball;
        if(ball != null) {
            ball.didReceiveData();
            recognizer.didReceiveSensorDataUnpacked(this.ball.getId(), EnumSet.of(SensorTracker.SensorType.RAW, sensorType), values, now, 0);
        }
    }
}
