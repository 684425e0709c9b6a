/*
 * Stores a height in whole centimetres and converts it to and from feet and inches.
 */
package com.miletor.basketball.ui

class Height(private val cm: Int) {

    /**
     * Fractional feet are divided by feet per cm and rounded, so 6' 0" gives 182.88 and is stored
     * as 183.
     */
    constructor(feet: Int, inches: Int) : this(Math.rint((feet + inches / 12.0) / 0.0328084).toInt())
    /**
     * A string that is not an integer yields 180 cm.
     */
    constructor(heightString: String) : this(heightString.toIntOrNull() ?: 180)

    fun inCmString(): String {
        return "$cm cm"
    }

    fun inInchesString(): String {
        val heightFeetWithFraction: Double = inCm() * 0.0328084
        // 183 cm is 72.05 total inches, rounded to 72 and shown as 6' 0".
        val totalInches: Int = Math.rint(heightFeetWithFraction * 12).toInt()
        val heightFeet = totalInches / 12
        val heightInches: Int = totalInches % 12

        return "$heightFeet' $heightInches\""
    }

    fun inCm(): Int {
        return cm
    }

    fun feet(): Int {
        return Math.rint(inCm() * 0.0328084 * 12).toInt() / 12
    }

    fun inches(): Int {
        return Math.rint(inCm() * 0.0328084 * 12).toInt() % 12
    }
}
