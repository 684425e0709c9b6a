package consistency;

/**
 * Maps a consistency score to a level: the number of thresholds below the score indexes levels,
 * so levels holds one entry more than thresholds.
 *
 * The trained thresholds are not in the source tree. This placeholder has no threshold and a
 * single level, so every score maps to level 1 (of 1).
 */
public final class ConsistencyLevels {

    private ConsistencyLevels() {
    }

    public static final double[] thresholds = {};

    public static final double[] levels = {1.0};

}
