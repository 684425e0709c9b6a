package transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream that can write its remaining content straight to an output, sparing the caller a copy
 * through its own buffer.
 */
public interface StreamWritable {

    /**
     * Writes all remaining content to out and returns the number of bytes written.
     */
    int writeTo(OutputStream out) throws IOException;

}
