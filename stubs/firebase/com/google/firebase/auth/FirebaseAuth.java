// Stand-in for Firebase Auth: a sign-in service whose accounts are held in memory, so the app runs offline.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * One account list per FirebaseApp. Accounts come from sign-up, from an email link or a Google
 * credential (made on first use, as the service does), or from the backend's temporary users.
 * An account made by an email link, a Google credential or as a guest gets its player document
 * players/{uid}, as the backend makes it for a new account; the app itself never signs up with a
 * password (its password form only signs in), so that sign-up makes none.
 * Auth state listeners are called on the main looper when added and after each sign-in or out.
 */
public class FirebaseAuth {
    /** Called on the main thread when added and whenever a user signs in or out. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    /** Email change and account deletion need a sign-in at most this old, as the service asks. */
    private static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Object, FirebaseAuth> INSTANCES = new WeakHashMap<>();
    private static final Object NO_APP = new Object();

    private static final class Account {
        final String uid;
        String email;
        String password;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }

    private final String projectId;
    /** The app whose Firestore holds the players; null before FirebaseApp.initializeApp. */
    private final FirebaseApp app;
    private final Map<String, Account> accounts = new HashMap<>();
    /** Deleted accounts, kept so that the backend's restoreUser can bring one back. */
    private final Map<String, Account> deleted = new HashMap<>();
    /** One-time codes of the sign-in links sent, with the address each was sent to. */
    private final Map<String, String> linkCodes = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;
    private long signInTime;
    private Handler mainHandler;

    private FirebaseAuth(String projectId, FirebaseApp app) {
        this.projectId = projectId;
        this.app = app;
    }

    public static FirebaseAuth getInstance() {
        try {
            return getInstance(FirebaseApp.getInstance());
        } catch (IllegalStateException e) {
            return instanceFor(NO_APP, "demo-project");
        }
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return instanceFor(app, app.getOptions().getProjectId());
    }

    private static synchronized FirebaseAuth instanceFor(Object key, String projectId) {
        FirebaseAuth auth = INSTANCES.get(key);
        if (auth == null) {
            auth = new FirebaseAuth(projectId == null ? "demo-project" : projectId, key instanceof FirebaseApp ? (FirebaseApp) key : null);
            INSTANCES.put(key, auth);
        }
        return auth;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The signed-in user's uid, or null when nobody is signed in. */
    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        synchronized (this) {
            if (currentUser == null) {
                return;
            }
            currentUser = null;
        }
        notifyListeners();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (this) {
            if (!isEmail(email)) {
                return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
            }
            if (password == null || password.length() < 6) {
                return failed(new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"));
            }
            if (findByEmail(email) != null) {
                return failed(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
            }
            Account account = new Account(newUid(), email, password);
            accounts.put(account.uid, account);
            return signIn(account);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (this) {
            if (!isEmail(email)) {
                return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
            }
            Account account = findByEmail(email);
            if (account == null) {
                return failed(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
            }
            if (account.password == null || !account.password.equals(password)) {
                return failed(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
            }
            return signIn(account);
        }
    }

    /**
     * Accepts a Google credential whose ID token names an email (the token's payload is read,
     * not verified: there is no Google here to check it) and signs into that address's account.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        synchronized (this) {
            String email = null;
            try {
                String[] parts = credential.idToken.split("\\.");
                String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
                email = new JSONObject(payload).optString("email", null);
            } catch (Exception e) {
                // handled below as an invalid credential
            }
            if (!isEmail(email)) {
                return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired."));
            }
            return signIn(findOrCreate(email));
        }
    }

    /** True for a sign-in link (mode=signIn with a code), also when wrapped in a "link" parameter. */
    public boolean isSignInWithEmailLink(String link) {
        return linkCode(link) != null;
    }

    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        synchronized (this) {
            String code = linkCode(link);
            String sentTo = code == null ? null : linkCodes.get(code);
            if (sentTo == null || email == null || !sentTo.equalsIgnoreCase(email.trim())) {
                return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_ACTION_CODE", "The action code is invalid. This can happen if the code is malformed, expired, or has already been used."));
            }
            linkCodes.remove(code);
            return signIn(findOrCreate(sentTo));
        }
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (this) {
            if (!isEmail(email)) {
                return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
            }
            if (findByEmail(email) == null) {
                return failed(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
            }
            return Tasks.forResult(null);
        }
    }

    // ---- server side, used by the Cloud Functions stand-in ----

    /** Makes a one-time sign-in link for the address, as the backend mails it. */
    public synchronized String createSignInLink(String email) {
        String code = newUid();
        linkCodes.put(code, email.trim());
        return Uri.parse("https://" + projectId + ".firebaseapp.com/__/auth/action").buildUpon()
                .appendQueryParameter("mode", "signIn")
                .appendQueryParameter("oobCode", code)
                .appendQueryParameter("lang", "en")
                .build().toString();
    }

    /** Makes an account with no address (a guest) and returns its uid. */
    public synchronized String createTemporaryUser() {
        return newPlayer(null).uid;
    }

    /** The uid of the account with this address, or null. */
    public synchronized String findUidByEmail(String email) {
        Account account = findByEmail(email);
        return account == null ? null : account.uid;
    }

    /** The address of the account, or null for a guest or an unknown uid. */
    public synchronized String emailOfUser(String uid) {
        return emailOf(uid);
    }

    /** Gives an existing account an address, e.g. when a guest claims its sessions. */
    public synchronized void setEmail(String uid, String email) throws FirebaseAuthException {
        Account account = accounts.get(uid);
        if (account == null) {
            throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        checkFreeEmail(uid, email);
        account.email = email.trim();
    }

    /** Brings back a deleted account if uid and address match it; false if there is none. */
    public synchronized boolean restoreUser(String uid, String email) {
        Account account = deleted.get(uid);
        if (account == null || account.email == null || !account.email.equalsIgnoreCase(email) || findByEmail(email) != null) {
            return false;
        }
        deleted.remove(uid);
        accounts.put(uid, account);
        return true;
    }

    // ---- internals ----

    synchronized String emailOf(String uid) {
        Account account = accounts.get(uid);
        return account == null ? null : account.email;
    }

    Task<Void> updateEmail(String uid, String email) {
        synchronized (this) {
            try {
                checkRecentLogin(uid);
                if (!isEmail(email)) {
                    throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
                }
                setEmail(uid, email);
                return Tasks.forResult(null);
            } catch (FirebaseAuthException e) {
                return failed(e);
            }
        }
    }

    Task<Void> deleteUser(String uid) {
        synchronized (this) {
            try {
                checkRecentLogin(uid);
            } catch (FirebaseAuthException e) {
                return failed(e);
            }
            deleted.put(uid, accounts.remove(uid));
            currentUser = null;
        }
        notifyListeners();
        return Tasks.forResult(null);
    }

    private void checkRecentLogin(String uid) throws FirebaseAuthException {
        if (!accounts.containsKey(uid)) {
            throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (currentUser == null || !currentUser.getUid().equals(uid) || System.currentTimeMillis() - signInTime > RECENT_LOGIN_MILLIS) {
            throw new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN", "This operation is sensitive and requires recent authentication. Log in again before retrying this request.");
        }
    }

    private void checkFreeEmail(String uid, String email) throws FirebaseAuthException {
        Account other = findByEmail(email);
        if (other != null && !other.uid.equals(uid)) {
            throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
    }

    private Account findByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (account.email != null && account.email.equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    private Account findOrCreate(String email) {
        Account account = findByEmail(email);
        return account == null ? newPlayer(email.trim()) : account;
    }

    /**
     * Makes an account without password and its player document, holding what the app reads of a
     * new player: when it was created and its address (none for a guest).
     */
    private Account newPlayer(String email) {
        Account account = new Account(newUid(), email, null);
        accounts.put(account.uid, account);
        Map<String, Object> player = new HashMap<>();
        player.put("created", System.currentTimeMillis());
        if (email != null) {
            player.put("email", email);
        }
        (app == null ? FirebaseFirestore.getInstance() : FirebaseFirestore.getInstance(app)).document("players/" + account.uid).set(player);
        return account;
    }

    private Task<AuthResult> signIn(Account account) {
        FirebaseUser user = new FirebaseUser(this, account.uid);
        currentUser = user;
        signInTime = System.currentTimeMillis();
        notifyListeners();
        return Tasks.forResult(() -> user);
    }

    private static String linkCode(String link) {
        if (link == null) {
            return null;
        }
        Uri uri = Uri.parse(link);
        if (uri.isOpaque()) {
            return null;
        }
        String code = uri.getQueryParameter("oobCode");
        if ("signIn".equals(uri.getQueryParameter("mode")) && code != null) {
            return code;
        }
        String inner = uri.getQueryParameter("link");
        return inner == null || inner.equals(link) ? null : linkCode(inner);
    }

    private static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    private static String newUid() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    private static <T> Task<T> failed(Exception e) {
        return Tasks.forException(e);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(() -> listener.onAuthStateChanged(this));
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

    @Override
    public String toString() {
        return "FirebaseAuth{" + projectId + ", user=" + currentUser + "}";
    }
}
