package fingerprint;

import com.miletor.shared.common.SensorDataBuffer;

import java.util.List;

/**
 * The sample buffer a classifier fills for one shot: its windows end at centerBin, the bin of the
 * shot's begin.
 */
public class FingerprintBuffer extends SensorDataBuffer {

    public FingerprintBuffer(int centerBin) {
        super(centerBin);
    }

    /**
     * Widens each value as is; NaN stays NaN.
     */
    @Override
    protected double[] toDoubleArray(List<Float> floats) {
        double[] doubles = new double[floats.size()];
        for (int i = 0; i < doubles.length; i++) {
            doubles[i] = floats.get(i);
        }
        return doubles;
    }

}
