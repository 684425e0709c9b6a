/*
 * Picks the shooter with one TensorFlow Lite model whose outputs line up with the shooters array,
 * one score per shooter. init loads the model from the filesystem if path exists there, and
 * otherwise from the asset at the same path. Heights live in the map passed in, which setHeight
 * updates in place.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager
import org.tensorflow.lite.Interpreter
import java.io.File
import java.io.IOException

open class SingleModelShooterClassifier @Throws(IOException::class) constructor(private val shooters: Array<String>, private val heights: MutableMap<String, Int>, private val guestId: String?, val path: String, assets: AssetManager) : AbstractModelShooterClassifier() {
    protected val model: Interpreter

    override fun getShooter(data: FloatArray?, params: Map<*, *>?): String? {
        val pred = Array(1) { FloatArray(shooters.size) }
        runModel(data, pred)
        val max = pred[0].maxOrNull()
        // The first index holding the highest score wins; for example, scores [0.2, 0.7, 0.7]
        // select shooters[1].
        val shooterIndex = pred[0].indexOfFirst { it == max!! }
        return shooters[shooterIndex]
    }

    protected open fun runModel(data: FloatArray?, pred: Array<FloatArray>) {
        model.run(data, pred)
    }

    /**
     * Unknown shooters are ignored, so setHeight never adds entries.
     */
    override fun setHeight(shooter: String, height: Int) {
        if (heights.containsKey(shooter)) {
            heights.put(shooter, height)
        }
    }

    override fun getHeight(shooter: String?): Int {
        return heights.get(shooter)?: 0
    }

    override fun getPrimaryShooter(): String? = shooters[0]

    override fun getGuestId(): String? = guestId

    override fun getPrimaryShooterHeight(): Int = heights.get(shooters[0])?: 0

    override fun toString(): String = path

    companion object {
        val TAG = SingleModelShooterClassifier::class.java.simpleName
    }

    /**
     * Initialize shooter classifier
     */
    init {
        val file = File(path)
        model = if (file.exists())
            Interpreter(file)
        else {
            Interpreter(loadModelFile(assets, path))
        }
    }
}
