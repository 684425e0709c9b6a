// Stand-in for TensorFlow Lite's GpuDelegate (org.tensorflow.lite.gpu), whose native runtime can't load on this JVM.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

/**
 * The GPU delegate; it only carries its options, as there is no GPU runtime here.
 */
public class GpuDelegate implements Delegate {

    private final Options options;

    public GpuDelegate(Options options) {
        this.options = options;
    }

    public static class Options {

        public Options() {
        }
    }
}
