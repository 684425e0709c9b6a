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
        return CollectionStreams.toStream(buffers.values()).anyMatch(SensorBuffer::isIncomplete);
    }
}
