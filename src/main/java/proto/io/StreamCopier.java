package proto.io;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bytes left in a stream to an output, for streams that already hold their message as
 * bytes.
 */
final class StreamCopier {

    private StreamCopier() {
    }

    /**
     * Returns the number of bytes copied.
     */
    static long copy(InputStream from, OutputStream to) throws IOException {
        return ByteStreams.copy(from, to);
    }

}
