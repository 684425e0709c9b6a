/*
 * Final stage of the shots chain. It packs the collected embeddings into a 2-D array, scores them
 * through the parent module with the loader's progress for cancellation, converts the score to a
 * level, stores it in the player's Firestore statistics and passes it to the caller's callback.
 */
package com.miletor.shared.modules;

import android.util.Log;

import java.util.List;

class ConsistencyTask implements Runnable {

  final ShotsQueryListener listener;
  final List samples;

  @Override
  public void run() {
    double consistencyAvg = ShotConsistencyModule.toConsistencyLevel(listener.loader.model.computeConsistencyScore(
        (float[][])samples.toArray(new float[samples.size()][listener.loader.model.embeddingSize]),
        listener.loader.progress));
    Log.d(ConsistencyModel.TAG, "Consistency avg: " + consistencyAvg);
    listener.loader.model.updateStatistics(listener.user.getUid(), consistencyAvg);
    listener.loader.callback.onConsistency(consistencyAvg);
  }

  ConsistencyTask(ShotsQueryListener listener, List list) {
    this.listener = listener;
    samples = list;
  }
}
