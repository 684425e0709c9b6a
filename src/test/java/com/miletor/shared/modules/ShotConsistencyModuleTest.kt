package com.miletor.shared.modules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class ShotConsistencyModuleTest {
    /** The module's scoring with a plain distance between one-number fingerprints (the models run on TFLite). */
    private val module = object : ShotConsistencyModule() {
        override fun computeEmbedding(acceleration: FloatArray, result: FloatArray) {}
        override fun distance(a: FloatArray, b: FloatArray) = abs(a[0] - b[0])
        override fun getEmbeddingIndices() = intArrayOf(1, 1, 1)
        override fun getRawIndices() = intArrayOf(1, 1, 3)
    }

    private fun shots(vararg x: Float) = Array(x.size) { floatArrayOf(x[it]) }

    @Test
    fun sessionConsistencyIsTheMeanDistanceLeavingOutTheFarthestTenthOfShots() {
        // Rows (with the zero to itself): 0→ 13/4, 1→ 11/4, 2→ 11/4, 10→ 27/4; mean 62/16.
        val progress = module.CancellableProgress()
        assertEquals(3.875, module.computeConsistencyScore(shots(0f, 1f, 2f, 10f), progress), 1e-9)
        // Reported as (i+1)(j+1)/n² after each pair measured; the last pair (3,4) gives 12/16.
        assertEquals(0.75f, progress.progress, 1e-6f)

        // With ten shots the farthest tenth (the stray shot, row 90/10) is left out: nine rows of 10/10.
        assertEquals(1.0, module.computeConsistencyScore(shots(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 10f), module.CancellableProgress()), 1e-9)
        // One shot alone is perfectly consistent; none has no score.
        assertEquals(0.0, module.computeConsistencyScore(shots(5f), module.CancellableProgress()), 1e-9)
        assertTrue(module.computeConsistencyScore(shots(), module.CancellableProgress()).isNaN())

        // A cancelled computation gives no score.
        val cancelled = module.CancellableProgress().apply { cancel() }
        assertTrue(module.computeConsistencyScore(shots(0f, 1f), cancelled).isNaN())
    }
}
