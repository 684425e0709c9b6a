// Stand-in for Cloud Firestore's read source; the in-memory store is cache and server at once.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT, SERVER, CACHE
}
