package numeric

/**
 * One raw sensor reading as the ball sends it: a signed 16-bit count.
 *
 * The scale of this hardware's magnetometer is not in the source tree, so the reading is taken as
 * is (one unit per count); the calibration applied later carries the scale.
 */
@JvmInline
value class SensorValue(private val raw: Short) {

    fun toFloat(): Float = raw.toFloat()
}
