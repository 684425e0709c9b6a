/*
 * Defines access to local and remote file storage: uploading files with an optional remote path
 * and completion callback, saving photos in JPG or PNG, and reporting storage paths and free
 * space.
 */
package com.miletor.shared.services;

public interface StorageService {

    public enum Format {
        JPG,
        PNG
    }

    public interface Callback {

        public void onComplete(boolean status);
    }

    /**
     * Passes a null remotePath and a callback that ignores the result, so only the returned
     * boolean reports the outcome.
     */
    default boolean storeRemotely(String path, String type, String name) {

        return storeRemotely(path, type, name, null, new Callback() {
            @Override
            public void onComplete(boolean status) {}
        });
    }

    /**
     * Also supplies a no-op callback, so the completion status is discarded.
     */
    default boolean storeRemotely(String path, String type, String name, String remotePath) {

        return storeRemotely(path, type, name, remotePath, new Callback() {
            @Override
            public void onComplete(boolean status) {}
        });
    }

    boolean storeRemotely(String path, String type, String name, String remotePath, Callback callback);

    boolean storeRemotely(String path, String type, String name, Callback callback);

    String storePhoto(Object photo, Format format, String name);

    String storePhoto(Object photo);

    String storePhoto(Object photo, Format format);

    String getPhotosPath();

    String getStoragePath();

    long getAvailableStorageSpace();
}
