package com.miletor.tensorflow

import android.content.res.AssetManager
import recognition.SensorTracker.ShotClassifier
import recognition.SensorTracker.ShotClassifier.ShotResult
import com.miletor.shared.shotclassifier.AbstractTensorflowClassifier
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.metadata.MetadataExtractor

/**
 * Base class with initialization preliminaries for most models
 */
abstract class BaseShotClassifier(assetManager: AssetManager,
        /**
     * Holds options for the shot model.
     *
     * @return options to modify
     */
                                  var options: Interpreter.Options?) : ShotClassifier<AbstractTensorflowClassifier.Shot> {
    /**
     * Holds version embedded in model metadata
     *
     * @return model version if it was found, otherwise null
     */
    var version: String? = null
    /**
     * Holds the TensorFlow Lite interpreter.
     *
     * It can be used to run inference with the shot classifier model
     */
    protected var shotClassifier: Interpreter
    abstract val fileName: String
    abstract val tag: String
    abstract fun makeMiss(data: AbstractTensorflowClassifier.Shot): FloatArray
    /**
     * The three model scores are read as not-a-shot, make and miss. NOT_A_SHOT needs a strict lead
     * over both others, and a make/miss tie goes to MISS. For example, [0.4, 0.4, 0.2] gives MAKE.
     */
    override fun shot(begin: Int, shot: AbstractTensorflowClassifier.Shot): ShotResult {
        val results = makeMiss(shot)
        return if (results[0] > results[1] && results[0] > results[2]) {
            ShotResult.NOT_A_SHOT
        } else if (results[1] > results[2]) {
            ShotResult.MAKE
        } else ShotResult.MISS
    }

    /**
     * Free up resources held by the TensorFlow Lite interpreter
     */
    fun close() {
        shotClassifier.close()
    }

    /** Loads model from assets.  */
    private fun loadModelFile(assets: AssetManager, modelFilename: String): MappedByteBuffer {
        val fileDescriptor = assets.openFd(modelFilename)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        return fileDescriptor.use { inputStream.use { fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength) } }
    }

    /**
     * This block reads fileName while the base class is still being built, so subclass overrides
     * must not depend on their own fields.
     */
    init {
        var options = options
        // The default options are stored back so that the options property matches what the
        // interpreter was built with.
        if (options == null) {
            options = Interpreter.Options()
            options.setUseNNAPI(true)
            this.options = options
        }
        val model = loadModelFile(assetManager, fileName)
        shotClassifier = Interpreter(model, options)
        // Failure here only leaves version null. The interpreter above is already usable.
        try {
            val metadata = MetadataExtractor(model)
            version = metadata.modelMetadata.version()
        } catch (ex: Exception) {
            // Model has no readable metadata; version stays null.
        }
    }
}
