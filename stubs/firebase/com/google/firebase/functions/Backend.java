// Stand-in for the app's Cloud Functions backend: each callable the app uses, done on the Auth and Firestore stand-ins.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A registry of function name to handler. Data operations are done for real; what would send
 * mail or a push is recorded in {@link #getSent()} and answered as sent; the subscription check
 * and the free-ball order always refuse, as no purchase can be verified here. An unknown name
 * fails with NOT_FOUND, as the service answers.
 */
public class Backend {
    /** The link the app recognises as a friend invitation. */
    static final String INVITE_LINK = "https://hoops.example/pages/invite";

    interface Handler {
        Object handle(Map<String, Object> data, String uid) throws FirebaseFunctionsException;
    }

    private final FirebaseAuth auth;
    private final FirebaseFirestore db;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<Map<String, Object>> sent = new CopyOnWriteArrayList<>();

    Backend(FirebaseApp app) {
        auth = app == null ? FirebaseAuth.getInstance() : FirebaseAuth.getInstance(app);
        db = app == null ? FirebaseFirestore.getInstance() : FirebaseFirestore.getInstance(app);
        handlers.put("sendSignInLink2", this::sendSignInLink);
        handlers.put("restoreUser", this::restoreUser);
        handlers.put("getUserByBall", this::getUserByBall);
        handlers.put("createTempUser", this::createTempUser);
        handlers.put("linkTempUser", this::linkTempUser);
        handlers.put("sendInvite", this::sendInvite);
        handlers.put("inviteLink", this::inviteLink);
        handlers.put("shareSession", this::shareSession);
        handlers.put("sendNotification", this::sendNotification);
        handlers.put("sendPasswordResetLink", this::sendPasswordResetLink);
        handlers.put("wsExtractByWeek", this::wsExtractByWeek);
        handlers.put("resetFingerprint", this::resetFingerprint);
        handlers.put("recoverFingerprint", this::recoverFingerprint);
        handlers.put("checkBoldSubscriptionWithEmail", this::checkBoldSubscriptionWithEmail);
        handlers.put("requestNewBall", this::requestNewBall);
        handlers.put("createMeAgainstTheWorldNetwork", this::createMeAgainstTheWorldNetwork);
    }

    /** The mails and pushes the functions were asked to send, oldest first. */
    public List<Map<String, Object>> getSent() {
        return Collections.unmodifiableList(sent);
    }

    @SuppressWarnings("unchecked")
    Object invoke(String name, Object data) throws FirebaseFunctionsException {
        Handler handler = handlers.get(name);
        if (handler == null) {
            throw new FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND, null);
        }
        FirebaseUser user = auth.getCurrentUser();
        // Unlike a Cloud Functions callable, which hands the function whatever value was sent, any
        // data that is not a map reaches the handler as an empty map.
        Map<String, Object> args = data instanceof Map ? (Map<String, Object>) data : new HashMap<>();
        return handler.handle(args, user == null ? null : user.getUid());
    }

    // ---- sign-in and accounts ----

    private Object sendSignInLink(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        String email = requireString(data, "email");
        record("signInLink", email, auth.createSignInLink(email));
        return null;
    }

    private Object restoreUser(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        String restoreUid = requireString(data, "uid");
        if (!auth.restoreUser(restoreUid, requireString(data, "email"))) {
            throw error(FirebaseFunctionsException.Code.NOT_FOUND, "No deleted account matches this user and email");
        }
        return map("uid", restoreUid);
    }

    /** The addresses of the players who used the ball in a session, one map per address. */
    private Object getUserByBall(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        String mac = requireString(data, "mac");
        Set<String> owners = new LinkedHashSet<>();
        for (DocumentSnapshot session : result(db.collection("sessions").whereArrayContains("indices.equipments", mac).get()).getDocuments()) {
            if (session.getString("owner") != null) {
                owners.add(session.getString("owner"));
            }
        }
        List<Object> emails = new ArrayList<>();
        for (String owner : owners) {
            String email = emailOf(owner);
            if (email != null) {
                emails.add(map("email", email));
            }
        }
        return emails;
    }

    private Object createTempUser(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        requireUser(uid);
        return map("uid", auth.createTemporaryUser());
    }

    /** Gives the temporary (guest) account the address, so signing in with it opens that account. */
    private Object linkTempUser(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        String email = requireString(data, "email");
        String tempUid = requireString(data, "uid");
        try {
            auth.setEmail(tempUid, email);
        } catch (FirebaseAuthUserCollisionException e) {
            throw error(FirebaseFunctionsException.Code.ALREADY_EXISTS, e.getMessage());
        } catch (FirebaseAuthException e) {
            throw error(FirebaseFunctionsException.Code.NOT_FOUND, e.getMessage());
        }
        return map("uid", tempUid);
    }

    private Object sendPasswordResetLink(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        String email = emailOf(requireUser(uid));
        if (email == null) {
            throw error(FirebaseFunctionsException.Code.FAILED_PRECONDITION, "The account has no email address");
        }
        record("passwordReset", email, null);
        return null;
    }

    // ---- friends, invitations, notifications ----

    /**
     * With a playerId, invites that player: the invitee's invites and the inviter's pending get
     * an entry for each other, and the invitee is notified. With an email, mails an invitation.
     */
    private Object sendInvite(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        requireUser(uid);
        Object playerId = data.get("playerId");
        if (playerId != null) {
            long now = System.currentTimeMillis();
            DocumentReference invitee = db.document("players/" + playerId);
            if (!result(invitee.get()).exists()) {
                throw error(FirebaseFunctionsException.Code.NOT_FOUND, "No such player");
            }
            check(invitee.update("invites." + uid, now));
            check(db.document("players/" + uid).set(map("pending", map(playerId.toString(), now)), SetOptions.merge()));
            record("invite", playerId.toString(), null);
        } else {
            record("invite", requireString(data, "email"), INVITE_LINK);
        }
        return null;
    }

    private Object inviteLink(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        requireUser(uid);
        return INVITE_LINK;
    }

    private Object shareSession(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        requireUser(uid);
        String email = requireString(data, "email");
        String sessionId = requireString(data, "sessionId");
        if (!result(db.document("sessions/" + sessionId).get()).exists()) {
            throw error(FirebaseFunctionsException.Code.NOT_FOUND, "No such session");
        }
        record("shareSession", email, sessionId);
        return null;
    }

    private Object sendNotification(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        requireUser(uid);
        Map<String, Object> push = new HashMap<>(data);
        push.put("kind", "notification");
        push.put("from", uid);
        sent.add(push);
        return null;
    }

    // ---- statistics ----

    /**
     * The player's shots of this week (Monday 00:00 local time until now, or since/until in
     * milliseconds when given), not ignored, of the given module if any, aggregated by metric:
     * "makes" counts made shots, "attempts" counts all, any other names a numeric shot field
     * to sum. Answers [{"agg": value}].
     */
    private Object wsExtractByWeek(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        requireUser(uid);
        long since = data.get("since") instanceof Number ? ((Number) data.get("since")).longValue()
                : LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long until = data.get("until") instanceof Number ? ((Number) data.get("until")).longValue() : System.currentTimeMillis();
        Object module = data.get("module");
        String metric = data.get("metric") == null ? "attempts" : data.get("metric").toString();
        Map<String, Object> moduleBySession = new HashMap<>();
        double agg = 0;
        for (DocumentSnapshot shot : result(db.collection("players/" + uid + "/shots").get()).getDocuments()) {
            long date = millis(shot.get("date"));
            if (date < since || date > until || Boolean.TRUE.equals(shot.get("ignored"))) {
                continue;
            }
            if (module != null) {
                String sessionKey = shot.getString("sessionKey");
                if (sessionKey == null) {
                    continue;
                }
                if (!moduleBySession.containsKey(sessionKey)) {
                    moduleBySession.put(sessionKey, result(db.document("sessions/" + sessionKey).get()).get("module"));
                }
                if (!module.equals(moduleBySession.get(sessionKey))) {
                    continue;
                }
            }
            if ("attempts".equals(metric)) {
                agg += 1;
            } else if ("makes".equals(metric)) {
                agg += Boolean.TRUE.equals(shot.get("make")) ? 1 : 0;
            } else if (shot.get(metric) instanceof Number) {
                agg += ((Number) shot.get(metric)).doubleValue();
            }
        }
        List<Object> rows = new ArrayList<>();
        rows.add(map("agg", agg));
        return rows;
    }

    // ---- shooter profile ("fingerprint") ----

    /** Sets the player's model files aside under fingerprintRecovery, so a new profile is learnt. */
    private Object resetFingerprint(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        DocumentReference player = ownPlayer(data, uid);
        Object modelFiles = result(player.get()).get("modelFiles");
        if (modelFiles == null) {
            throw error(FirebaseFunctionsException.Code.FAILED_PRECONDITION, "The player has no shooter profile to reset");
        }
        check(player.update("fingerprintRecovery", map("modelFiles", modelFiles, "date", System.currentTimeMillis()),
                "modelFiles", FieldValue.delete()));
        return null;
    }

    /** Puts the model files set aside by resetFingerprint back. */
    private Object recoverFingerprint(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        DocumentReference player = ownPlayer(data, uid);
        Object modelFiles = result(player.get()).get("fingerprintRecovery.modelFiles");
        if (modelFiles == null) {
            throw error(FirebaseFunctionsException.Code.NOT_FOUND, "There is no shooter profile to recover");
        }
        check(player.update("modelFiles", modelFiles, "fingerprintRecovery", FieldValue.delete()));
        return null;
    }

    /** Training a shooter-identification network needs the training service, which is not here. */
    private Object createMeAgainstTheWorldNetwork(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        requireUser(uid);
        throw error(FirebaseFunctionsException.Code.UNAVAILABLE, "Model training is not available");
    }

    // ---- purchases: no purchase can be verified here, so these always refuse ----

    private Object checkBoldSubscriptionWithEmail(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        throw error(FirebaseFunctionsException.Code.NOT_FOUND, "No subscription found for this account");
    }

    private Object requestNewBall(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        throw error(FirebaseFunctionsException.Code.FAILED_PRECONDITION, "No free ball is available for this account");
    }

    // ---- helpers ----

    private DocumentReference ownPlayer(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        requireUser(uid);
        String playerId = requireString(data, "playerId");
        if (!playerId.equals(uid)) {
            throw error(FirebaseFunctionsException.Code.PERMISSION_DENIED, "Only the player may change their shooter profile");
        }
        return db.document("players/" + playerId);
    }

    private String emailOf(String uid) {
        return auth.emailOfUser(uid);
    }

    private void record(String kind, String to, Object content) {
        Map<String, Object> message = new HashMap<>();
        message.put("kind", kind);
        message.put("to", to);
        message.put("content", content);
        sent.add(message);
    }

    private static long millis(Object date) {
        if (date instanceof Number) {
            return ((Number) date).longValue();
        }
        if (date instanceof Timestamp) {
            return ((Timestamp) date).toDate().getTime();
        }
        return date instanceof Date ? ((Date) date).getTime() : Long.MIN_VALUE;
    }

    private static String requireUser(String uid) throws FirebaseFunctionsException {
        if (uid == null) {
            throw error(FirebaseFunctionsException.Code.UNAUTHENTICATED, "The function must be called while authenticated");
        }
        return uid;
    }

    private static String requireString(Map<String, Object> data, String key) throws FirebaseFunctionsException {
        Object value = data.get(key);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw error(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "Missing argument: " + key);
        }
        return ((String) value).trim();
    }

    private static <T> T result(Task<T> task) throws FirebaseFunctionsException {
        if (!task.isSuccessful()) {
            throw error(FirebaseFunctionsException.Code.INTERNAL, String.valueOf(task.getException()));
        }
        return task.getResult();
    }

    private static void check(Task<?> task) throws FirebaseFunctionsException {
        result(task);
    }

    private static FirebaseFunctionsException error(FirebaseFunctionsException.Code code, String message) {
        return new FirebaseFunctionsException(message, code, null);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
