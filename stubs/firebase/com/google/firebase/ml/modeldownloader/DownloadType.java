// Stand-in for the ML model downloader's download policy.
package com.google.firebase.ml.modeldownloader;

public enum DownloadType {
    LOCAL_MODEL, LOCAL_MODEL_UPDATE_IN_BACKGROUND, LATEST_MODEL
}
