/*
 * Loads the first shot model's asset and produces its three scores, which BaseShotClassifier.shot
 * reads as not-a-shot, make and miss.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager
import com.miletor.shared.shotclassifier.AbstractTensorflowClassifier
import org.tensorflow.lite.Interpreter

/**
 * Original Tensorflow1 model ported to TensorFlow lite.
 */
class TF1ShotClassifier(assetManager: AssetManager, options: Interpreter.Options? = null) : BaseShotClassifier(assetManager, options) {
    /**
     * This is a getter with no backing field, so it is already usable when the base class init
     * reads it to load the model.
     */
    override val fileName: String
        get() = "shotclassification100-tensor.tflite"
    override val tag: String
        get() = TAG

    override fun makeMiss(data: AbstractTensorflowClassifier.Shot): FloatArray {
        val results = Array(1) { FloatArray(3) }
        shotClassifier.run(data.fp.toRowMatrixDefault()[2], results)
        return results[0]
    }

    companion object {
        val TAG = TF1ShotClassifier::class.java.simpleName
    }

}
