// Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException: thrown for a sensitive change long after sign-in.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthInvalidUserException {
    public FirebaseAuthRecentLoginRequiredException(String code, String message) {
        super(code, message);
    }
}
