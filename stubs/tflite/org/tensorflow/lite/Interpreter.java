// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow.lite), whose native runtime can't load on this JVM: no inference.
package org.tensorflow.lite;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Takes a model and runs without a native library: outputs are left as the caller gave them, so
 * results come from elsewhere (here, the simulation ball).
 */
public final class Interpreter implements AutoCloseable {

    private final Options options;
    private boolean closed;

    /**
     * A model file that can't be read is refused, as the runtime would refuse it.
     */
    public Interpreter(File modelFile) {
        this(modelFile, null);
    }

    public Interpreter(File modelFile, Options options) {
        if (modelFile == null || !modelFile.isFile() || !modelFile.canRead()) {
            throw new IllegalArgumentException("Cannot open the model file " + modelFile);
        }
        this.options = options != null ? options : new Options();
    }

    public Interpreter(ByteBuffer model) {
        this(model, null);
    }

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null) {
            throw new IllegalArgumentException("Model ByteBuffer is null");
        }
        this.options = options != null ? options : new Options();
    }

    public void run(Object input, Object output) {
        checkNotClosed();
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        checkNotClosed();
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("Inputs should not be null or empty.");
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
    }

    /**
     * Settings for an interpreter; each setter returns the options so calls chain.
     */
    public static class Options {

        boolean useNNAPI;
        boolean useXNNPACK = true;
        final List<Delegate> delegates = new ArrayList<>();

        public Options() {
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            this.useNNAPI = useNNAPI;
            return this;
        }

        public Options setUseXNNPACK(boolean useXNNPACK) {
            this.useXNNPACK = useXNNPACK;
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }
}
