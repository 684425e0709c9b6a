package sensor.stream;

import java.util.Collection;
import java.util.stream.Stream;

public abstract class CollectionStreams {

    
    public static<T> Stream<T> toStream(Collection<T> collection){
        return collection.stream();
    }
}
