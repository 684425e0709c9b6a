// Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document's data at read time.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    /** Null when the document does not exist. */
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) Mapper.copy(data);
    }

    public boolean contains(String field) {
        return data != null && FirebaseFirestore.hasPath(data, field);
    }

    /** The value at a dotted field path ("statistics.fg2a"), or null. */
    public Object get(String field) {
        return data == null ? null : Mapper.copy(FirebaseFirestore.getPath(data, field));
    }

    public <T> T get(String field, Class<T> valueType) {
        return valueType.cast(Mapper.convert(get(field), valueType));
    }

    public String getString(String field) {
        // A value that is not a String throws ClassCastException. The SDK throws a plain
        // RuntimeException that names the field.
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Long getLong(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.longValue();
    }

    public Double getDouble(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.doubleValue();
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public Date getDate(String field) {
        Timestamp t = getTimestamp(field);
        return t == null ? null : t.toDate();
    }

    public GeoPoint getGeoPoint(String field) {
        return (GeoPoint) get(field);
    }

    public DocumentReference getDocumentReference(String field) {
        return (DocumentReference) get(field);
    }

    /** Maps the data onto a new valueType, or returns null for a missing document. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Mapper.toObject(data, valueType, reference);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentSnapshot && ((DocumentSnapshot) o).reference.equals(reference)
                && FirebaseFirestore.sameData(((DocumentSnapshot) o).data, data);
    }

    @Override
    public int hashCode() {
        return reference.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + reference.getPath() + ", data=" + data + "}";
    }
}
