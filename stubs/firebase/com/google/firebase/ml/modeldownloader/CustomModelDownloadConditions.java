// Stand-in for the ML model downloader's download conditions.
package com.google.firebase.ml.modeldownloader;

public class CustomModelDownloadConditions {
    private CustomModelDownloadConditions() {
    }

    public static class Builder {
        public Builder() {
        }

        public CustomModelDownloadConditions build() {
            return new CustomModelDownloadConditions();
        }
    }
}
