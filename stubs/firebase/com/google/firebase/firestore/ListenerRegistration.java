// Stand-in for Cloud Firestore's listener handle: remove() stops further snapshots.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
