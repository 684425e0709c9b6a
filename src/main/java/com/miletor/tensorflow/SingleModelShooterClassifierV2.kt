/*
 * Uses the parent's single shooter model, with the input reshaped from a flat array into one batch
 * of 64 rows of 3 values.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager
import java.io.IOException

class SingleModelShooterClassifierV2 @Throws(IOException::class) constructor(shooters: Array<String>, heights: MutableMap<String, Int>, guestId: String?, path: String, assets: AssetManager) : SingleModelShooterClassifier(shooters, heights, guestId, path, assets) {
    override fun runModel(data: FloatArray?, pred: Array<FloatArray>) {
        // With null data the model isn't run and pred stays all zero, so getShooter returns
        // shooters[0].
        if (data != null) {
            val x = Array(1) { Array(64) { FloatArray(3) } }
            for (i in 0..63) {
                x[0][i][0] = data[i * 3]
                x[0][i][1] = data[i * 3 + 1]
                x[0][i][2] = data[i * 3 + 2]
            }
            model.run(x, pred)
        }
    }

    companion object {
        val TAG = SingleModelShooterClassifierV2::class.java.simpleName
    }

}
