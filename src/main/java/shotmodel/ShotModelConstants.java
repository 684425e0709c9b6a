package shotmodel;

/**
 * Centering and scaling of the three fingerprint components (Y, horizontal, total) fed to the TF2
 * shot model: value' = scaleFactor * (value - biasLevel).
 *
 * The trained values are not in the source tree. These are neutral placeholders (zero bias, unit
 * scale), so the fingerprint reaches the model unchanged.
 */
public final class ShotModelConstants {

    private ShotModelConstants() {
    }

    public static final float[] biasLevel = {0f, 0f, 0f};

    public static final float[] scaleFactor = {1f, 1f, 1f};

}
