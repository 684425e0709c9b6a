/*
 * Variant that loads the v3 model file and passes null bias and scale arrays, rather than
 * ShotModelConstants, when the fingerprint matrix is built.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager

class TF2ShotClassifierV3(assetManager: AssetManager): TF2ShotClassifier(assetManager) {
    override val tag: String get() = TF2ShotClassifierV3::class.java.simpleName

    override val fileName: String get() = "shotclassificationtf2-tensor-v3.tflite"

    override val biasLevel: FloatArray? get() = null

    override val scaleFactor: FloatArray? get() = null
}
