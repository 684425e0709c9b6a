/*
 * Empty BinaryOpTag type; MathBackend's static block stores a new instance in nullaryMarkerK under
 * either backend.
 */
package mathops;

public final class NullaryMarkerB implements MathBackend.BinaryOpTag {}
