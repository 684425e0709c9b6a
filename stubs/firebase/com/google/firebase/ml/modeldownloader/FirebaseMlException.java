// Stand-in for the ML model downloader's error type.
package com.google.firebase.ml.modeldownloader;

import com.google.firebase.FirebaseException;

public class FirebaseMlException extends FirebaseException {
    /**
     * Only NOT_FOUND is defined here; the library's class has many more codes.
     */
    public static final int NOT_FOUND = 5;

    private final int code;

    FirebaseMlException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
