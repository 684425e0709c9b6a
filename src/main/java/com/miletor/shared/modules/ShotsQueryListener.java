/*
 * Turns a page of shot documents into embedding vectors. It reuses a stored embedding when it
 * matches the current model, and otherwise computes one from stored raw acceleration data. It then
 * passes the vectors to a ConsistencyTask on a background thread. Documents that fit neither form
 * are skipped, so the sample count can be lower than the query limit.
 */
package com.miletor.shared.modules;

import android.os.AsyncTask;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

class ShotsQueryListener implements OnSuccessListener<QuerySnapshot> {

  final ShotsLoader loader;
  final FirebaseUser user;

  public void onQuerySuccess(QuerySnapshot snapshot) {
    List samples = new ArrayList<>();
    for (DocumentSnapshot shotRef : snapshot.getDocuments()) {
      // Cancellation is checked once per document. Returning here drops the samples gathered so
      // far, and no score or callback follows.
      if (loader.progress.isCancelled()) {
        return;
      }
      // A cached embedding is used only if its version equals the loaded model's version and its
      // length is exactly embeddingSize. Otherwise the raw window must be exactly windowSize
      // values long and is embedded here, on the listener's thread.
      if ((shotRef.get("consistencyData") != null &&
          loader.model.getConsistencyVersion(shotRef).equals(loader.model.consistencyVersion)) &&
          ((List) shotRef.get("consistencyData")).size() == loader.model.embeddingSize) {

        List consistencyData = (List) shotRef.get("consistencyData");
        float[] vec = new float[loader.model.embeddingSize];
        for (int i = 0; i < loader.model.embeddingSize; i++) {
          vec[i] = ((Number) consistencyData.get(i)).floatValue();
        }
        samples.add(vec);

      } else if (shotRef.get("accelerationData") != null &&
          ((List) shotRef.get("accelerationData")).size() == loader.model.windowSize) {

        List accelerationData = (List) shotRef.get("accelerationData");
        float[] shot = new float[loader.model.windowSize];
        for (int i = 0; i < loader.model.windowSize; i++) {
          shot[i] = ((Number) accelerationData.get(i)).floatValue();
        }
        float[] vec = new float[loader.model.embeddingSize];

        loader.model.computeEmbedding(shot, vec);

        samples.add(vec);
      }

    }
    // Scoring is handed to another thread so the listener's thread is not held while the score is
    // computed.
    AsyncTask.execute(new ConsistencyTask(this, samples));

  }

  ShotsQueryListener(ShotsLoader loader, FirebaseUser user) {
    this.loader = loader;
    this.user = user;
  }

  @Override
  public void onSuccess(QuerySnapshot o) {
    // Delegates straight to onQuerySuccess.
    onQuerySuccess(o);
  }
}
