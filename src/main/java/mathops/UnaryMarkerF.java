/*
 * Empty UnaryOpTag type; MathBackend's static block stores new instances in ceilSentinel,
 * unaryMarkerP and unaryMarkerT.
 */
package mathops;

public final class UnaryMarkerF implements MathBackend.UnaryOpTag {}
