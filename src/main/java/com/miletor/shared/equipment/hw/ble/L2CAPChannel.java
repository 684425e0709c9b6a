/*
 * Channel on an L2CAP PSM that writes whole messages and hands incoming data to a Delegate. The
 * Delegate's getLength, read and getBuffer handle that data, and getBuffer returns a fresh
 * 2048-byte array by default.
 */
package com.miletor.shared.equipment.hw.ble;

import java.io.IOException;

public interface L2CAPChannel {

    int getPSM();

    void write(byte[] message);

    void close() throws IOException;

    void setInputStreamDelegate(Delegate delegate);

    public interface Delegate {

        int getLength(byte[] buffer, int offset, int count);
        void read(byte[] buffer);
        default byte[] getBuffer() {
            return new byte[2048];
        }
    }

}
