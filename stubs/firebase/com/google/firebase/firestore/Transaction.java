// Stand-in for Cloud Firestore's Transaction: reads the current data and collects writes applied together.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    /** The transaction body; writes made through the given Transaction apply when it returns. */
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /**
     * Unlike the Firestore SDK, a read after a write in the same transaction is not refused.
     */
    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return documentRef.snapshot();
    }

    /**
     * Unlike the SDK, nothing checks that the reference belongs to this Firestore instance.
     */
    public Transaction set(DocumentReference documentRef, Object data) {
        writes.add(new FirebaseFirestore.Write(documentRef.getPath(), FirebaseFirestore.Write.SET, DocumentReference.toMap(data), null));
        return this;
    }

    public Transaction set(DocumentReference documentRef, Object data, SetOptions options) {
        writes.add(documentRef.writeFor(data, options));
        return this;
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        writes.add(documentRef.updateWrite(data));
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        writes.add(documentRef.updateWrite(DocumentReference.pairs(field, value, moreFieldsAndValues)));
        return this;
    }

    public Transaction delete(DocumentReference documentRef) {
        writes.add(new FirebaseFirestore.Write(documentRef.getPath(), FirebaseFirestore.Write.DELETE, null, null));
        return this;
    }
}
