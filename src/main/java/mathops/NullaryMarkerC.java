/*
 * Empty SupplierTag type; MathBackend's static block stores a new instance in nullaryMarkerL under
 * either backend.
 */
package mathops;

public final class NullaryMarkerC implements MathBackend.SupplierTag {}
