/*
 * Wraps a protobuf message as an InputStream that can be consumed once, either through writeTo,
 * through read calls, or by taking the message itself with getMessage. The message is held until
 * the first read or write. A read that cannot take the whole message serializes it into an
 * in-memory byte stream and drops the message, and later reads and writeTo drain those bytes.
 * After the message is written or drained, available returns 0 and getMessage throws, so
 * getMessage must come before any read.
 */
package proto.io;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import transport.ByteSource;
import transport.StreamWritable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ProtoInputStream extends InputStream implements StreamWritable, ByteSource {
    private final Parser schema;
    private MessageLite       message;
    private ByteArrayInputStream bytes;

    ProtoInputStream(MessageLite m, Parser schema) {
        this.message = m;
        this.schema  = schema;
    }

    /**
     * Writes whichever form is present and clears it, so a second call returns 0. The count is
     * either the message's serialized size or the number of bytes copied from a partly read
     * buffer.
     */
    @Override public int writeTo(OutputStream out) throws IOException {
        if (message != null) {
            int n = message.getSerializedSize();
            message.writeTo(out);
            message = null;
            return n;
        }
        if (bytes != null) {
            int n = (int)StreamCopier.copy(bytes, out);
            bytes = null;
            return n;
        }
        return 0;
    }

    @Override public int available() {
        if (message != null) return message.getSerializedSize();
        if (bytes != null) return bytes.available ();
        return 0;
    }

    MessageLite getMessage() {
        if (message != null) return message;
        throw new IllegalStateException("message not available");
    }

    @Override public int read() {
        if (message != null) {
            bytes = new ByteArrayInputStream(message.toByteArray());
            message = null;
        }

        return bytes != null ? bytes.read() : -1;
    }

    /**
     * An empty message gives end of stream at once. With a 5-byte message and len 7, all 5 bytes
     * are serialized into b at off and 5 is returned. With len 3, the message becomes a byte
     * stream, and the first 3 bytes come back now and the rest on later calls.
     */
    @Override public int read(byte[] b, int off, int len) throws IOException {
        if (message != null) {
            int n = message.getSerializedSize();
            if (n == 0) {
                message = null;
                bytes   = null;
                return -1;
            }
            // Serialize straight into the caller's buffer when the whole message fits.
            if (len >= n) {
                CodedOutputStream cs = CodedOutputStream.newInstance(b, off, n);
                message.writeTo(cs);
                cs.flush();
                // The output was sized to exactly n, so this throws if the message wrote fewer
                // bytes than its reported size.
                cs.checkNoSpaceLeft();
                message = null;
                bytes   = null;
                return n;
            }

            bytes   = new ByteArrayInputStream(message.toByteArray());
            message = null;
        }

        return bytes != null ? bytes.read(b, off, len) : -1;
    }

    Parser getSchema() {
        return schema;
    }
}
