// Stand-in for the ML model downloader: no model is hosted here, so every request fails and callers keep their bundled model.
package com.google.firebase.ml.modeldownloader;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseModelDownloader {
    private static final FirebaseModelDownloader INSTANCE = new FirebaseModelDownloader();

    private FirebaseModelDownloader() {
    }

    public static FirebaseModelDownloader getInstance() {
        return INSTANCE;
    }

    public Task<CustomModel> getModel(String modelName, DownloadType downloadType, CustomModelDownloadConditions conditions) {
        return Tasks.forException(new FirebaseMlException("Model " + modelName + " is not available", FirebaseMlException.NOT_FOUND));
    }
}
