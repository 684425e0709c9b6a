package com.miletor.shared.equipment.model.android;

import android.bluetooth.BluetoothSocket;

import com.miletor.shared.equipment.hw.ble.L2CAPChannel;
import com.miletor.shared.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An L2CAP connection-oriented channel over a platform socket. Once a delegate is set, a reader
 * thread fills the delegate's buffer from the socket and hands it one packet at a time, cut by
 * the delegate's getLength.
 */
public class AndroidL2CAPChannel implements L2CAPChannel {
    private static final String TAG = AndroidL2CAPChannel.class.getSimpleName();

    private final int psm;
    private final BluetoothSocket socket;
    private volatile Delegate delegate;
    private Thread reader;
    private volatile boolean closed = false;

    public AndroidL2CAPChannel(int psm, BluetoothSocket socket) {
        this.psm = psm;
        this.socket = socket;
    }

    /**
     * Blocks until the channel is open; AndroidBluetoothDevice reports the outcome to the ball
     * mode.
     */
    public void connect() throws IOException {
        socket.connect();
    }

    @Override
    public int getPSM() {
        return psm;
    }

    /**
     * A failed write is only logged: the interface gives the delegates no way to see it, and a
     * broken socket also ends the reader, which is how the loss shows.
     */
    @Override
    public void write(byte[] message) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(message);
            out.flush();
        } catch (IOException e) {
            Log.error(TAG, "Write of " + message.length + " bytes on psm " + psm + " failed: " + e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        socket.close();
        if (reader != null) {
            reader.interrupt();
        }
    }

    /**
     * The reader starts with the first delegate; a later call only swaps the delegate it reports
     * to.
     */
    @Override
    public synchronized void setInputStreamDelegate(Delegate delegate) {
        this.delegate = delegate;
        if (reader == null && delegate != null) {
            reader = new Thread(this::readLoop, "L2CAP " + psm);
            reader.start();
        }
    }

    /**
     * getLength(buffer, start, count) gives the length of the packet at start, count being the
     * number of valid bytes in the buffer. A negative answer means the delegate kept the tail
     * itself: its next getBuffer holds those bytes and reading goes on after them. A packet that
     * runs past the bytes read so far is moved to the front and completed by the next read.
     */
    private void readLoop() {
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = null;
            int held = 0;
            while (!closed) {
                if (buffer == null) {
                    buffer = delegate.getBuffer();
                }
                if (held >= buffer.length) {
                    Log.warn(TAG, "Packet longer than the " + buffer.length + " byte buffer, dropping it");
                    held = 0;
                }
                int n = in.read(buffer, held, buffer.length - held);
                if (n < 0) {
                    break;
                }
                int count = held + n;
                int start = 0;
                held = 0;
                byte[] current = buffer;
                buffer = null;
                while (start < count) {
                    int length = delegate.getLength(current, start, count);
                    if (length < 0) {
                        held = -length;
                        break;
                    }
                    if (length == 0 || start + length > count) {
                        // Incomplete: keep the bytes and read the rest into the same buffer.
                        held = count - start;
                        System.arraycopy(current, start, current, 0, held);
                        buffer = current;
                        break;
                    }
                    delegate.read(Arrays.copyOfRange(current, start, start + length));
                    start += length;
                }
            }
        } catch (IOException e) {
            if (!closed) {
                Log.warn(TAG, "Channel on psm " + psm + " lost: " + e.getMessage());
            }
        }
        Log.debug(TAG, "Reader for psm " + psm + " stopped");
    }
}
