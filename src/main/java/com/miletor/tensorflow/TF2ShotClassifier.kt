/*
 * Scores a shot fingerprint with a TensorFlow Lite model and returns three scores, logged as
 * not-a-shot, make and miss. The fingerprint becomes a column matrix built with the open biasLevel
 * and scaleFactor values, so a subclass can change the model file and these input values together.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager
import android.util.Log
import shotmodel.ShotModelConstants
import com.miletor.shared.shotclassifier.AbstractTensorflowClassifier
import org.tensorflow.lite.Interpreter

open class TF2ShotClassifier(assetManager: AssetManager, options: Interpreter.Options? = null): BaseShotClassifier(assetManager, options) {
    companion object {
        val TAG: String = TF2ShotClassifier::class.java.simpleName
    }
    override val tag: String get() = TAG

    override fun makeMiss(data: AbstractTensorflowClassifier.Shot) : FloatArray {
        val output = Array(1) { FloatArray(3) }
        val time = System.currentTimeMillis()
        // The model takes a batch of one matrix and fills a 1x3 output; only that single row is
        // returned, along with the measured inference time in the log.
        shotClassifier.run(Array(1) { data.fp.toColumnMatrix(biasLevel, scaleFactor) }, output)
        val tfliteTime = System.currentTimeMillis() - time
        Log.i(tag, "not a shot: ${output[0][0]}, make: ${output[0][1]}, miss: ${output[0][2]}, in $tfliteTime ms")
        return output[0]
    }

    override val fileName: String get() = "shotclassificationtf2-tensor.tflite"

    open val biasLevel: FloatArray? get() = ShotModelConstants.biasLevel

    open val scaleFactor: FloatArray? get() = ShotModelConstants.scaleFactor
}
