/*
 * Saves bitmaps as private app files and uploads local files to cloud storage under a key that
 * carries a per-user prefix. A photo is compressed at quality 90 into a file named by a random
 * UUID, and that file name is returned. An upload builds metadata from the MIME type and an
 * optional cache-control age, starts the transfer, and passes its success flag to the caller's
 * callback when it finishes. ctx, delegate and maxAge are set from outside, and the methods that
 * read them expect them to be set first.
 */
package com.miletor.shared.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class AndroidStorageService implements StorageService {

    /**
     * Maps the two supported formats to the bitmap encoder used when a photo is written.
     */
    private static final Map<Format, Bitmap.CompressFormat> FORMATS = Map.of(Format.JPG, Bitmap.CompressFormat.JPEG, Format.PNG, Bitmap.CompressFormat.PNG);
    private static final String TAG = "AndroidStorageService";
    protected Context ctx;
    protected FirebaseStorage storage;
    private Delegate delegate;
    /**
     * Null means uploads carry no cache-control header.
     */
    private Integer maxAge = null;

    protected AndroidStorageService() {
        // Every upload from this object goes to one storage bucket, fixed when the object is
        // built.
        storage = FirebaseStorage.getInstance("gs://app-storage.example");
    }

    /**
     * Measured on the data directory as free blocks times block size. For example, 1000
     * free blocks of 4096 bytes give 4,096,000 bytes.
     */
    public long getAvailableStorageSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long availableSpaceInBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return availableSpaceInBytes;

    }

    public String storePhoto(Object photo) {
        return storePhoto(photo, Format.JPG);
    }

    /**
     * When the delegate reports no signed-in user, the callback gets false and the method returns
     * false. Otherwise the file is stored under that user's prefix by the five-argument overload.
     */
    public boolean storeRemotely(final String path, final String mimeType, final String key, final StorageService.Callback callback) {
        String userId = delegate.getCurrentUserId();
        if (userId == null) {
            callback.onComplete(false);
            return false;
        } else {
            return storeRemotely(path, mimeType, key, delegate.getCurrentUserId(), callback);
        }
    }

    public String storePhoto(Object photo, Format format) {
        // The format's name becomes the extension, so Format.JPG gives a file named like
        // <uuid>.JPG.
        return storePhoto(photo, format, format.name());
    }

    public String storePhoto(Object photo, Format format, String extension) {

        Bitmap bitmap = (Bitmap) photo;
        // A fresh random UUID per call means each photo gets its own file, and earlier photos are
        // not overwritten.
        String fileName = String.format("%s.%s", UUID.randomUUID(), extension);
        // Mode 0 is private mode: the file goes in the app's own files directory and only this app
        // can read it.
        try (FileOutputStream out = ctx.openFileOutput(fileName, 0)) {
            bitmap.compress(FORMATS.get(format), 90, out);

        } catch (IOException e) {
            // A failed write ends in an unchecked exception, so the caller never receives a file
            // name for it.
            throw new IllegalStateException("Can't write file");
        }
        return fileName;

    }

    public boolean storeRemotely(final String path, String mimeType, final String key, String userId, final StorageService.Callback callback) {
        final File file = new File(path);
        // A missing local file fails at once: the callback gets false and nothing is sent to
        // storage.
        if (!file.exists()) {
            callback.onComplete(false);
            return false;
        }
        StorageMetadata.Builder builder = new StorageMetadata.Builder();

        if (maxAge != null) {
            // For example, maxAge 3600 gives the header "public, max-age=3600".
            builder = builder.setCacheControl("public, max-age=" + maxAge);
        }
        StorageMetadata metadata = builder.setContentType(mimeType).build();
        // With userId "u1" and key "a.jpg" the object lands at u1/a.jpg. A null userId stores it
        // at the bare key.
        String storePath = userId != null ? userId + "/" + key : key;
        StorageReference ref = storage.getReference().child(storePath);
        // The upload runs asynchronously; the callback fires with the task's result once it
        // completes.
        ref.putFile(Uri.fromFile(file), metadata).addOnCompleteListener(task -> callback.onComplete(task.isSuccessful()));

        // True only means the upload was started. The callback reports whether it succeeded.
        return true;
    }


    public String getPhotosPath() {
        return "dummyPath";
    }


    public String getStoragePath() {
        return ctx.getCacheDir().getAbsolutePath();
    }


    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setMaxAge(int maxAgeSeconds) {
        maxAge = maxAgeSeconds;
    }


    public interface Delegate {
        String getCurrentUserId();
    }

    public interface Callback {

        void onComplete(boolean success);
    }
}
