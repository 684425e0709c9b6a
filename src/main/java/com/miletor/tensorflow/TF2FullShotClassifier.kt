/*
 * Selects the full TF2 shot model asset and supplies TF2ShotClassifier with the bias and scale
 * arrays from ShotConstants.
 */
package com.miletor.tensorflow

import constants.ShotConstants
import android.content.res.AssetManager

class TF2FullShotClassifier(assetManager: AssetManager) : TF2ShotClassifier(assetManager) {
    override val tag: String
        get() = TF2FullShotClassifier::class.java.simpleName

    override val biasLevel: FloatArray?
        get() = ShotConstants.BIAS_LEVEL

    override val fileName: String
        get() = "shotclassificationtf2-tensor-full.tflite"

    override val scaleFactor: FloatArray?
        get() = ShotConstants.SCALE_FACTOR
}
