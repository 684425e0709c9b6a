// Stand-in for Cloud Storage's object metadata and its builder.
package com.google.firebase.storage;

/**
 * Only content type, cache control, path and size are kept, while the library's metadata also has
 * fields such as name, bucket and custom metadata.
 */
public class StorageMetadata {
    private String contentType;
    private String cacheControl;
    private String path;
    private long sizeBytes;

    public StorageMetadata() {
    }

    public String getContentType() {
        return contentType;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public String getPath() {
        return path;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    StorageMetadata stored(String path, long sizeBytes) {
        StorageMetadata m = new StorageMetadata();
        m.contentType = contentType;
        m.cacheControl = cacheControl;
        m.path = path;
        m.sizeBytes = sizeBytes;
        return m;
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder() {
        }

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public Builder setCacheControl(String cacheControl) {
            metadata.cacheControl = cacheControl;
            return this;
        }

        public StorageMetadata build() {
            return metadata.stored(null, 0);
        }
    }
}
