/*
 * Feeds raw sensor samples into ShotPrefilterFloat, which calls processEvent when it detects an
 * event; processEvent passes the event on to the base classifier's onPrefilterEvent. init must run
 * first, after assetManager is set, because it loads the three interpreters: shot type, velocity
 * and swish. For the velocity and swish models it can also pick a hardware delegate for this
 * device. Each analysis method reshapes fingerprint arrays into the layout its model expects and
 * standardizes the values with the mean and std constants where needed. It then turns the raw
 * outputs into a play style with release and dribble times, a shot kind, or a velocity.
 */
package com.miletor.tensorflow

import android.content.res.AssetManager
import android.util.Log
import com.miletor.shared.common.SensorDataBuffer
import com.miletor.shared.shotclassifier.AbstractTensorflowClassifier
import com.miletor.shared.shotclassifier.ReleaseAngle
import com.miletor.shared.shotclassifier.ReleaseAngleMathCommons
import com.miletor.shared.shotclassifier.ShotPrefilterFloat
import fingerprint.FingerprintBuffer
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.abs
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.nnapi.NnApiDelegate
import recognition.PlayStyle
import recognition.SensorTracker
import recognition.ShotKind
import shottype.ShotTypeConstants.SHOT_TYPE_INPUT_MEAN
import shottype.ShotTypeConstants.SHOT_TYPE_INPUT_STD
import velocitymodel.VelocityModelConstants.VELOCITY_TENSOR_INPUT_MEAN
import velocitymodel.VelocityModelConstants.VELOCITY_TENSOR_INPUT_STD
import velocitymodel.VelocityModelConstants.VELOCITY_TENSOR_SIZE6_DIST_B
import velocitymodel.VelocityModelConstants.VELOCITY_TENSOR_SIZE6_DIST_MU
import velocitymodel.VelocityModelConstants.VELOCITY_TENSOR_SIZE6_DIST_SIGMA
import velocitymodel.VelocityModelConstants.VELOCITY_TENSOR_SIZE7_DIST_B
import velocitymodel.VelocityModelConstants.VELOCITY_TENSOR_SIZE7_DIST_MU
import velocitymodel.VelocityModelConstants.VELOCITY_TENSOR_SIZE7_DIST_SIGMA

class TensorflowShotClassifier : AbstractTensorflowClassifier(),
    ShotPrefilterFloat.Callback {
    companion object {
        val TAG = TensorflowShotClassifier::class.java.simpleName

        @JvmStatic
        fun getSDModel(): ByteArray = ShotPrefilterFloat.getModel()
    }

    /**
     * These three interpreters are assigned only in init; calling shotType, velocity or swish
     * before init throws UninitializedPropertyAccessException.
     */
    private lateinit var shotTypeClassifier: Interpreter
    private lateinit var velClassifier: Interpreter
    private lateinit var swishClassifier: Interpreter
    /**
     * Must be assigned before init and before getVelocityModelVersion, since both read model
     * assets through it.
     */
    lateinit var assetManager: AssetManager
    /**
     * If this is still null when init runs, init builds the options from the device mode and
     * stores them here, so later init calls reuse them instead of choosing again.
     */
    var options: Interpreter.Options? = null

    /**
     * The prefilter holds this object as its callback, and its detected events come back through
     * processEvent.
     */
    private var prefilter = ShotPrefilterFloat(this)

    /**
     * Maps only the asset's slice, from startOffset for declaredLength bytes, as a read-only
     * buffer for the Interpreter. A mapping stays valid after its channel is closed, so closing
     * the descriptor and the stream here is fine.
     */
    private fun loadModelFile(assets: AssetManager, modelFilename: String): MappedByteBuffer {
        val fileDescriptor = assets.openFd(modelFilename)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        return fileDescriptor.use { inputStream.use { fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength) } }
    }

    // prefilter channel ids: 1 acceleration, 2 magnetometer, 3 angular
    override fun append(t: Array<SensorTracker.SensorType>, d: Array<FloatArray>) {
        // t and d are parallel arrays. The whole type list is mapped before apply runs, so one
        // unsupported sensor type throws IllegalArgumentException and none of the batch reaches
        // the prefilter.
        prefilter.apply(t.map {
            when (it) {
                SensorTracker.SensorType.ACCELERATION -> ShotPrefilterFloat.TYPE_ACC
                SensorTracker.SensorType.MAGNETOMETER -> ShotPrefilterFloat.TYPE_MAG
                SensorTracker.SensorType.ANGULAR -> ShotPrefilterFloat.TYPE_ANG
                else -> throw IllegalArgumentException("Bad data type")
            }
        }.toList().toIntArray(), d)
    }

    /**
     * Copies the device mode overrides when the tracker is another TensorflowShotClassifier; for
     * any other tracker the current map is kept.
     */
    override fun configure(tracker: SensorTracker?) {
        super.configure(tracker)
        if (tracker is TensorflowShotClassifier) {
            modeMap = tracker.modeMap
        }
    }

    /**
     * NNAPI uses the NNAPI delegate with fp16 allowed, NNAPI32 uses it with default options, GPU
     * uses the GPU delegate, and CPU uses XNNPACK with no delegate.
     */
    enum class Mode {
        NNAPI,
        NNAPI32,
        GPU,
        CPU
    }

    /**
     * Maps manufacturer to model to a Mode name, matched exactly against Build.MANUFACTURER and
     * Build.MODEL in init. For example, a HUAWEI EML-L29 is forced to NNAPI32 whatever the SDK
     * level is.
     */
    var modeMap = mapOf(
        "HUAWEI" to mapOf(
            "EML-L29" to "NNAPI32"
        )
    )

    override fun init(store: SensorTracker.ValueStore?) {
        super.init(store)
        // Closing the old interpreters frees their native resources, so init can be called again
        // without leaking them.
        if (::shotTypeClassifier.isInitialized) shotTypeClassifier.close()
        if (::velClassifier.isInitialized) velClassifier.close()
        if (::swishClassifier.isInitialized) swishClassifier.close()

        // This interpreter is created before the options branch, so it gets the options as they
        // stand now, which may still be null on the first call.
        shotTypeClassifier =
            Interpreter(loadModelFile(assetManager, "release-tensor.tflite"), options)
        if (options == null) {
            val optionsBuilder = Interpreter.Options()
            val compatibilityList = CompatibilityList()

            // The default choice is NNAPI on API 28 and up, else GPU if the compatibility list
            // supports it, else CPU. For example, an API 27 device with a supported GPU gets GPU.
            var mode: Mode =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) Mode.NNAPI
                else if (compatibilityList.isDelegateSupportedOnThisDevice) Mode.GPU else Mode.CPU
            // Only a name that matches a Mode constant replaces the default; an unknown name is
            // logged and the default is kept.
            modeMap[android.os.Build.MANUFACTURER]?.let {
                it[android.os.Build.MODEL]?.let {
                    try {
                        mode = Mode.valueOf(it)
                    } catch (e: IllegalArgumentException) {
                        Log.w(TAG, "$it is not a valid mode")
                    }
                }
            }
            when (mode) {
                Mode.CPU -> {
                    optionsBuilder.setUseXNNPACK(true)
                }
                Mode.NNAPI -> {
                    val delegateOptions = NnApiDelegate.Options()
                    delegateOptions.setAllowFp16(true)
                    optionsBuilder.addDelegate(NnApiDelegate(delegateOptions))
                }
                Mode.NNAPI32 -> {
                    optionsBuilder.addDelegate(NnApiDelegate(NnApiDelegate.Options()))
                }
                Mode.GPU -> {
                    val delegateOptions = compatibilityList.bestOptionsForDevice
                    optionsBuilder.addDelegate(GpuDelegate(delegateOptions))
                }
            }
            options = optionsBuilder
        }
        // The velocity and swish interpreters get the options built above or supplied by the
        // caller.
        velClassifier = Interpreter(loadModelFile(assetManager, "velocity-tensor.tflite"), options)
        swishClassifier = Interpreter(loadModelFile(assetManager, "swish-tensor.tflite"), options)
    }

    override fun getValueRange(key: String?): FloatArray {
        TODO("not implemented")
    }

    override fun stateChanged(state: SensorTracker.AppStateListener.AppState?) {
    }

    override fun getDefaultValue(key: String?): Float {
        TODO("not implemented")
    }

    override fun setShotClassifier(shotClassifier: SensorTracker.ShotClassifier<*>?) {
        this.shotClassifier = shotClassifier
    }

    override fun getReleaseAngle(): ReleaseAngle = ReleaseAngleMathCommons.getInstance()

    override fun processEvent(
        event: com.miletor.shared.shotclassifier.PrefilterEvent,
        dataOffset: Int,
        dataLength: Int,
        data: FloatArray,
        mDataOffset: Int,
        mdata: FloatArray,
        aDataOffset: Int,
        adata: FloatArray
    ) {
        // The shared event is turned into the base class's enum by ordinal, so both enums must
        // list their constants in the same order.
        onPrefilterEvent(
            AbstractTensorflowClassifier.PrefilterEvent.values()[event.ordinal],
            dataOffset,
            dataLength,
            data,
            mDataOffset,
            mdata,
            aDataOffset,
            adata
        )
    }

    /**
     * An idx of 1 selects the SIZE7 table and any other value selects SIZE6; getDistMU and
     * getDistSigma below follow the same rule.
     */
    override fun getDistB(idx: Int): FloatArray {
        return if (idx == 1) {
            VELOCITY_TENSOR_SIZE7_DIST_B
        } else {
            VELOCITY_TENSOR_SIZE6_DIST_B
        }
    }

    override fun getDistMU(idx: Int): FloatArray {
        return if (idx == 1) {
            VELOCITY_TENSOR_SIZE7_DIST_MU
        } else {
            VELOCITY_TENSOR_SIZE6_DIST_MU
        }
    }

    override fun getDistSigma(idx: Int): FloatArray {
        return if (idx == 1) {
            VELOCITY_TENSOR_SIZE7_DIST_SIGMA
        } else {
            VELOCITY_TENSOR_SIZE6_DIST_SIGMA
        }
    }

    override fun getVelocityModelVersion(): String {
        val versionManager = AndroidVersionManager.getInstance(assetManager)
        return versionManager.velocityModelVersion
    }

    /**
     * Each call returns a new buffer centered on the given bin.
     */
    override fun getFingerprint(centerBin: Int): SensorDataBuffer {
        return FingerprintBuffer(centerBin)
    }

    /**
     * Returns whatever value shotType last stored on this shot.
     */
    override fun releaseTime(shot: Shot): Float {
        val time = shot.releaseTime
        Log.i(TAG, "release time: $time")
        return time
    }

    override fun shooter(shot: Shot, params: Map<String, Any?>?): String {
        /* double check that the right type of fingerprint is being interpreted */
        val type = shooterClassifier::class.java
        // The V2 shooter classifiers get the raw acceleration data, and every other classifier
        // gets the 64-sample window components.
        return shooterClassifier.getShooter(
            if (type === SingleModelShooterClassifierV2::class.java || type === MultiModelShooterClassifierV2::class.java) {
                shot.fp.accelerationData
            } else {
                shot.fp.window64Components
            },
            params
        )
    }

    // type in: 0: dribble, 1: pass, 2: relaxed, 3: layup
    override fun shotType(shot: Shot): PlayStyle {
        // fs holds 256 samples interleaved x,y,z, so it needs 768 values. The 516 outputs are laid
        // out as 0..3 class scores, 4..259 a release curve and 260..515 a dribble curve.
        val fs = shot.fp.window256Data
        val type = shotType(fs)
        val max = type.slice(0..3).maxOrNull()
        val releasePeak = type.slice(4 until 4 + 256).withIndex().maxByOrNull { it.value }
        shot.releaseTime = 2.56f
        var ix = 256
        releasePeak?.let {
            ix = releasePeak.index
            // The release time is in hundredths counted back from sample 256. For example, a peak
            // at 200 gives (256-200)/100 = 0.56.
            shot.releaseTime = (256 - ix) / 100f
            // find the actual release
            var j = 2 + (ix * 3)
            val r = j until fs.size step 3
            for (i in r) {
                if (abs(fs[j] - fs[i]) >= 0.1) {
                    j = i - 2
                    ix = j / 3
                    shot.releaseTime = (256 - ix) / 100f
                    break
                }
            }
        }
        // probability dribble
        val dribbleProb = type.slice(260 until 260 + ix).maxOrNull()
        dribbleProb?.let {
            if (it > 0.005) {
                val dribblePeak = type.slice(260 until 260 + ix).withIndex().maxByOrNull { it.value }
                dribblePeak?.let {
                    shot.dribbleTime = ((256 - it.index) / 100f) - shot.releaseTime
                }
            }
        }
        // Classes are tested in the order dribble, pass, layup, so a tie goes to the earlier one;
        // relaxed is chosen only when none of these equals the maximum.
        return if (max == type[0]) {
            PlayStyle.DRIBBLE
        } else if (max == type[1]) {
            PlayStyle.PASS
        } else if (max == type[3]) {
            PlayStyle.LAYUP
        } else {
            PlayStyle.RELAXED
        }
    }

    // output: 0: bank shot, 1: swish, 2: rim shot
    override fun swish(shot: Shot): ShotKind {
        // The result is the argmax of the three scores. RIM_SHOT is also returned for an empty
        // output or any index above 1.
        val max = swish(shot.fp.forwardData).withIndex().maxByOrNull { it.value } ?: return ShotKind.RIM_SHOT
        return when(max.index) {
            0 -> ShotKind.BANK_SHOT
            1 -> ShotKind.SWISH
            else -> ShotKind.RIM_SHOT
        }
    }

    /**
     * data must hold at least 192 values as three consecutive 64-value channels; a shorter array
     * makes copyOfRange throw.
     */
    override fun velocity(data: FloatArray): Float {
        // 64*3
        val input = Array(3) { FloatArray(64) }
        input[0] = data.copyOfRange(0, 64)
        input[1] = data.copyOfRange(64, 128)
        input[2] = data.copyOfRange(128, 192)
        return velocity(input)
    }

    override fun location(s: String?, time: Long): DoubleArray? {
        // Always returns null.
        return null
    }

    fun velocity(data: Array<FloatArray>): Float {
        // Transposes channel-major 3x64 input into time-major 64x3 and standardizes each axis with
        // its own mean and std. The result goes to the model as a batch of one, which returns a
        // single scalar.
        val input = Array(64) { FloatArray(3) }
        for (i in 0 until 64) {
            input[i][0] = (data[0][i] - VELOCITY_TENSOR_INPUT_MEAN[0]) / VELOCITY_TENSOR_INPUT_STD[0]
            input[i][1] = (data[1][i] - VELOCITY_TENSOR_INPUT_MEAN[1]) / VELOCITY_TENSOR_INPUT_STD[1]
            input[i][2] = (data[2][i] - VELOCITY_TENSOR_INPUT_MEAN[2]) / VELOCITY_TENSOR_INPUT_STD[2]
        }
        val output = Array(1) { FloatArray(1) }
        velClassifier.run(arrayOf(input), output)
        Log.i(TAG, "velocity: ${output[0][0]}")
        return output[0][0]
    }

    fun swish(data: FloatArray): FloatArray {
        val input = Array(3) { FloatArray(64) }
        input[0] = data.copyOfRange(0, 64)
        input[1] = data.copyOfRange(64, 128)
        input[2] = data.copyOfRange(128, 192)
        return swish(input)
    }

    fun swish(data: Array<FloatArray>): FloatArray {
        // Same transpose as velocity but without standardization. The output order is bank shot,
        // swish, rim shot.
        val input = Array(64) { FloatArray(3) }
        for (i in 0 until 64) {
            input[i][0] = data[0][i]
            input[i][1] = data[1][i]
            input[i][2] = data[2][i]
        }
        val output = Array(1) { FloatArray(3) }
        swishClassifier.run(arrayOf(input), output)
        Log.i(TAG, "swish: ${output[0][1]}, bank shot: ${output[0][0]}, rim shot: ${output[0][2]}")
        return output[0]
    }

    fun shotType(data: FloatArray): FloatArray {
        // Reads 256 interleaved x,y,z samples and standardizes each axis into a 1x256x3 tensor;
        // the 516-value output is split up by shotType(Shot).
        val input = Array(1) { Array(256) { FloatArray(3) } }
        for (i in 0 until 256) {
            input[0][i][0] = (data[i*3] - SHOT_TYPE_INPUT_MEAN[0]) / SHOT_TYPE_INPUT_STD[0]
            input[0][i][1] = (data[1+i*3] - SHOT_TYPE_INPUT_MEAN[1]) / SHOT_TYPE_INPUT_STD[1]
            input[0][i][2] = (data[2+i*3] - SHOT_TYPE_INPUT_MEAN[2]) / SHOT_TYPE_INPUT_STD[2]
        }
        val output = Array(1) { FloatArray(516) }
        shotTypeClassifier.run(input, output)
        Log.i(TAG, "dribble: ${output[0][0]}, pass: ${output[0][1]}, relaxed: ${output[0][2]}, layup: ${output[0][3]}")
        return output[0]
    }

}
