package com.miletor.shared.shotclassifier

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

class ReleaseAngleMathCommonsTest {
    /** Flies (speed, angle) for [time] seconds with RK4 on the solver's own flight model; {v, θ, x, z}. */
    private fun fly(v: Double, angle: Double, z: Double, time: Double): DoubleArray {
        val model = ReleaseAngleMathCommons.getInstance()
        fun rate(s: DoubleArray) = model.flightModel(s, ReleaseAngle.ModelType.RESISTANCE_MAGNUS)[0] as DoubleArray
        var s = doubleArrayOf(v, angle, 0.0, z)
        val h = time / 2000
        repeat(2000) {
            val k1 = rate(s)
            val k2 = rate(DoubleArray(4) { s[it] + h / 2 * k1[it] })
            val k3 = rate(DoubleArray(4) { s[it] + h / 2 * k2[it] })
            val k4 = rate(DoubleArray(4) { s[it] + h * k3[it] })
            s = DoubleArray(4) { s[it] + h / 6 * (k1[it] + 2 * k2[it] + 2 * k3[it] + k4[it]) }
        }
        return s
    }

    @Test
    fun releaseAndEntryOfAShotThatReachesTheRimInItsFlightTime() {
        // 1 s from 2.2 m high to the rim (3.05 m) 4.5 m away. Without air, by hand: 4.5 m/s across,
        // (0.85 + g/2) = 5.75 m/s up, so 7.30 m/s at 52.0°, entering at 6.06 m/s and -42.0°.
        val (v0, release, vN, entry) = ReleaseAngleMathCommons.getInstance().calculateVelocitiesAndAngles(1.0, 4.5, 2.2, 7.0).toList()
        // Drag makes the ball need more speed and flatter release than in vacuum, and arrive slower.
        assertTrue("v0 $v0", v0 > 7.30 && v0 < 8.5)
        assertTrue("release $release", release > 45 && release < 52)
        assertTrue("vN $vN", vN < 6.06 && vN > 4.5)
        assertTrue("entry $entry", entry < -38 && entry > -48)

        // Flown forward, the found release lands on the rim with the found entry speed and angle.
        val end = fly(v0, Math.toRadians(release), 2.2, 1.0)
        assertEquals(4.5, end[2], 0.02)
        assertEquals(3.05, end[3], 0.02)
        assertEquals(vN, end[0], 0.03)
        assertEquals(entry, Math.toDegrees(end[1]), 0.3)
        assertEquals(vN * cos(Math.toRadians(entry)), end[0] * cos(end[1]), 0.03)
        assertEquals(vN * sin(Math.toRadians(entry)), end[0] * sin(end[1]), 0.03)
    }
}
