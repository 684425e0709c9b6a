/*
 * Runs the parent's per-player matching with the input reshaped into one batch of 64 rows of 3
 * values. getInstance returns a fresh classifier on each call.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager
import org.tensorflow.lite.Interpreter

class MultiModelShooterClassifierV2(assets: AssetManager) : MultiModelShooterClassifier(assets) {
    override fun runModel(interpreter: Interpreter, data: FloatArray?, pred: Array<FloatArray>) {
        if (data != null) {
            val x = Array(1) { Array(64) { FloatArray(3) } }
            // Row i takes data[3i] through data[3i+2], so data needs at least 192 values; for
            // example, row 1 holds data[3], data[4] and data[5].
            for (i in 0..63) {
                x[0][i][0] = data[i * 3]
                x[0][i][1] = data[i * 3 + 1]
                x[0][i][2] = data[i * 3 + 2]
            }
            interpreter.run(x, pred)
        }

    }

    companion object {
        val TAG = MultiModelShooterClassifierV2::class.java.simpleName

        /**
         * A new classifier on each call: its players, primary shooter and guest belong to one
         * session.
         */
        fun getInstance(assets: AssetManager): MultiModelShooterClassifierV2 =
            MultiModelShooterClassifierV2(assets)
    }
}
