package transport;

import java.io.IOException;

/**
 * A stream that knows how many bytes it still holds.
 */
public interface ByteSource {

    /**
     * The exact number of bytes left to read.
     */
    int available() throws IOException;

}
