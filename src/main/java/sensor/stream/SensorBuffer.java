/*
 * Collects one sensor block's bytes into a fixed array sized to the block's end, counts how many
 * bytes have arrived, and holds the values decoded from them.
 */
package sensor.stream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SensorBuffer {

    private final byte[] data;
    private List values;
    private int received;

    public SensorBuffer(int size){
        data = new byte[size];
        received = 0;
        values = new ArrayList<>();
    }

    public void fill(ByteBuffer buf, int offset, int size){
        this.received += size;
        buf.get(data, offset, size);
    }

    public byte[] getData() {
        return data;
    }

    public List getValues() {
        return values;
    }

    /**
     * The buffer is complete exactly when the bytes counted by fill equal the array length, and
     * overlapping fills still count in full.
     */
    public boolean isIncomplete(){
        return data.length != received;
    }

    public void setValues(List values) {
        this.values = values;
    }
}
