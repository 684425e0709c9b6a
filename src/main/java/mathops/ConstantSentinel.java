/*
 * Empty DoubleOpTag type; MathBackend's static block stores new instances in sentinelE, sentinelB,
 * sentinelD, sentinelM and sentinelZ.
 */
package mathops;

public final class ConstantSentinel implements MathBackend.DoubleOpTag {}
