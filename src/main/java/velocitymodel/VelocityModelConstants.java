package velocitymodel;

/**
 * Normalization of the velocity model's input and the distance regression tables, one set per
 * training set (ball size 6 and 7).
 *
 * The trained values are not in the source tree. These are neutral placeholders: zero means, unit
 * standard deviations and zero coefficients, so inputs pass through unscaled and the distance
 * regression gives 0 until the trained tables are put back.
 */
public final class VelocityModelConstants {

    private VelocityModelConstants() {
    }

    /** Per-channel mean of the 3 x 64 velocity input. */
    public static final float[] VELOCITY_TENSOR_INPUT_MEAN = {0f, 0f, 0f};

    /** Per-channel standard deviation of the 3 x 64 velocity input. */
    public static final float[] VELOCITY_TENSOR_INPUT_STD = {1f, 1f, 1f};

    /** Intercept and seven coefficients of the distance regression. */
    public static final float[] VELOCITY_TENSOR_SIZE6_DIST_B = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};

    /** Means of the seven regression terms. */
    public static final float[] VELOCITY_TENSOR_SIZE6_DIST_MU = {0f, 0f, 0f, 0f, 0f, 0f, 0f};

    /** Standard deviations of the seven regression terms. */
    public static final float[] VELOCITY_TENSOR_SIZE6_DIST_SIGMA = {1f, 1f, 1f, 1f, 1f, 1f, 1f};

    public static final float[] VELOCITY_TENSOR_SIZE7_DIST_B = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};

    public static final float[] VELOCITY_TENSOR_SIZE7_DIST_MU = {0f, 0f, 0f, 0f, 0f, 0f, 0f};

    public static final float[] VELOCITY_TENSOR_SIZE7_DIST_SIGMA = {1f, 1f, 1f, 1f, 1f, 1f, 1f};

}
