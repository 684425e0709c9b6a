package unnamed

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.IllegalFormatException
import java.util.Locale
import kotlin.math.roundToInt

enum class UnitSystem {
    IMPERIAL,
    METRIC
}

/** Only the US, Liberia and Myanmar measure in feet and inches; every other country in metres. */
fun Locale.getMeasurementSystem(): UnitSystem =
    if (country.uppercase(Locale.ROOT) in setOf("US", "LR", "MM")) UnitSystem.IMPERIAL else UnitSystem.METRIC

@JvmName("getMeasurementSystemOf")
fun getMeasurementSystem(locale: Locale): UnitSystem = locale.getMeasurementSystem()

/**
 * A distance in metres in the default locale's units: feet and inches (4.6 -> 15' 1") or metres
 * with one decimal (4.6). Callers add the " m" unit themselves. Null for a value that isn't a
 * number.
 */
fun Float.formatHeight(): String? {
    if (isNaN() || isInfinite()) return null
    return when (Locale.getDefault().getMeasurementSystem()) {
        UnitSystem.IMPERIAL -> {
            val inches = (this / 0.0254f).roundToInt()
            "${inches / 12}' ${inches % 12}\""
        }
        UnitSystem.METRIC -> String.format(Locale.getDefault(), "%.1f", this)
    }
}

/** One decimal, e.g. a consistency level of 3.25 shows as 3.3. Null for a value that isn't a number. */
fun Double.formatDecimal(): String? {
    if (isNaN() || isInfinite()) return null
    return String.format(Locale.getDefault(), "%.1f", this)
}

@JvmName("formatDecimalOf")
fun formatDecimal(value: Double): String? = value.formatDecimal()

/** At most `digits` decimals without trailing zeros: (2.54, 1) -> "2.5", (3.0, 1) -> "3". */
fun formatWithSignificantDigits(value: Double, digits: Int): String {
    if (value.isNaN() || value.isInfinite()) return value.toString()
    return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}

/** "shooting percentage" -> "Shooting Percentage"; spacing is kept. */
fun String.capitalizeWords(): String =
    split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }

/** "a", "a and b", "a, b and c". */
fun List<String>.joinWithAnd(): String =
    if (size <= 1) joinToString("") else dropLast(1).joinToString(", ") + " and " + last()

/** A make counts 1, a miss or unknown result 0. */
fun Boolean?.booleanToDouble(): Double = if (this == true) 1.0 else 0.0

@JvmName("booleanToDoubleOf")
fun booleanToDouble(value: Boolean?): Double = value.booleanToDouble()

/** Fills %-placeholders; a text that doesn't take the argument is returned as is. */
fun String.format(vararg args: Any?): String =
    try {
        java.lang.String.format(this, *args)
    } catch (e: IllegalFormatException) {
        this
    }
