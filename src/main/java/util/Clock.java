package util;

/**
 * Source of time readings, with a default implementation shared through
 * {@link #getInstance()}.
 */
public abstract class Clock {

    protected Clock() {
    }

    /**
     * Single shared instance: every getInstance() call returns this same object, which reads from
     * Ticks.
     */
    private static final Clock INSTANCE = new Clock() {
        @Override
        public long now() {
            return Ticks.read();
        }
    };

    public static Clock getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the current time reading
     */
    public abstract long now();

}
