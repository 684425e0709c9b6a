// Stand-in for Cloud Storage: a small file store under the app's files directory, one folder per bucket.
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {
    private static final Map<String, FirebaseStorage> INSTANCES = new HashMap<>();

    private final String bucket;
    private final File root;
    /** Metadata given at upload, by object path. */
    final Map<String, StorageMetadata> metadata = new ConcurrentHashMap<>();

    private FirebaseStorage(String bucket, File root) {
        this.bucket = bucket;
        this.root = root;
    }

    public static FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        String bucket = app.getOptions().getStorageBucket();
        return getInstance(bucket != null ? bucket : app.getOptions().getProjectId() + ".appspot.com");
    }

    /** The store of a bucket, given as "gs://name" or plain "name". */
    public static synchronized FirebaseStorage getInstance(String url) {
        String bucket = url.startsWith("gs://") ? url.substring(5) : url;
        while (bucket.endsWith("/")) {
            bucket = bucket.substring(0, bucket.length() - 1);
        }
        File base;
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            base = context.getFilesDir();
        } catch (IllegalStateException e) {
            // Without a default FirebaseApp this falls back to the temp directory, where the
            // library throws IllegalStateException.
            base = new File(System.getProperty("java.io.tmpdir"));
        }
        File root = new File(new File(base, "firebase-storage"), bucket);
        String key = root.getAbsolutePath();
        FirebaseStorage storage = INSTANCES.get(key);
        if (storage == null) {
            storage = new FirebaseStorage(bucket, root);
            INSTANCES.put(key, storage);
        }
        return storage;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    String getBucket() {
        return bucket;
    }

    File fileFor(String path) {
        return new File(root, path);
    }
}
