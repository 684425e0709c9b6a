package com.miletor.shared.equipment.model;

/**
 * Turns one raw sensor word into a value. The hardware decides the scale, so the application
 * picks the transformer and hands it to the mode delegates and parsers.
 */
@FunctionalInterface
public interface SensorDataTransformer {

    float transform(short value);

    /**
     * Transforms each word of a sample in turn, keeping the order.
     */
    default float[] transform(short[] values) {
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = transform(values[i]);
        }
        return result;
    }

    /**
     * The fallback when no transformer is set: the raw word as it is.
     */
    static float noTransform(short value) {
        return value;
    }
}
