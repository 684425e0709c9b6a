package constants;

/**
 * Centering and scaling of the three fingerprint components (Y, horizontal, total) fed to the
 * full TF2 shot model: value' = SCALE_FACTOR * (value - BIAS_LEVEL).
 *
 * The trained values are not in the source tree. These are neutral placeholders (zero bias, unit
 * scale), so the fingerprint reaches the model unchanged.
 */
public final class ShotConstants {

    private ShotConstants() {
    }

    public static final float[] BIAS_LEVEL = {0f, 0f, 0f};

    public static final float[] SCALE_FACTOR = {1f, 1f, 1f};

}
