// Stand-in for FirebaseUI Storage's Glide loader: loads a StorageReference's bytes from the Cloud Storage stand-in.
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FirebaseImageLoader implements ModelLoader<StorageReference, InputStream> {

    /** Registered with Glide's Registry for StorageReference models. */
    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {
        @Override
        public ModelLoader<StorageReference, InputStream> build(MultiModelLoaderFactory factory) {
            return new FirebaseImageLoader();
        }

        @Override
        public void teardown() {
        }
    }

    @Override
    public LoadData<InputStream> buildLoadData(StorageReference reference, int height, int width, Options options) {
        return new LoadData<>(new ObjectKey(reference.toString()), new Fetcher(reference));
    }

    @Override
    public boolean handles(StorageReference reference) {
        return true;
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final StorageReference reference;

        Fetcher(StorageReference reference) {
            this.reference = reference;
        }

        /** Glide calls this on its own worker thread, where waiting for the task is allowed. */
        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            // Reads the whole object into memory in one call; FirebaseUI's fetcher streams it
            // through getStream instead.
            Task<byte[]> task = reference.getBytes(Long.MAX_VALUE);
            try {
                byte[] bytes = task.isComplete() ? task.getResult(Exception.class) : Tasks.await(task);
                callback.onDataReady(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
                callback.onLoadFailed(task.getException() != null ? task.getException() : e);
            }
        }

        @Override
        public void cleanup() {
        }

        /**
         * Does nothing in this stub, so a load that Glide cancels still runs to the end;
         * FirebaseUI's fetcher cancels its running download task.
         */
        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
