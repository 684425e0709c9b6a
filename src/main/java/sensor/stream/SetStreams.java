package sensor.stream;

import java.util.Set;
import java.util.stream.Stream;

public abstract class SetStreams {

    
    public static<T> Stream<T> toStream(Set<T> collection){
        return collection.stream();
    }
}
