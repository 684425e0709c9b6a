// Stand-in for Cloud Storage's StorageReference: one object path in the local file store.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference implements Comparable<StorageReference> {
    private final FirebaseStorage storage;
    /** Object path without a leading slash; "" for the bucket's root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /**
     * An empty argument returns a reference to this same path here, while the library rejects an
     * empty child name with IllegalArgumentException.
     */
    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(segment);
            }
        }
        return new StorageReference(storage, sb.toString());
    }

    public StorageReference getParent() {
        if (path.isEmpty()) {
            return null;
        }
        int i = path.lastIndexOf('/');
        return new StorageReference(storage, i < 0 ? "" : path.substring(0, i));
    }

    public StorageReference getRoot() {
        return new StorageReference(storage, "");
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    public String getBucket() {
        return storage.getBucket();
    }

    public FirebaseStorage getStorage() {
        return storage;
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, null);
    }

    /** Copies the file (a file: or content: Uri) into the store. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        try (InputStream in = "file".equals(uri.getScheme()) || uri.getScheme() == null
                ? new FileInputStream(uri.getPath())
                : FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri)) {
            return store(in, metadata);
        } catch (IOException | RuntimeException e) {
            return new UploadTask(Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, "Could not read " + uri, e)));
        }
    }

    public UploadTask putBytes(byte[] bytes) {
        return putBytes(bytes, null);
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return store(new ByteArrayInputStream(bytes), metadata);
    }

    /**
     * The copy runs on the calling thread and the returned task is already finished, while the
     * library uploads in the background and completes its task later.
     */
    private UploadTask store(InputStream in, StorageMetadata metadata) {
        File target = storage.fileFor(path);
        try {
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, "Could not store " + getPath(), e)));
        }
        StorageMetadata stored = (metadata == null ? new StorageMetadata() : metadata).stored(getPath(), target.length());
        storage.metadata.put(path, stored);
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(this, stored)));
    }

    /** Copies the stored object to the file; fails with ERROR_OBJECT_NOT_FOUND if there is none. */
    public FileDownloadTask getFile(File destinationFile) {
        // As with uploads, the copy is done before this returns, so the task is finished at once
        // rather than after a background download.
        File source = storage.fileFor(path);
        if (!source.isFile()) {
            return new FileDownloadTask(Tasks.forException(notFound()));
        }
        try {
            if (destinationFile.getParentFile() != null) {
                destinationFile.getParentFile().mkdirs();
            }
            Files.copy(source.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot(source.length())));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, "Could not write " + destinationFile, e)));
        }
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File source = storage.fileFor(path);
        if (!source.isFile()) {
            return Tasks.forException(notFound());
        }
        if (source.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, "the maximum allowed buffer size was exceeded.", null));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(source.toPath()));
        } catch (IOException e) {
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, "Could not read " + getPath(), e));
        }
    }

    /** A file: Uri of the stored object, which is where it can be read here. */
    public Task<Uri> getDownloadUrl() {
        // The library gives an https download address; here the result is the Uri of the local
        // file.
        File source = storage.fileFor(path);
        return source.isFile() ? Tasks.forResult(Uri.fromFile(source)) : Tasks.forException(notFound());
    }

    public Task<Void> delete() {
        File source = storage.fileFor(path);
        if (!source.isFile()) {
            return Tasks.forException(notFound());
        }
        source.delete();
        storage.metadata.remove(path);
        return Tasks.forResult(null);
    }

    private StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.", null);
    }

    @Override
    public int compareTo(StorageReference other) {
        return toString().compareTo(other.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** The gs:// address, which Glide also uses as the cache key. */
    @Override
    public String toString() {
        return "gs://" + storage.getBucket() + "/" + path;
    }
}
