/*
 * Picks which registered player a sensor sample belongs to by running one TensorFlow Lite
 * interpreter per player and taking the highest score. If no score reaches 0.5, it falls back to a
 * single guest. addPlayer registers models, heights and pdm lists, and the first player added
 * becomes the primary shooter. Subclasses can reshape the input by overriding runModel.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager
import org.tensorflow.lite.Interpreter
import java.io.File
import java.util.Arrays

/**
 * Shooter inference implementation with a different model/interpreter for each shooter
 */
open class MultiModelShooterClassifier(val assets: AssetManager) : AbstractModelShooterClassifier() {
    private var guestId: String? = null
    private var primaryShooter: String? = null
    override fun getGuestId(): String? = guestId
    override fun getPrimaryShooter(): String? = primaryShooter
    private var models: MutableMap<String, Interpreter> = LinkedHashMap()
    private var heights: MutableMap<String, Int> = LinkedHashMap()
    fun addGuest(playerId: String, height: Int) {
        // Only the first guest is kept, and later calls change neither the guest nor its height.
        // The guest gets a height but no model.
        if (guestId != null) {
            // A guest is already registered; keep the existing one.
            return
        }
        guestId = playerId
        heights.put(playerId, height)
    }

    fun addPlayer(playerId: String, height: Int, pdm: List<Number>?, modelPath: String?) {
        if (primaryShooter == null) primaryShooter = playerId
        modelPath?.let {
            // A second model for the same player replaces the first one, and the replaced
            // interpreter is closed.
            models.put(playerId, Interpreter(File(it)))?.close()
        }
        pdm?.let(){pdms.put(playerId, it)}
        heights.put(playerId, height)
    }

    override fun getShooter(data: FloatArray?, params: Map<*, *>?): String? {
        // Run the shooter through the classifier and determine shooter based on the largest output
        var bestOutputFromModel = Float.NEGATIVE_INFINITY
        var bestMatchingPlayerId: String? = null
        for ((playerId, model) in models) {
            val pred = Array(1) { FloatArray(2) }
            runModel(model, data, pred)
            val outputFromModel = pred[0][0]
            // The comparison is strict, so on a tie the player added earlier keeps the match,
            // because models iterate in insertion order.
            if (outputFromModel > bestOutputFromModel) {
                bestOutputFromModel = outputFromModel
                bestMatchingPlayerId = playerId
            }
        }
        // For example, scores 0.3 and 0.4 give a best of 0.4, which is below 0.5, so the guest is
        // returned if one exists and the 0.4 player otherwise. With no models the result is the
        // guest or null.
        if (bestOutputFromModel < 0.5) {
            bestMatchingPlayerId = guestId ?: bestMatchingPlayerId
        }
        return bestMatchingPlayerId
    }

    protected open fun runModel(interpreter: Interpreter, data: FloatArray?, pred: Array<FloatArray>) {
        interpreter.run(data, pred)
    }
    override fun setHeight(shooter: String, height: Int) {
        if (heights.containsKey(shooter)) {
            heights.put(shooter, height)
        }
    }

    override fun getHeight(shooter: String?): Int = heights.get(shooter)?: 0
    override fun getPrimaryShooterHeight(): Int = primaryShooter?.let {heights[it]} ?: 0
    override fun getShooters(): List<String> {
        // Players added without a model path are not listed here.
        return models.keys.toList() + listOfNotNull(guestId)
    }

    override fun toString(): String {
        return Arrays.toString(models.keys.toTypedArray<String>())
    }

    companion object {
        val TAG = MultiModelShooterClassifier::class.java.simpleName
    }

}
