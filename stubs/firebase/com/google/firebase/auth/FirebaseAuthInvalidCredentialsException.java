// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: thrown for a malformed email, a wrong password or a bad credential.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String code, String message) {
        super(code, message);
    }
}
