package com.miletor.basketball.ui

class Height(private val cm: Int) {

    /**
     * 0.0328084 is feet per cm. For 6 ft 2 in: 6.1667 / 0.0328084 = 187.96, stored as 188.
     */
    constructor(feet: Int, inches: Int) : this(Math.rint((feet + inches / 12.0) / 0.0328084).toInt())
    constructor(heightString: String) : this(heightString.toIntOrNull() ?: 180)

    fun inCmString(): String {
        return "$cm cm"
    }

    fun inInchesString(): String {
        val heightFeetWithFraction: Double = inCm() * 0.0328084
        val heightFeet = heightFeetWithFraction.toInt()
        val heightInches: Int = Math.rint((heightFeetWithFraction - heightFeet) * 12).toInt()

        return "$heightFeet' $heightInches\""
    }

    fun inCm(): Int {
        return cm
    }

    fun feet(): Int {
        val heightFeet = inCm() * 0.0328084
        return heightFeet.toInt()
    }

    /**
     * This rounds, so it can return 12: 182 cm is 5.97 ft, and 0.97 × 12 = 11.65, which rounds to
     * 12.
     */
    fun inches(): Int {
        val heightInches = inCm() * 0.0328084 - feet()
        return Math.rint(heightInches * 12).toInt()
    }
}
