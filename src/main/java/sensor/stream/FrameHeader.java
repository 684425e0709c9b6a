/*
 * Identifies a frame by header type and value. Value equality lets headers parsed from separate
 * packets key the same map entry.
 */
package sensor.stream;

import java.util.Arrays;
import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

public class FrameHeader {
    @RequiredArgsConstructor
    public  enum HeaderType {
        STREAM(1),
        SHOT(2),
        FLAT_END(3),
        SHOT_COMPLETE(4);
        private final int code;

        /**
         * Returns null for an unknown code, so a header built from an unrecognized type keeps a
         * null type; two such headers still compare equal when their values match.
         */
        public static HeaderType fromCode(int code) {
            return Arrays.stream(values())
                    .filter(headerType -> headerType.code == code)
                    .findFirst()
                    .orElse(null);
        }
    }

    @Getter
    private final HeaderType type;

    @Getter
    private final int value;


    public FrameHeader(HeaderType type, int value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public boolean equals(Object o){
        if(o == this){return true;}
        if(!(o instanceof FrameHeader)){return false;}
        FrameHeader other = (FrameHeader)o;
        return !(type != other.type || value != other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type,value);
    }
}
