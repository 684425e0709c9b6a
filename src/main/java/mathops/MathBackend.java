package mathops;

import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleToIntFunction;
import java.util.function.DoubleToLongFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;
import java.util.function.LongBinaryOperator;
import java.util.function.LongToIntFunction;
import java.util.function.LongUnaryOperator;

import org.apache.commons.math4.core.jdkmath.AccurateMath;

/**
 * Each operation is bound once, in the static initializer, to a method reference. The public
 * methods call through those fields and never check the backend again, so changing the property
 * after this class has loaded has no effect.
 */
public abstract class MathBackend {

    /** The <code>double</code> value that is closer than any other to <i>e</i>,
     * the base of the natural logarithms. */
    public static double E;
    /** The <code>double</code> value that is closer than any other to <i>pi</i> */
    public static double PI;

    /**
     * Identifies the backend for mathematical operations.
     */
    public enum Backend {
        /**
         * Backend.valueOf matches these names exactly, so the property must be "CM" or "JDK" in
         * that case.
         */
        CM, JDK
    }

    /**
     * Package-private tag interfaces with no methods. Only the marker classes in mathops implement
     * them.
     */
    interface IntOpTag {}

    interface LongOpTag {}

    interface DoubleOpTag {}

    interface UnaryOpTag {}

    interface BinaryOpTag {}

    interface SupplierTag {}

    /**
     * Every field below is assigned in both switch branches. A field missed in a branch stays
     * null, and the first call through it throws NullPointerException.
     */
    private static IntUnaryOperator         absInt;
    private static LongUnaryOperator        absLong;
    private static DoubleUnaryOperator      absDouble;
    private static DoubleUnaryOperator      acos;
    private static DoubleUnaryOperator      asin;
    private static DoubleUnaryOperator      atan;
    private static DoubleUnaryOperator      cbrt;
    private static DoubleUnaryOperator      ceil;
    /**
     * Holds a marker instance rather than an operator.
     */
    private static UnaryOpTag               ceilSentinel;
    private static DoubleUnaryOperator      cos;
    private static DoubleUnaryOperator      cosh;
    private static DoubleUnaryOperator      exp;
    private static DoubleUnaryOperator      expm1;
    private static DoubleUnaryOperator      floor;
    private static DoubleUnaryOperator      log;
    private static DoubleUnaryOperator      log10;
    private static DoubleUnaryOperator      log1p;
    private static DoubleSupplier           random;
    private static DoubleUnaryOperator      rint;
    private static DoubleUnaryOperator      signum;
    private static DoubleUnaryOperator      sin;
    private static DoubleUnaryOperator      sinh;
    private static DoubleUnaryOperator      sqrt;
    private static DoubleUnaryOperator      tan;
    private static DoubleUnaryOperator      tanh;
    private static DoubleUnaryOperator      toDegrees;
    private static DoubleUnaryOperator      toRadians;
    private static DoubleUnaryOperator      ulp;
    /**
     * The three alias fields are bound to AccurateMath in both branches, so they do not follow the backend
     * choice.
     */
    private static DoubleUnaryOperator      logAlias;
    private static DoubleUnaryOperator      asinAlias;
    private static DoubleUnaryOperator      atanAlias;
    private static IntBinaryOperator        addExactInt;
    private static LongBinaryOperator       addExactLong;
    private static DoubleBinaryOperator     atan2;
    private static DoubleBinaryOperator     copySign;
    private static IntBinaryOperator        floorDivInt;
    private static LongBinaryOperator       floorDivLong;
    private static IntBinaryOperator        floorModInt;
    private static LongBinaryOperator       floorModLong;
    private static DoubleToIntFunction      getExponent;
    private static DoubleBinaryOperator     hypot;
    private static DoubleBinaryOperator     ieeeRemainder;
    private static IntBinaryOperator        maxInt;
    private static LongBinaryOperator       maxLong;
    private static DoubleBinaryOperator     maxDouble;
    private static IntBinaryOperator        minInt;
    private static LongBinaryOperator       minLong;
    private static DoubleBinaryOperator     minDouble;
    private static IntBinaryOperator        multiplyExactInt;
    private static LongBinaryOperator       multiplyExactLong;
    private static DoubleBinaryOperator     nextAfter;
    private static DoubleBinaryOperator     pow;
    private static IntBinaryOperator        subtractExactInt;
    private static LongBinaryOperator       subtractExactLong;
    private static IntUnaryOperator         decrementExactInt;
    private static LongUnaryOperator        decrementExactLong;
    private static DoubleToLongFunction     round;
    private static LongToIntFunction        toIntExact;
    private static LongUnaryOperator        negateExactLong;
    private static IntUnaryOperator         negateExactInt;
    private static DoubleUnaryOperator      nextDown;
    private static DoubleUnaryOperator      nextUp;
    private static IntUnaryOperator         incrementExactInt;
    private static LongUnaryOperator        incrementExactLong;
    /**
     * These receive fresh instances in each branch. The marker classes are empty, so only the type
     * differs between them.
     */
    private static IntOpTag                 nullaryMarkerE;
    private static BinaryOpTag              nullaryMarkerK;
    private static SupplierTag              nullaryMarkerL;
    private static IntOpTag                 nullaryMarkerJ;
    private static UnaryOpTag               unaryMarkerP;
    private static UnaryOpTag               unaryMarkerT;
    private static LongOpTag                longMarkerZ;
    private static DoubleOpTag              sentinelE;
    private static DoubleOpTag              sentinelB;
    private static DoubleOpTag              sentinelD;
    private static DoubleOpTag              sentinelZ;
    private static DoubleOpTag              sentinelM;

    static {
        // The backend is chosen by a system property and defaults to CM.
        final String property = System.getProperty("org.apache.commons.math.jdkmath");
        // An unset property selects CM. Any other string makes valueOf throw
        // IllegalArgumentException, which fails class initialization. Every later use of
        // MathBackend in that JVM then gets NoClassDefFoundError.
        final Backend be = property != null ? Backend.valueOf(property) : Backend.CM;

        switch (be) {
            case JDK: {
                // Both branches assign the java.lang.Math values, so the backend does not change
                // these constants.
                PI = Math.PI;
                E = Math.E;
                // In this branch every operator is a java.lang.Math reference except the three
                // aliases. The field's functional type picks the overload, e.g. absInt resolves
                // Math.abs(int) and absLong resolves Math.abs(long).
                absInt          = Math::abs;
                absLong         = Math::abs;
                sentinelE       = new ConstantSentinel();
                absDouble       = Math::abs;
                acos            = Math::acos;
                logAlias        = AccurateMath::acosh;
                // The Exact variants throw ArithmeticException on overflow, e.g.
                // addExactInt(Integer.MAX_VALUE, 1).
                addExactInt     = Math::addExact;
                addExactLong    = Math::addExact;
                asin            = Math::asin;
                asinAlias       = AccurateMath::asinh;
                atan            = Math::atan;
                atan2           = Math::atan2;
                atanAlias       = AccurateMath::atanh;
                cbrt            = Math::cbrt;
                ceil            = Math::ceil;
                ceilSentinel    = new UnaryMarkerF();
                copySign        = Math::copySign;
                cos             = Math::cos;
                cosh            = Math::cosh;
                decrementExactInt = Math::decrementExact;
                decrementExactLong = Math::decrementExact;
                exp             = Math::exp;
                expm1           = Math::expm1;
                floor           = Math::floor;
                // floorDiv rounds toward negative infinity: floorDivInt(-7, 2) is -4, whereas -7 /
                // 2 is -3. floorModInt(-7, 2) is 1, whereas -7 % 2 is -1.
                floorDivInt     = Math::floorDiv;
                floorDivLong    = Math::floorDiv;
                floorModInt     = Math::floorMod;
                floorModLong    = Math::floorMod;
                nullaryMarkerE  = new NullaryMarkerA();
                getExponent     = Math::getExponent;
                hypot           = Math::hypot;
                // IEEEremainder uses the nearest quotient, not the truncated one: ieeeRemainder(5,
                // 3) is -1 because 5/3 rounds to 2.
                ieeeRemainder   = Math::IEEEremainder;
                incrementExactInt = Math::incrementExact;
                incrementExactLong = Math::incrementExact;
                log             = Math::log;
                log10           = Math::log10;
                log1p           = Math::log1p;
                maxInt          = Math::max;
                maxLong         = Math::max;
                unaryMarkerP    = new UnaryMarkerF();
                maxDouble       = Math::max;
                minInt          = Math::min;
                minLong         = Math::min;
                unaryMarkerT    = new UnaryMarkerF();
                minDouble       = Math::min;
                multiplyExactInt = Math::multiplyExact;
                multiplyExactLong = Math::multiplyExact;
                negateExactInt  = Math::negateExact;
                negateExactLong = Math::negateExact;
                longMarkerZ     = new UnaryMarkerQ();
                nextAfter       = Math::nextAfter;
                sentinelB       = new ConstantSentinel();
                nextDown        = Math::nextDown;
                sentinelD       = new ConstantSentinel();
                nextUp          = Math::nextUp;
                pow             = Math::pow;
                random          = Math::random;
                // rint rounds halves to the even neighbour: rint(2.5) is 2.0 and rint(3.5) is 4.0.
                rint            = Math::rint;
                // Math.round rounds halves up: round(2.5) is 3 and round(-2.5) is -2.
                round           = Math::round;
                nullaryMarkerJ  = new NullaryMarkerA();
                nullaryMarkerK  = new NullaryMarkerB();
                nullaryMarkerL  = new NullaryMarkerC();
                signum          = Math::signum;
                sentinelM       = new ConstantSentinel();
                sin             = Math::sin;
                sinh            = Math::sinh;
                sqrt            = Math::sqrt;
                subtractExactInt = Math::subtractExact;
                subtractExactLong = Math::subtractExact;
                tan             = Math::tan;
                tanh            = Math::tanh;
                toDegrees       = Math::toDegrees;
                toIntExact      = Math::toIntExact;
                toRadians       = Math::toRadians;
                ulp             = Math::ulp;
                sentinelZ       = new ConstantSentinel();
                break;
            }
            case CM: {
                PI = Math.PI;
                E = Math.E;
                // In this branch nearly every operator binds to AccurateMath. The exceptions are noted
                // below.
                absInt          = AccurateMath::abs;
                absLong         = AccurateMath::abs;
                sentinelE       = new ConstantSentinel();
                absDouble       = AccurateMath::abs;
                acos            = AccurateMath::acos;
                logAlias        = AccurateMath::acosh;
                addExactInt     = AccurateMath::addExact;
                addExactLong    = AccurateMath::addExact;
                asin            = AccurateMath::asin;
                asinAlias       = AccurateMath::asinh;
                atan            = AccurateMath::atan;
                atan2           = AccurateMath::atan2;
                atanAlias       = AccurateMath::atanh;
                cbrt            = AccurateMath::cbrt;
                ceil            = AccurateMath::ceil;
                ceilSentinel    = new UnaryMarkerF();
                copySign        = AccurateMath::copySign;
                cos             = AccurateMath::cos;
                cosh            = AccurateMath::cosh;
                decrementExactInt = AccurateMath::decrementExact;
                decrementExactLong = AccurateMath::decrementExact;
                exp             = AccurateMath::exp;
                expm1           = AccurateMath::expm1;
                floor           = AccurateMath::floor;
                floorDivInt     = AccurateMath::floorDiv;
                floorDivLong    = AccurateMath::floorDiv;
                floorModInt     = AccurateMath::floorMod;
                floorModLong    = AccurateMath::floorMod;
                nullaryMarkerE  = new NullaryMarkerA();
                getExponent     = AccurateMath::getExponent;
                hypot           = AccurateMath::hypot;
                ieeeRemainder   = AccurateMath::IEEEremainder;
                incrementExactInt = AccurateMath::incrementExact;
                incrementExactLong = AccurateMath::incrementExact;
                log             = AccurateMath::log;
                log10           = AccurateMath::log10;
                log1p           = AccurateMath::log1p;
                maxInt          = AccurateMath::max;
                maxLong         = AccurateMath::max;
                unaryMarkerP    = new UnaryMarkerF();
                maxDouble       = AccurateMath::max;
                minInt          = AccurateMath::min;
                minLong         = AccurateMath::min;
                unaryMarkerT    = new UnaryMarkerF();
                minDouble       = AccurateMath::min;
                multiplyExactInt = AccurateMath::multiplyExact;
                multiplyExactLong = AccurateMath::multiplyExact;
                // The negateExact pair, random and sqrt use java.lang.Math here too, so they give
                // the same results on both backends.
                negateExactInt  = Math::negateExact;
                negateExactLong = Math::negateExact;
                longMarkerZ     = new UnaryMarkerQ();
                nextAfter       = AccurateMath::nextAfter;
                sentinelB       = new ConstantSentinel();
                nextDown        = AccurateMath::nextDown;
                sentinelD       = new ConstantSentinel();
                nextUp          = AccurateMath::nextUp;
                pow             = AccurateMath::pow;
                random          = Math::random;
                rint            = AccurateMath::rint;
                round           = AccurateMath::round;
                nullaryMarkerJ  = new NullaryMarkerA();
                nullaryMarkerK  = new NullaryMarkerB();
                nullaryMarkerL  = new NullaryMarkerC();
                signum          = AccurateMath::signum;
                sentinelM       = new ConstantSentinel();
                // Math::sqrt is bound in both branches, which is why sqrt's doc names either
                // backend.
                sqrt            = Math::sqrt;
                sin             = AccurateMath::sin;
                sinh            = AccurateMath::sinh;
                subtractExactInt = AccurateMath::subtractExact;
                subtractExactLong = AccurateMath::subtractExact;
                tan             = AccurateMath::tan;
                tanh            = AccurateMath::tanh;
                toDegrees       = AccurateMath::toDegrees;
                toIntExact      = AccurateMath::toIntExact;
                toRadians       = AccurateMath::toRadians;
                ulp             = AccurateMath::ulp;
                sentinelZ       = new ConstantSentinel();
                break;
            }
            // Reached only if Backend gains a constant without a case here. The throw then fails
            // class initialization.
            default: {
                // hopefully we do not get this state.
                throw new IllegalStateException("Internal error");
            }
        }
    }

    /**
     * Delegates to either {@link java.lang.Math#abs(double)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#abs(double)
     *
     * @param  d the argument whose absolute value is to be determined
     *
     * @return The absolute value of the argument
     */
    public static double abs(final double d) {
        // The function was fixed at class initialization, so this call does no backend check.
        return absDouble.applyAsDouble(d);
    }

    /**
     * Delegates to either {@link java.lang.Math#ceil(double)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#ceil(double)
     *
     * @param d value of which to compute the ceiling
     *
     * @return ceil(d)
     */
    public static double ceilValue(final double d) {
        // Under JDK, ceilValue(-0.5) is -0.0, not 0.0.
        return ceil.applyAsDouble(d);
    }

    /**
     * Delegates to either {@link java.lang.Math#exp(double)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#exp(double)
     *
     * @param d exponent to raise <i>e</i> to.
     *
     * @return exponential of <code>d</code>, e to the power of <code>d</code>
     */
    public static double exp(final double d) {
        // Under JDK, exp(710.0) overflows to positive infinity.
        return exp.applyAsDouble(d);
    }

    /**
     * Delegates to either {@link java.lang.Math#floor(double)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#floor(double)
     *
     * @param d the value whose floor is desired.
     *
     * @return The largest (closest to positive infinity) double value that
     * is not greater than the parameter and is equal to a mathematical integer.
     */
    public static double floor(final double d) {
        // Under JDK, floor(-1.5) is -2.0, so negative values move away from zero.
        return floor.applyAsDouble(d);
    }

    /**
     * Delegates to {@link java.lang.Math#hypot(double, double)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#hypot(double, double)
     *
     * @param a a value.
     * @param b a value.
     *
     * @return sqrt(a^2 + b^2).
     */
    public static double hypot(final double a, final double b) {
        // Under JDK, hypot avoids intermediate overflow: hypot(3e200, 4e200) is 5e200 even though
        // squaring 3e200 overflows.
        return hypot.applyAsDouble(a, b);
    }

    /**
     * Delegates to {@link java.lang.Math#log(double)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#log(double)
     *
     * @param value a value.
     *
     * @return the natural logarithm of the value.
     */
    public static double log(final double value) {
        // Under JDK, log(0.0) is negative infinity and the log of a negative value is NaN.
        return log.applyAsDouble(value);
    }

    /**
     * Delegates to {@link java.lang.Math#max(double, double)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#max(double, double)
     *
     * @param a a value.
     * @param b a value.
     *
     * @return the maximum both values.
     */
    public static double max(final double a, final double b) {
        // Under JDK, a NaN argument gives NaN, and max(-0.0, 0.0) is 0.0.
        return maxDouble.applyAsDouble(a, b);
    }

    /**
     * Delegates to {@link java.lang.Math#max(int, int)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#max(int, int)
     *
     * @param a a value.
     * @param b a value.
     *
     * @return the maximum both values.
     */
    public static int maxInt(final int a, final int b) {
        // This is the int form, so it has no NaN or signed-zero cases.
        return maxInt.applyAsInt(a, b);
    }

    /**
     * Delegates to {@link java.lang.Math#min(int, int)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#min(int, int)
     *
     * @param a a value.
     * @param b a value.
     *
     * @return the minimum both values.
     */
    public static int minInt(final int a, final int b) {
        // This is the int form, so it has no NaN or signed-zero cases.
        return minInt.applyAsInt(a, b);
    }

    /**
     * Delegates to {@link java.lang.Math#pow(double, double)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#pow(double, double)
     *
     * @param x a value.
     * @param y a value.
     *
     * @return x^y
     */
    public static double pow(final double x, final double y) {
        // Under JDK, pow(x, 0.0) is 1.0 even when x is NaN.
        return pow.applyAsDouble(x, y);
    }

    /**
     * Delegates to {@link java.lang.Math#rint(double)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#rint(double)
     *
     * @param x a value.
     *
     * @return a value.
     */
    public static double rint(final double x) {
        return rint.applyAsDouble(x);
    }

    /**
     * Delegates to {@link java.lang.Math#round(double)} or the
     * library implementation, depending on the selected backend.
     *
     * @see java.lang.Math#round(double)
     *
     * @param x a value.
     *
     * @return a value.
     */
    public static long round(final double x) {
        // Returns long. Under JDK, NaN gives 0, and values beyond the long range clamp to
        // Long.MIN_VALUE or Long.MAX_VALUE.
        return round.applyAsLong(x);
    }

    /**
     * Delegates to {@link java.lang.Math#sqrt(double)} with either backend.
     *
     * @see java.lang.Math#sqrt(double)
     *
     * @param x a value.
     *
     * @return the square root.
     */
    public static double sqrt(final double x) {
        // The result never depends on the backend. A negative argument gives NaN.
        return sqrt.applyAsDouble(x);
    }
}
