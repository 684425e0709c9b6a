/*
 * Enumerates four play styles; their ordinals follow declaration order.
 */
package recognition;

public enum PlayStyle {

    DRIBBLE,

    PASS,

    RELAXED,

    LAYUP

}
