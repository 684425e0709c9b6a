// Stand-in for TensorFlow Lite's GPU CompatibilityList (org.tensorflow.lite.gpu), whose native runtime can't load on this JVM.
package org.tensorflow.lite.gpu;

/**
 * Answers that no GPU delegate runs on this device, so callers pick another mode.
 */
public class CompatibilityList {

    public CompatibilityList() {
    }

    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }

    public GpuDelegate.Options getBestOptionsForDevice() {
        return new GpuDelegate.Options();
    }
}
