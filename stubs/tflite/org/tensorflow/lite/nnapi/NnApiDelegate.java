// Stand-in for TensorFlow Lite's NnApiDelegate (org.tensorflow.lite.nnapi), whose native runtime can't load on this JVM.
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

/**
 * The Android Neural Networks API delegate; it only carries its options, as there is no NNAPI
 * runtime here.
 */
public class NnApiDelegate implements Delegate {

    private final Options options;

    public NnApiDelegate(Options options) {
        this.options = options;
    }

    public static class Options {

        boolean allowFp16;

        public Options() {
        }

        public Options setAllowFp16(boolean allowFp16) {
            this.allowFp16 = allowFp16;
            return this;
        }
    }
}
