package com.miletor.shared.modules;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.l_2;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.c0_2;

class ShotsLoader implements Runnable {
  final long limit;
  final ConsistencyModel.ConsistencyCallback callback;
  final ShotConsistencyModule.CancellableProgress progress;
  final ConsistencyModel model;

  @Override
  public void run() {
    l_2 user = FirebaseAuth.getInstance().f();
    // Without a signed-in user, nothing is queried and the callback never fires.
    if (user == null) {
      return;
    }
    // limit is the sampleCount given to loadShotsConsistency. The shots path uses the same id as
    // the later statistics write.
    c0_2
        shotsRef =
        FirebaseFirestore.h()
            .c("players/" + user.H() + "/shots")
            .x("date", c0_2.b_2.DESCENDING)
            .t(limit);

    // Esegui la query
    shotsRef.l()
        .addOnSuccessListener(new ShotsQueryListener(this, user));

  }

  ShotsLoader(ConsistencyModel model, long limit, ShotConsistencyModule.CancellableProgress cancellableProgress, ConsistencyModel.ConsistencyCallback consistencyCallback) {

    this.model = model;
    this.limit = limit;
    progress = cancellableProgress;
    callback = consistencyCallback;
  }

}
