/*
 * Serves as the shared base for shooter classifiers. Subclasses supply shooter lookup, heights and
 * the primary shooter. This class keeps each shooter's pdm list in one map and maps model files
 * out of app assets so subclasses can hand them to an interpreter.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager
import recognition.SensorTracker.ShooterSource
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Helper class for logic common to different Shooter Classifier model arrangements.
 */
abstract class AbstractModelShooterClassifier : ShooterSource {
    /**
     * Keyed by shooter in insertion order; a second put for the same shooter replaces the earlier
     * list.
     */
    val pdms: MutableMap<String, List<Number>> = LinkedHashMap()
    abstract override fun getGuestId(): String?
    abstract override fun getPrimaryShooter(): String?
    abstract override fun getHeight(shooter: String?): Int
    abstract fun setHeight(shooter: String, height: Int)
    abstract override fun getShooter(data: FloatArray?, params: Map<*, *>?): String?

    override fun getPdm(shooter: String): List<Number>?  = pdms[shooter]
    abstract override fun getPrimaryShooterHeight(): Int

    open fun setPdm(shooter: String, pdm: List<Number>) {
        pdms[shooter] = pdm
    }

    /**
     * Load TensorFlow Lite model from application assets.
     */
    @Throws(IOException::class)
    protected fun loadModelFile(assets: AssetManager, modelFilename: String): MappedByteBuffer {
        val fileDescriptor = assets.openFd(modelFilename)
        val inputStream = fileDescriptor.createInputStream()
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        // The use blocks close the descriptor and the stream once the mapping exists, and the
        // returned read-only buffer stays valid after its channel is closed.
        return fileDescriptor.use { inputStream.use { fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength) } }
    }

}
