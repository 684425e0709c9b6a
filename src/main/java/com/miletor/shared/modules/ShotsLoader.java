/*
 * Fetches the signed-in player's shots from Firestore, newest by date first and at most limit
 * documents, and hands the result to a ShotsQueryListener for that user.
 */
package com.miletor.shared.modules;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

class ShotsLoader implements Runnable {
  final long limit;
  final ConsistencyModel.ConsistencyCallback callback;
  final ShotConsistencyModule.CancellableProgress progress;
  final ConsistencyModel model;

  @Override
  public void run() {
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    // With no signed-in user it returns silently: the callback is never called and progress is
    // untouched.
    if (user == null) {
      return;
    }
    // run() returns once the query is issued. The success listener runs later, on the Tasks
    // default (main-thread) executor, since no executor is given.
    Query
        shotsRef =
        FirebaseFirestore.getInstance()
            .collection("players/" + user.getUid() + "/shots")
            .orderBy("date", Query.Direction.DESCENDING)
            .limit(limit);

    // Esegui la query
    shotsRef.get()
        .addOnSuccessListener(new ShotsQueryListener(this, user));

  }

  ShotsLoader(ConsistencyModel model, long limit, ShotConsistencyModule.CancellableProgress cancellableProgress, ConsistencyModel.ConsistencyCallback consistencyCallback) {

    this.model = model;
    this.limit = limit;
    progress = cancellableProgress;
    callback = consistencyCallback;
  }

}
