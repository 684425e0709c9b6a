/*
 * Loads a TensorFlow Lite direction model and runs it to turn sensor arrays into a spin-axis
 * calibration result. loadModel serves the model bundled in the app assets at once, then asks the
 * Firebase model downloader for the latest remote model and swaps it in when it arrives. init
 * needs context and the three Android service fields set first, because it registers this object
 * as CalibrationBase.instance, passes the services to the base setters and loads the model.
 */
package com.miletor.shared.modules;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.modeldownloader.CustomModel;
import com.google.firebase.ml.modeldownloader.CustomModelDownloadConditions;
import com.google.firebase.ml.modeldownloader.DownloadType;
import com.google.firebase.ml.modeldownloader.FirebaseModelDownloader;
import com.miletor.shared.equipment.model.android.AndroidBallManager;
import com.miletor.shared.services.AndroidEventService;
import com.miletor.shared.services.AndroidFirestorePersistenceService;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.metadata.MetadataExtractor;
import org.tensorflow.lite.support.metadata.schema.ModelMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public abstract class DirectionEstimatorBase extends MatrixAlgebra {
    AssetManager assetManager;
    Interpreter interpreter;
    Context context;
    AndroidFirestorePersistenceService androidPersistenceService;
    AndroidBallManager androidBallManager;
    AndroidEventService androidEventService;

    /**
     * Version from the last loaded model's metadata; it becomes null when that metadata can't be
     * read, and stays unchanged when a downloaded file can't be opened or the API level is below
     * 26.
     */
    String modelVersion;

    /**
     * Maps only the asset's own byte range, from its start offset for its declared length, because
     * a packed asset can sit inside a larger file; returns null on any I/O error.
     */
    private MappedByteBuffer loadModelFile(AssetManager assetManager, String modelPath) {
        try (AssetFileDescriptor fileDescriptor = assetManager.openFd(modelPath);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Maps the whole downloaded file and reads its metadata version; below API 26, where
     * java.nio.file is unavailable, the passed-in version comes back unchanged.
     */
    protected String readModelVersion(File file, String version){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                version = parseModelVersion(buffer);
            } catch (Exception e){
                // keep the given version
            }
        }
        return version;
    }

    /**
     * Returns null instead of throwing when the buffer holds no readable model metadata.
     */
    protected String parseModelVersion(ByteBuffer buffer){
        String version = null;

        try {
            MetadataExtractor modelWrapper = new MetadataExtractor(buffer);
            ModelMetadata metadataWrapper = modelWrapper.getModelMetadata();
            version = metadataWrapper.version();
        } catch (Exception e){
            // no readable version in the model
        }
        return version;
    }

    public void loadModel(AssetManager assetManager) {
        if (assetManager == null) {
            return;
        }
        this.assetManager=assetManager;

        Interpreter.Options options = new Interpreter.Options();

        MappedByteBuffer tflitemodel = loadModelFile(assetManager, "directionestimation-tensor.tflite");
        modelVersion = parseModelVersion(tflitemodel);
        // This bundled interpreter answers buildMagResult until the download below succeeds.
        interpreter = new Interpreter(tflitemodel, options);

        CustomModelDownloadConditions conditions = new CustomModelDownloadConditions.Builder().build();
        try {
            // The download completes asynchronously and its listener replaces the interpreter
            // later, so a call may run on either model; an IllegalStateException here leaves the
            // bundled model in use.
            FirebaseModelDownloader.getInstance().getModel("directionestimation-tensor-v3", DownloadType.LATEST_MODEL, conditions)
                    .addOnSuccessListener(new OnSuccessListener<CustomModel>() {
                        @Override
                        public void onSuccess(CustomModel model) {
                            if (model != null) {
                                try {
                                    // The version is read before the new interpreter is built; if
                                    // building fails, the previous interpreter stays.
                                    modelVersion = readModelVersion(model.getFile(), modelVersion);
                                    interpreter = new Interpreter(model.getFile(), options);
                                }catch (Exception e){
                                    // keep the previously loaded model
                                }
                            }
                        }
            });
        } catch (IllegalStateException e){
            // keep using the bundled model
        }
    }

    public void init() {
        CalibrationBase.instance=this;
        setPersistenceService(androidPersistenceService);
        setBallManager(androidBallManager);
        setEventService(androidEventService);
        loadModel(context.getAssets());
    }

    @Override
    SpinAxisCalibrator.MagResult buildMagResult(float[]... values) {
        // Output 0 is a 1x2 array that gets filled but is not returned; only the single value of
        // output 1 ends up in the result.
        float[][] outputValue = new float[1][2];
        float[] outputPro = new float[1];
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, outputValue);
        outputs.put(1, outputPro);

        try {
            // The first five values become float cubes and any further ones become one-row
            // matrices; with fewer than five values the index goes out of bounds, which the catch
            // turns into an error result.
            Object[] inputs = new Object[values.length];
            for (int i = 0; i < 5; i++) {
                inputs[i] = toFloatCube(values[i]);
            }
            for (int i = 5; i < values.length; i++) {
                inputs[i] = new float[][]{passThrough(values[i])};
            }

            interpreter.runForMultipleInputsOutputs(inputs, outputs);
        } catch (Exception e){
            // Failures become a result carrying the exception message and 1.
            return new SpinAxisCalibrator.MagResult(e.getLocalizedMessage(), 1);
        }

        return new SpinAxisCalibrator.MagResult(outputPro[0]);
    }
}
