// Stand-in for Cloud Firestore: an in-memory document database so the app runs offline.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One database per FirebaseApp. Writes apply at once (the SDK's local-first behaviour); snapshot
 * listeners are called on the main looper, first on registration and then after every change that
 * alters what they see, and Task listeners run there as well.
 */
public class FirebaseFirestore {
    private static final Map<Object, FirebaseFirestore> INSTANCES = new WeakHashMap<>();
    /** Key for use before FirebaseApp.initializeApp, e.g. in plain unit tests. */
    private static final Object NO_APP = new Object();

    /** Stored documents by path, e.g. "players/p1/shots/s1"; sorted so a collection lists by id. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    private Handler mainHandler;

    FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        Object key;
        try {
            key = FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            // Unlike the SDK, whose getInstance fails when no default FirebaseApp exists, this
            // stub falls back to one shared database kept under NO_APP.
            key = NO_APP;
        }
        return instanceFor(key);
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        return instanceFor(app);
    }

    private static synchronized FirebaseFirestore instanceFor(Object key) {
        FirebaseFirestore db = INSTANCES.get(key);
        if (db == null) {
            db = new FirebaseFirestore();
            INSTANCES.put(key, db);
            SessionIndexTrigger.install(db);
        }
        return db;
    }

    public CollectionReference collection(String collectionPath) {
        String path = normalize(collectionPath);
        if (path.isEmpty() || path.split("/").length % 2 != 1) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but " + collectionPath + " has " + (path.isEmpty() ? 0 : path.split("/").length));
        }
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String documentPath) {
        String path = normalize(documentPath);
        if (path.isEmpty() || path.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but " + documentPath + " has " + (path.isEmpty() ? 0 : path.split("/").length));
        }
        return new DocumentReference(this, path);
    }

    /**
     * Runs the function against the current data and applies its writes together; if the function
     * throws or an update finds no document, nothing is written and the task fails.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        synchronized (this) {
            Transaction transaction = new Transaction(this);
            try {
                // The function runs once, on the calling thread and under this database's lock,
                // and the task is already complete on return. The SDK runs it on a background
                // thread and may rerun it when documents it read change.
                TResult result = updateFunction.apply(transaction);
                commit(transaction.writes);
                return Tasks.forResult(result);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }

    /** Drops empty segments, so "/players/p1/" and "players/p1" name the same document. */
    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        // Every empty segment is dropped, including one from "//" in the middle. The SDK rejects a
        // path containing "//" with IllegalArgumentException.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(segment);
            }
        }
        return sb.toString();
    }

    static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    // ---- storage ----

    /** A copy of the document's data, or null if there is no such document. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : (Map<String, Object>) Mapper.copy(data);
    }

    /** Copies of all documents directly inside the collection, in id order. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Map<String, Object>> list(String collectionPath) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            if (e.getKey().indexOf('/', prefix.length()) < 0) {
                result.put(e.getKey(), (Map<String, Object>) Mapper.copy(e.getValue()));
            }
        }
        return result;
    }

    /** One pending change to a document; field paths of UPDATE and MERGE_FIELDS are dotted. */
    static final class Write {
        static final int SET = 0, MERGE = 1, MERGE_FIELDS = 2, UPDATE = 3, DELETE = 4;
        final String path;
        final int kind;
        final Map<String, Object> data;
        final List<String> fields;

        Write(String path, int kind, Map<String, Object> data, List<String> fields) {
            this.path = path;
            this.kind = kind;
            this.data = data;
            this.fields = fields;
        }
    }

    Task<Void> write(Write write) {
        List<Write> writes = new ArrayList<>();
        writes.add(write);
        try {
            commit(writes);
            // The task is complete when returned. The SDK's write task completes only once the
            // backend acknowledges the write, and it stays pending while offline.
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    /** Applies all writes or, when one fails, none. */
    @SuppressWarnings("unchecked")
    synchronized void commit(List<Write> writes) throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
        for (Write w : writes) {
            Map<String, Object> old = staged.containsKey(w.path) ? staged.get(w.path) : read(w.path);
            Map<String, Object> result;
            switch (w.kind) {
                case Write.DELETE:
                    result = null;
                    break;
                case Write.SET:
                    result = (Map<String, Object>) resolve(w.data, null);
                    break;
                case Write.MERGE:
                    result = old == null ? new LinkedHashMap<>() : old;
                    mergeInto(result, w.data);
                    break;
                case Write.MERGE_FIELDS:
                    result = old == null ? new LinkedHashMap<>() : old;
                    for (String field : w.fields) {
                        // A field named in the mask but absent from the data is skipped silently.
                        // The SDK throws IllegalArgumentException for such a field.
                        if (hasPath(w.data, field)) {
                            putPath(result, field, getPath(w.data, field));
                        }
                    }
                    break;
                default:
                    if (old == null) {
                        throw new FirebaseFirestoreException("No document to update: " + w.path, FirebaseFirestoreException.Code.NOT_FOUND);
                    }
                    result = old;
                    for (Map.Entry<String, Object> e : w.data.entrySet()) {
                        putPath(result, e.getKey(), e.getValue());
                    }
            }
            staged.put(w.path, result);
        }
        for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
            if (e.getValue() == null) {
                documents.remove(e.getKey());
            } else {
                documents.put(e.getKey(), e.getValue());
            }
        }
        changed();
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object value = e.getValue();
            Object old = target.get(e.getKey());
            if (value instanceof FieldValue.Delete) {
                target.remove(e.getKey());
            } else if (value instanceof Map && old instanceof Map) {
                Map<String, Object> nested = new LinkedHashMap<>((Map<String, Object>) old);
                mergeInto(nested, (Map<String, Object>) value);
                target.put(e.getKey(), nested);
            } else {
                target.put(e.getKey(), resolve(value, old));
            }
        }
    }

    /** Replaces FieldValue sentinels by the values they stand for, given the old value. */
    @SuppressWarnings("unchecked")
    private static Object resolve(Object value, Object old) {
        if (value instanceof FieldValue.ServerTimestamp) {
            // The stored value is the device clock at write time. The SDK stores the backend's
            // time, and by default its snapshots read the field as null until the write is
            // confirmed.
            return Timestamp.now();
        }
        if (value instanceof FieldValue.Increment) {
            Number operand = ((FieldValue.Increment) value).operand;
            if (old instanceof Long && operand instanceof Long) {
                // Java long addition wraps on overflow, so Long.MAX_VALUE plus 1 gives
                // Long.MIN_VALUE. The SDK caps the sum at Long.MAX_VALUE or Long.MIN_VALUE
                // instead.
                return (Long) old + (Long) operand;
            }
            if (old instanceof Number) {
                return ((Number) old).doubleValue() + operand.doubleValue();
            }
            return operand;
        }
        if (value instanceof FieldValue.ArrayUnion) {
            List<Object> list = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
            for (Object element : ((FieldValue.ArrayUnion) value).elements) {
                Object stored = Mapper.serialize(element);
                if (!Query.containsValue(list, stored)) {
                    list.add(stored);
                }
            }
            return list;
        }
        if (value instanceof FieldValue.ArrayRemove) {
            List<Object> list = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
            for (Object element : ((FieldValue.ArrayRemove) value).elements) {
                Object stored = Mapper.serialize(element);
                list.removeIf(item -> Query.compareValues(item, stored) == 0);
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                // A FieldValue.delete() inside data for a plain set() is dropped silently. The SDK
                // rejects it in set() without merge by throwing IllegalArgumentException.
                if (!(e.getValue() instanceof FieldValue.Delete)) {
                    result.put(e.getKey(), resolve(e.getValue(), old instanceof Map ? ((Map<String, Object>) old).get(e.getKey()) : null));
                }
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object e : (List<Object>) value) {
                result.add(resolve(e, null));
            }
            return result;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Object getPath(Map<String, Object> data, String fieldPath) {
        Object current = data;
        for (String segment : fieldPath.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(segment);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    static boolean hasPath(Map<String, Object> data, String fieldPath) {
        String[] segments = fieldPath.split("\\.");
        Object current = data;
        for (String segment : segments) {
            if (!(current instanceof Map) || !((Map<String, Object>) current).containsKey(segment)) {
                return false;
            }
            current = ((Map<String, Object>) current).get(segment);
        }
        return true;
    }

    /** Sets (or with FieldValue.delete() removes) the value at a dotted path, making maps on the way. */
    @SuppressWarnings("unchecked")
    private static void putPath(Map<String, Object> data, String fieldPath, Object value) {
        String[] segments = fieldPath.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < segments.length - 1; i++) {
            Object next = current.get(segments[i]);
            Map<String, Object> copy = next instanceof Map ? new LinkedHashMap<>((Map<String, Object>) next) : new LinkedHashMap<>();
            if (value instanceof FieldValue.Delete && !(next instanceof Map)) {
                return;
            }
            current.put(segments[i], copy);
            current = copy;
        }
        String last = segments[segments.length - 1];
        if (value instanceof FieldValue.Delete) {
            current.remove(last);
        } else {
            current.put(last, resolve(value, current.get(last)));
        }
    }

    // ---- listeners ----

    /** A registered snapshot listener; check() compares what it sees now with what it saw last. */
    abstract static class Watch implements ListenerRegistration {
        volatile boolean removed;
        FirebaseFirestore db;

        abstract void check();

        @Override
        public void remove() {
            removed = true;
            db.watches.remove(this);
        }
    }

    ListenerRegistration listen(Watch watch) {
        watch.db = this;
        watches.add(watch);
        post(() -> {
            if (!watch.removed) {
                watch.check();
            }
        });
        return watch;
    }

    /** Each listener is checked in its own message, so one that throws does not starve the rest. */
    private void changed() {
        for (Watch watch : watches) {
            post(() -> {
                if (!watch.removed) {
                    watch.check();
                }
            });
        }
    }

    /** Runs on the main looper; without one (a plain JVM test) it runs at once. */
    private synchronized void post(Runnable r) {
        if (mainHandler == null) {
            if (Looper.getMainLooper() == null) {
                r.run();
                return;
            }
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    static boolean sameData(Map<String, Object> a, Map<String, Object> b) {
        return Objects.equals(a, b);
    }
}
