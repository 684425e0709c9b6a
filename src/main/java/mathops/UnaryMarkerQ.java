/*
 * Empty LongOpTag type; MathBackend's static block stores a new instance in longMarkerZ under
 * either backend.
 */
package mathops;

public final class UnaryMarkerQ implements MathBackend.LongOpTag {}
