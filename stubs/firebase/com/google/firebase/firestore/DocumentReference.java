// Stand-in for Cloud Firestore's DocumentReference: reads and writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference getParent() {
        return new CollectionReference(firestore, FirebaseFirestore.parentOf(path));
    }

    public CollectionReference collection(String collectionPath) {
        return firestore.collection(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    /** Every source reads the same in-memory data, which is both the cache and the server here. */
    public Task<DocumentSnapshot> get(Source source) {
        return Tasks.forResult(snapshot());
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, firestore.read(path));
    }

    public Task<Void> set(Object data) {
        return firestore.write(new FirebaseFirestore.Write(path, FirebaseFirestore.Write.SET, toMap(data), null));
    }

    public Task<Void> set(Object data, SetOptions options) {
        return firestore.write(writeFor(data, options));
    }

    FirebaseFirestore.Write writeFor(Object data, SetOptions options) {
        if (options.fields == null) {
            return new FirebaseFirestore.Write(path, FirebaseFirestore.Write.MERGE, toMap(data), null);
        }
        return new FirebaseFirestore.Write(path, FirebaseFirestore.Write.MERGE_FIELDS, toMap(data), options.fields);
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.write(updateWrite(data));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return firestore.write(updateWrite(pairs(field, value, moreFieldsAndValues)));
    }

    FirebaseFirestore.Write updateWrite(Map<String, Object> data) {
        Map<String, Object> serialized = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            serialized.put(e.getKey(), Mapper.serialize(e.getValue()));
        }
        return new FirebaseFirestore.Write(path, FirebaseFirestore.Write.UPDATE, serialized, null);
    }

    static Map<String, Object> pairs(String field, Object value, Object... more) {
        if (more.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < more.length; i += 2) {
            // Each name is cast to String, so passing a FieldPath as a name throws
            // ClassCastException. The SDK accepts both String and FieldPath names here.
            data.put((String) more[i], more[i + 1]);
        }
        return data;
    }

    public Task<Void> delete() {
        return firestore.write(new FirebaseFirestore.Write(path, FirebaseFirestore.Write.DELETE, null, null));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object data) {
        Object serialized = Mapper.serialize(data);
        if (!(serialized instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was " + (data == null ? "null" : "of type: " + data.getClass().getName()));
        }
        return (Map<String, Object>) serialized;
    }

    /** Calls the listener now with the current document and again after each change to it. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(new FirebaseFirestore.Watch() {
            boolean first = true;
            Map<String, Object> last;

            @Override
            void check() {
                DocumentSnapshot snapshot = snapshot();
                if (first || !FirebaseFirestore.sameData(last, snapshot.data)) {
                    first = false;
                    last = snapshot.data;
                    listener.onEvent(snapshot, null);
                }
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).firestore == firestore
                && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentReference{" + path + "}";
    }
}
