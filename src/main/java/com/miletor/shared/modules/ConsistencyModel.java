/*
 * Runs three TensorFlow Lite models packed as app assets. It turns raw acceleration windows into
 * embeddings, scores pairs of embeddings, and writes a player's consistency statistic to
 * Firestore. init() passes the injected services to the parent module and then calls loadModels,
 * which must finish before computeEmbedding, runMetric or distance, since they read the
 * interpreters and shape arrays it sets. loadShotsConsistency starts the chain ShotsLoader,
 * ShotsQueryListener, ConsistencyTask on background threads and returns a progress object the
 * caller can cancel. runMetric and distance are synchronized on the instance, so calls into the fc
 * interpreter run one at a time.
 */
package com.miletor.shared.modules;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miletor.shared.equipment.model.android.AndroidBallManager;
import com.miletor.shared.services.AndroidEventService;
import com.miletor.shared.services.AndroidFirestorePersistenceService;
import com.miletor.shared.services.AndroidStorageService;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.support.metadata.MetadataExtractor;


public abstract class ConsistencyModel extends ShotConsistencyModule {

  /**
   * Receives the consistency level that ConsistencyTask computes, after it has been converted by
   * toConsistencyLevel.
   */
  public interface ConsistencyCallback {

    void onConsistency(double score);
  }

  static final String TAG = "x2";

  /**
   * These fields are set by the subclass before init(), which passes the four services to the
   * parent's setters and loads the models from this context's assets.
   */
  Context context;
  AndroidStorageService androidStorageService;
  AndroidBallManager androidBallManager;
  AndroidEventService eventService;
  AndroidFirestorePersistenceService androidPersistenceService;
  org.tensorflow.lite.Interpreter.Options interpreterOptions;
  AssetManager assetManager;

  org.tensorflow.lite.Interpreter fcInterpreter;
  org.tensorflow.lite.Interpreter cnnInterpreter;
  org.tensorflow.lite.Interpreter fullInterpreter;
  /**
   * Input shape of the cnn model as [batch, steps, channels]. It falls back to {1, 64, 3} when the
   * model metadata can't be read.
   */
  int[] embeddingInputShape;

  /**
   * Maps the model's region of the asset file read-only. Offset and declared length are needed
   * because an asset descriptor can point into a larger packed file. The mapping stays valid after
   * the channel closes. On IOException it logs and returns null, and that null is passed straight
   * to the Interpreter constructor.
   */
  private MappedByteBuffer loadModel(AssetManager assetManager, String model) {
    long startOffset;
    long declaredLength;
    try (AssetFileDescriptor fileDescriptor = assetManager.openFd(model);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel()) {
      startOffset = fileDescriptor.getStartOffset();
      declaredLength = fileDescriptor.getDeclaredLength();
      return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
    } catch (IOException e) {
      Log.w(TAG, "Could not open tensor "+model);
    }
    return null;
  }

  /**
   * Input shape of the fc metric model, with a fallback of {1, 64, 8}. Its [1]*[2] product is the
   * flattened embedding length, for example 64*8 = 512 floats.
   */
  int[] metricInputShape;

  @Override
  public synchronized float distance(float[] a, float[] b) {
    // Returns only the first of the two values the metric model writes.
    return runMetric(a, b)[0];
  }

  @Override
  public void computeEmbedding(float[] rawSignal, float[] signalEmbedding) {

    // The output buffer uses the metric model's shape because the cnn output is the embedding that
    // runMetric later feeds to the fc model.
    float[][][] aOutputs = (float[][][])Array.newInstance(float.class, new int[]{1, metricInputShape[1], metricInputShape[2]});

    float[][][] inputs = (float[][][])Array.newInstance(float.class, new int[]{1, embeddingInputShape[1], embeddingInputShape[2]});

    // Copies three channels per step, with stride embeddingInputShape[2]. With the fallback {1,
    // 64, 3}, step i reads rawSignal[3i] to rawSignal[3i+2], so rawSignal needs at least 192
    // values.
    for(int i = 0; i < embeddingInputShape[1]; i++) {
      int offset = i*embeddingInputShape[2];
      inputs[0][i][0] = rawSignal[offset + 0];
      inputs[0][i][1] = rawSignal[offset + 1];
      inputs[0][i][2] = rawSignal[offset + 2];
    }

    cnnInterpreter.run(inputs, aOutputs);

    // Flattens the output row by row into signalEmbedding, which must hold
    // metricInputShape[1]*metricInputShape[2] floats.
    for(int i = 0; i < metricInputShape[1]; i++) {
      int offset = i*metricInputShape[2];
      System.arraycopy(aOutputs[0][i], 0, signalEmbedding, offset + 0, metricInputShape[2]);
    }
  }

  /**
   * Services are handed to the parent first, then the models are loaded. context must be non-null
   * here.
   */
  public void init() {
    setPersistenceService(androidPersistenceService);
    setStorageService(androidStorageService);
    setEventService(eventService);
    setBallManager(androidBallManager);
    loadModels(context.getAssets());
  }

  /**
   * Returns at once while the query and scoring run on AsyncTask's default executor. The same
   * progress object is checked for cancellation further down the chain.
   */
  public CancellableProgress loadShotsConsistency(long sampleCount, ConsistencyCallback callback) {
    CancellableProgress progress = new CancellableProgress();
    AsyncTask.execute(new ShotsLoader(this, sampleCount, progress, callback));
    return progress;
  }

  public synchronized float[] runMetric(float[] a, float[] b) {
    // Rebuilds each flat vector in row-major order (index j + cols*i) into batch 0. For example,
    // with 8 columns, a[10] lands at [0][1][2].
    float[][][] aEmbedded = (float[][][])Array.newInstance(float.class, new int[]{metricInputShape[0], metricInputShape[1], metricInputShape[2]});
    float[][][] bEmbedded = (float[][][])Array.newInstance(float.class, new int[]{metricInputShape[0], metricInputShape[1], metricInputShape[2]});

    for(int i = 0; i < metricInputShape[1]; i++) {
      for (int j = 0; j < metricInputShape[2]; j++) {
        aEmbedded[0][i][j] = a[j + metricInputShape[2] * i];
        bEmbedded[0][i][j] = b[j + metricInputShape[2] * i];
      }
    }
    // The model's single output, index 0, is a 1x2 array. Row 0 with both values is returned.
    float[][] d = (float[][])Array.newInstance(float.class, new int[]{1, 2});
    Map<Integer, Object> k = new HashMap<>();
    k.put(0, d);
    // Input order matters: a is model input 0 and b is input 1.
    fcInterpreter.runForMultipleInputsOutputs(new float[][][][]{aEmbedded, bEmbedded}, k);
    return d[0];
  }

  public String getConsistencyVersion(DocumentSnapshot shot) {
    // A shot without a stored version counts as "1.0.0". ShotsQueryListener compares the result
    // with the loaded model's consistencyVersion.
    String version = (String) shot.get("consistencyVersion");
    if (version==null)
      return "1.0.0";
    else
      return version;
  }

  public void loadModels(AssetManager assetManager) {
    // A null asset manager leaves any interpreters already loaded in place.
    if (assetManager == null) return;
    this.assetManager = assetManager;

    // Interpreters from an earlier load are closed before they are replaced, so a reload releases
    // their native resources.
    if (cnnInterpreter != null) {
      cnnInterpreter.close();
    }
    if (fcInterpreter != null) {
      fcInterpreter.close();
    }
    if (fullInterpreter!=null) {
      fullInterpreter.close();
    }

    // When no options were preset, fc gets its own fresh Options, which is then dropped, and cnn
    // and full share a second fresh one. When options were preset, all three interpreters share
    // them.
    boolean createdOptions = interpreterOptions == null;
    if (createdOptions) {
      interpreterOptions = new org.tensorflow.lite.Interpreter.Options();
    }
    MappedByteBuffer buffer = loadModel(assetManager, "consistency-tensor-v2-fc.tflite");
    fcInterpreter = new org.tensorflow.lite.Interpreter(buffer, interpreterOptions);

    try {
      // Shapes are read from the same mapped buffer the interpreter uses. If that fails, the
      // hard-coded fallback shape is used instead.
      MetadataExtractor metadata = new MetadataExtractor(buffer);
      metricInputShape = metadata.getInputTensorShape(0);
      Log.d(TAG, "Consistency metric input shape: "+Arrays.toString(metricInputShape));
    } catch (IOException e) {
      e.printStackTrace();
      metricInputShape = new int[]{1, 64, 8};
      Log.d(TAG, "Could not extract consistency metric input shape from metadata, falling back to input shape: "+Arrays.toString(metricInputShape));
    }
    if (createdOptions) {
      interpreterOptions = null;
    }

    if (interpreterOptions == null) {
      interpreterOptions = new org.tensorflow.lite.Interpreter.Options();
    }
    buffer = loadModel(assetManager, "consistency-tensor-v2-cnn.tflite");
    cnnInterpreter = new org.tensorflow.lite.Interpreter(buffer, interpreterOptions);

    try {
      MetadataExtractor metadata = new MetadataExtractor(buffer);
      embeddingInputShape = metadata.getInputTensorShape(0);
      Log.d(TAG, "Consistency embedding input shape: "+Arrays.toString(embeddingInputShape));
    } catch (IOException e) {
      e.printStackTrace();
      embeddingInputShape = new int[]{1, 64, 3};
      Log.d(TAG, "Could not extract consistency embedding input shape from metadata, falling back to input shape: "+Arrays.toString(embeddingInputShape));
    }

    // The full model's metadata version becomes consistencyVersion. Any failure is swallowed, and
    // consistencyVersion keeps its previous value.
    buffer = loadModel(assetManager, "consistency-tensor-v2.tflite");
    fullInterpreter = new org.tensorflow.lite.Interpreter(buffer, interpreterOptions);

    try {
      consistencyVersion = new MetadataExtractor(buffer).getModelMetadata().version();
      Log.d(TAG, "Model version is "+consistencyVersion);
    } catch (Exception e) {}
    // Set last, after both shape arrays are loaded. ShotsQueryListener checks stored array lengths
    // against these two sizes.
    windowSize = getRawSize();
    embeddingSize = getEmbeddingSize();
  }

  void updateStatistics(final String playerId, double consistency) {
    // The two updates are independent: one can fail while the other succeeds. Failures are only
    // logged, and nothing is reported to the caller.
    DocumentReference document = FirebaseFirestore.getInstance().document("players/" + playerId);
    document.update("statistics.consistency", consistency)
        .addOnFailureListener(
            new OnFailureListener() {
              @Override
              public void onFailure(Exception e) {
                Log.w(
                    TAG, "Could not update " + playerId + ".statistics.consistency: " + e.getMessage());
              }
            });
    document.update("statistics0.consistency", consistency)
        .addOnFailureListener(
            new OnFailureListener() {
              @Override
              public void onFailure(Exception e) {
                Log.w(
                    TAG, "Could not update " + playerId + ".statistics0.consistency: " + e.getMessage());
              }
            });
  }

  @Override
  int[] getEmbeddingIndices() {
    return metricInputShape;
  }

  @Override
  int[] getRawIndices() {
    return embeddingInputShape;
  }

}
