/*
 * Wraps a native shot prefilter: loading the class loads the shot_prefilter_c library, each
 * constructor creates native state, with or without model bytes, and keeps its handle, and apply
 * passes typed value arrays plus the callback to native code, which reports PrefilterEvent results
 * through Callback.
 */
package com.miletor.shared.shotclassifier;

public class ShotPrefilterFloat {
    private static String TAG = "ShotPrefilterFloat";
    public final static int TYPE_ACC = 1;
    public final static int TYPE_MAG = 2;
    public final static int TYPE_ANG = 3;

    static {
        System.loadLibrary("shot_prefilter_c");
    }

    private Callback cb;
    private long nativeHandle;

    public ShotPrefilterFloat(Callback cb, byte[] modelData) {
        this.cb = cb;
        this.nativeHandle = init(modelData);
    }

    public ShotPrefilterFloat(Callback cb) {
        this.cb = cb;
        this.nativeHandle = init();
    }

    public void apply(int[] types, float[][] values) {
        apply(this.nativeHandle, types, values, this.cb);
    }

    private native void apply(long handle, int[] types, float[][] values, Callback callback);

    public static native byte[] getModel();

    private native long init();

    private native long init(byte[] modelData);

    /**
     * processEvent receives the event, a position and three data arrays, each with its own length.
     */
    public interface Callback {
        void processEvent(PrefilterEvent event, int position, int firstLength, float[] firstData, int secondLength, float[] secondData, int thirdLength, float[] thirdData);
    }
}
