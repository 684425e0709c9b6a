/*
 * Empty IntOpTag type; MathBackend's static block stores new instances in nullaryMarkerE and
 * nullaryMarkerJ.
 */
package mathops;

public final class NullaryMarkerA implements MathBackend.IntOpTag {}
