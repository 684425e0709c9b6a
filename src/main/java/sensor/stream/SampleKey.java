/*
 * Describes one block of sensor bytes in a packet: sensor type, whether it continues an earlier
 * block, its byte offset, and the block's end. Equality and hashing use all four fields.
 * matchesChannel compares only type and end, so a continuation can find the buffer that its
 * initial block created.
 */
package sensor.stream;

import java.util.Arrays;
import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public class SampleKey {

    @RequiredArgsConstructor
    public enum SensorType {
        ACC_X(0),
        ACC_Y(1),
        ACC_Z(2),
        MAG_X(3),
        MAG_Y(4),
        MAG_Z(5),
        GYR_X(6),
        GYR_Y(7),
        GYR_Z(8),
        ACC_RAD(9),
        ACC_TAN(10),
        ACC_TOT(11),
        RSSI(0x10);


        private final int code;

        /**
         * Returns null for codes not in the table, such as 12 through 15.
         */
        public static SampleKey.SensorType fromCode(int code) {
            return Arrays.stream(values())
                    .filter(sensorType -> sensorType.code == code)
                    .findFirst()
                    .orElse(null);
        }
    }

    @Getter
    private final SensorType type;
    @Getter
    private final boolean continuation;
    @Getter
    private final int offset;
    @Getter
    private final int end;

    public SampleKey(SensorType type, boolean continuation, int offset, int end){
        this.continuation = continuation;
        this.type = type;
        this.offset = offset;
        this.end = end;
    }

    /**
     * An initial block always starts at byte 0, whatever offset was sent; only a continuation uses
     * its stored offset.
     */
    public int getBaseOffset(){
        if(this.continuation){
            return this.offset;
        }

        return 0;
    }

    @Override
    public boolean equals(Object o){
        if(o == this){return true;}
        if(!(o instanceof SampleKey)){return false;}
        SampleKey other = (SampleKey)o;
        return !(type != other.type || end != other.end || continuation != other.continuation || offset != other.offset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type,end,continuation,offset);
    }
    /**
     * True only when this key is a continuation; the other key's continuation flag and offset are
     * ignored.
     */
    public boolean matchesChannel(SampleKey other) {
        return this.continuation &&
                this.type == other.type &&
                this.end == other.end;
    }
}
