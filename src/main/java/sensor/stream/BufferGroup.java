/*
 * Holds the sensor buffers gathered for one frame header, keyed by sample key, and reports whether
 * any of them is still waiting for bytes.
 */
package sensor.stream;

import java.util.HashMap;
import java.util.Map;

public class BufferGroup {

    private final Map<SampleKey, SensorBuffer> buffers;

    public BufferGroup(){
        buffers = new HashMap<>();
    }

    public Map<SampleKey, SensorBuffer> getBuffers() {
        return buffers;
    }

    public boolean hasIncomplete(){
        return buffers.values().stream().anyMatch(SensorBuffer::isIncomplete);
    }
}
