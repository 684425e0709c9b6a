/*
 * Reads the version string embedded in a TensorFlow Lite model's metadata. The named asset is
 * memory-mapped and handed to MetadataExtractor, and any failure along the way falls back to the
 * caller's default. getInstance hands out one shared instance.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager
import com.miletor.shared.shotclassifier.AbstractVersionManager
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.support.metadata.MetadataExtractor

class AndroidVersionManager(private val assetManager: AssetManager) : AbstractVersionManager() {
    override fun getVersion(modelName: String, defaultValue: String): String {
        var byteBuffer: MappedByteBuffer? = null
        try {
            val fileDescriptor = assetManager.openFd(modelName)
            val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
            val fileChannel = inputStream.channel
            val startOffset = fileDescriptor.startOffset
            val declaredLength = fileDescriptor.declaredLength
            byteBuffer = fileDescriptor.use { inputStream.use { fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength) } }
        } catch (e: IOException) {
            // The model could not be opened; defaultValue is returned below.
        }
        // Returns defaultValue when the asset can't be opened, when the metadata can't be read, or
        // when the metadata holds no version.
        return byteBuffer?.let { getVersion(it) } ?: defaultValue
    }

    override fun getVelocityModelName(): String = VELOCITY_MODEL_NAME

    private fun getVersion(byteBuffer: ByteBuffer): String? {
        return try {
            val metadata = MetadataExtractor(byteBuffer)
            metadata.modelMetadata.version()
        } catch (ex: Exception) {
            // Any exception from the extractor, such as one for a model without metadata, becomes
            // null here.
            null
        }
    }

    companion object {
        private val TAG = AndroidVersionManager::class.java.simpleName
        private const val VELOCITY_MODEL_NAME = "velocity-tensor.tflite"
        private var singleton: AndroidVersionManager? = null
        fun getInstance(assetManager: AssetManager): AndroidVersionManager {
            // Only the first call builds the instance; later calls return that instance and ignore
            // their assetManager argument.
            if (singleton == null) singleton = AndroidVersionManager(assetManager)
            return singleton!!
        }
    }
}
