package shottype;

/**
 * Per-channel normalization of the shot type (release) model's input.
 *
 * The trained values are not in the source tree. These are neutral placeholders (zero mean, unit
 * standard deviation), so the input reaches the model unchanged.
 */
public final class ShotTypeConstants {

    private ShotTypeConstants() {
    }

    public static final float[] SHOT_TYPE_INPUT_MEAN = {0f, 0f, 0f};

    public static final float[] SHOT_TYPE_INPUT_STD = {1f, 1f, 1f};

}
