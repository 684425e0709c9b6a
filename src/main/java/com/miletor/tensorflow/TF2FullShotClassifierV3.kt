/*
 * Selects the third TF2 full shot model asset; unlike TF2FullShotClassifier, it supplies null for
 * both the bias and scale arrays.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager

/**
 * Third version of Tensorflow 2 shot model.
 */
class TF2FullShotClassifierV3(assetManager: AssetManager) : TF2ShotClassifier(assetManager) {

    override val tag: String get() = TF2FullShotClassifierV3::class.java.simpleName
    override val biasLevel: FloatArray? get() = null
    override val fileName: String get() = "shotclassificationtf2-tensor-v3-full.tflite"
    override val scaleFactor: FloatArray? get() = null
}
