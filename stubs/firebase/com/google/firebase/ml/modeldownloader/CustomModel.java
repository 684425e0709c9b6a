// Stand-in for the ML model downloader's model handle; never handed out, as no model is hosted here.
package com.google.firebase.ml.modeldownloader;

import java.io.File;

public class CustomModel {
    private final String name;
    private final File file;

    CustomModel(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }
}
