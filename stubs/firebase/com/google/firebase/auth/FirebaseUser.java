// Stand-in for Firebase Auth's FirebaseUser: the signed-in account of the in-memory auth service.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** The account's current address; null for an account made without one (a guest). */
    public String getEmail() {
        return auth.emailOf(uid);
    }

    public boolean isAnonymous() {
        return getEmail() == null;
    }

    public String getProviderId() {
        return "firebase";
    }

    /** Fails with FirebaseAuthRecentLoginRequiredException when the sign-in is not recent. */
    public Task<Void> updateEmail(String email) {
        return auth.updateEmail(uid, email);
    }

    /** Fails with FirebaseAuthRecentLoginRequiredException when the sign-in is not recent. */
    public Task<Void> delete() {
        return auth.deleteUser(uid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FirebaseUser && ((FirebaseUser) o).uid.equals(uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return "FirebaseUser{" + uid + "}";
    }
}
