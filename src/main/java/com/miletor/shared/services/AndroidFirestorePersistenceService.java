/*
 * Maps entity classes onto Firestore collections and documents, and keeps one cached instance per
 * class and document id so repeated reads share the same object. A class's public static PATH
 * field, with `$`-placeholders filled from identifier segments or an args map, gives the document
 * location. Reads go query → document snapshots → getAll → per-id get, which either reuses a
 * cached EntityBase or creates, caches and loads one through its ref. Writes go through
 * storeInternal, whose completion callback depends on a connectivity flag. That flag is refreshed
 * every second by a probe task that init schedules, and init must run before any read or write
 * because it sets up the Firestore handle.
 */
package com.miletor.shared.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.miletor.shared.model.Entity;
import com.miletor.shared.model.Identifiable;
import com.miletor.shared.model.Location;
import com.miletor.shared.model.firebase.EntityBase;
import com.miletor.shared.model.firebase.Player;
import com.miletor.shared.model.firebase.PojoBase;
import com.miletor.shared.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.net.ssl.HttpsURLConnection;

import com.firebase.geofire.GeoFireUtils;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQueryBounds;

/**
 * Passes itself to each EntityBase it creates via setDelegate, so entities route their loads and
 * stores back here.
 */
public class AndroidFirestorePersistenceService extends AbstractPersistenceService implements EntityBase.Delegate {
    private final static String TAG = AndroidFirestorePersistenceService.class.getSimpleName();
    protected AndroidFirestorePersistenceService() {
        super();
    }

    /**
     * Android context used only by the connectivity probe to reach the ConnectivityManager, so it
     * must be set before init schedules that probe.
     */
    Context ctx;

    /**
     * Handed to setEventService in init, so it must be assigned before init is called.
     */
    AndroidEventService androidEventService;
    /**
     * Stays null until init runs; newInstance, storeAll and the uncached branch of get all
     * dereference it.
     */
    FirebaseFirestore db;
    /**
     * Supplies the signed-in user id for getCurrentPlayer; it must be set before either
     * getCurrentPlayer overload is called.
     */
    Delegate delegate;

    /**
     * Exposed through getDependencyRequests and emptied together with the cache on logout.
     */
    final Map<String, Set<String> > dependencyRequests = new HashMap<>();

    /**
     * Two-level cache: resolved entity class, then last identifier segment (document id), then the
     * shared instance; filled by newInstance and get, emptied by onLogout.
     */
    Map<Class<? extends Entity>, Map<String, Entity> > cache = new HashMap<>();


    public static interface Delegate {
        public String getCurrentUserId();
    }

    @Override
    public Map<String, Set<String>> getDependencyRequests() {
        return dependencyRequests;
    }

    public void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }


    /**
     * Written only by the probe task's run and read by storeInternal to decide whether to wait for
     * the write task before reporting success.
     */
    boolean isConnected = false;

    /**
     * Background probe that first asks Android for an active network and then confirms real
     * reachability with an HTTPS request, publishing only changes to the outer flag.
     */
    private class CheckConnectionTask implements Runnable {

        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }

        private long lastCheckedTimestamp = 0;
        private boolean lastStatus = false;
        /**
         * Returns false at once when Android reports no connected network; otherwise reuses the
         * last probe result unless it is older than 1500 ms.
         */
        public boolean hasActiveInternetConnection() {
            if (!isNetworkAvailable()) {
                Log.d(TAG, "No network available!");
                return false;
            }
            // With run scheduled every 1 s, ticks at 0 s, 1 s and 2 s probe, reuse, probe (gaps of
            // 1000 ms fall under the 1500 ms window, 2000 ms does not), so roughly every other
            // tick hits the network.
            if (System.currentTimeMillis() - lastCheckedTimestamp > 1500) {
                try {
                    int timeoutMs = 1500;
                    URL url = new URL("https://www.google.com");
                    HttpsURLConnection urlc = (HttpsURLConnection) url.openConnection();
                    urlc.setRequestProperty("User-Agent", "Test");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(timeoutMs);
                    urlc.connect();
                    // Only status 200 counts as connected; a redirect or error status stores
                    // false.
                    lastStatus = (urlc.getResponseCode() == 200);
                    urlc.disconnect();
                    lastCheckedTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "Error checking internet connection", e);
                    // A failed probe leaves lastCheckedTimestamp unchanged, so the next tick tries
                    // the network again instead of reusing the old status.
                    return false;
                }
            }
            return lastStatus;
        }

        @Override
        public void run() {
            // The local variable shadows the outer field, which is why the comparison and the
            // assignment below go through the outer-instance reference.
            boolean isConnected = hasActiveInternetConnection();
            // Skips the write and the log when nothing changed, so the log records only
            // transitions.
            if (isConnected == AndroidFirestorePersistenceService.this.isConnected) {
                return;
            }

            AndroidFirestorePersistenceService.this.isConnected = isConnected;
            Log.d(TAG, "Has connection: " + isConnected);
        }
    }

    CheckConnectionTask checkConnectionTask = new CheckConnectionTask();

    /**
     * A single thread runs the blocking probe, keeping the network call off the calling thread.
     */
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    /**
     * Must be called once before any read or write: it wires the event service, sets db and starts
     * the connectivity probe with no initial delay.
     */
    public void init() {
        setEventService(androidEventService);
        db = FirebaseFirestore.getInstance();
        executor.scheduleAtFixedRate(checkConnectionTask, 0, 1L, TimeUnit.SECONDS);
    }

    /**
     * Turns one [field, condition, value] triple into a Firestore filter or ordering on the given
     * query; any other length throws UnsupportedOperationException. Example: {"tags", "contains",
     * "red"} yields query.whereArrayContains("tags", "red").
     */
    Query appendQuery(Query query, Object[] clause) {
        if ( clause.length != 3 ) {
            throw new UnsupportedOperationException("clause: " + Arrays.toString(clause) + " must have only 3 params");
        }

        String field = (String) clause[0];
        String condition = (String) clause[1];

        switch ( condition ) {
            // Both "=" and "contains" produce an array-membership filter; plain equality needs
            // "==".
            case "=":
            case "contains":
                return query.whereArrayContains(field, clause[2]);
            case ">=":
                return query.whereGreaterThanOrEqualTo(field, clause[2]);
            case ">":
                return query.whereGreaterThan(field, clause[2]);
            case "<":
                return query.whereLessThan(field, clause[2]);
            case "<=":
                return query.whereLessThanOrEqualTo(field, clause[2]);
            case "==":
                return query.whereEqualTo(field, clause[2]);
            // For "order" the third element must be a Query.Direction, not a string, or the cast
            // throws ClassCastException.
            case "order":
                return query.orderBy(field, (Query.Direction )clause[2]);
            default:
                throw new UnsupportedOperationException("clause: " + Arrays.toString(clause) + " has condition '"
                        + clause[1] + "' which is not supported");
        }
    }

    /**
     * Each condition factory returns a lambda cast to FirestoreCondition so the query-building get
     * can cast it back and apply it, so only conditions created by this class can be passed there.
     */
    @Override
    public <T> PersistenceService.Condition arrayContains(String field, Comparable<T> value) {
        return (FirestoreCondition) (query) -> query.whereArrayContains(field, value);
    }

    /**
     * Converts provided path for stored data into Firebase collection path + document representing the pojo data.
     * For example <br/>
     * model.Player -> PATH -> players<br/>
     * getPath("user123", "players", new HashMap<>()) -> Path("players", "user123")<br/>
     * Certain data needs to be a field of another pojo data. For example in
     * public class Base {...}<br/>
     * public class Level1 extends Base {<br/>
     *     public static final String PATH = "players/$playerID/level1";<br/>
     *     ...<br/>
     * }<br/>
     * public class Level2 extends Base {<br/>
     *     public static final String PATH = "players/$playerID/level1/$level1ID/level2";
     *     ...<br/>
     * }<br/>
     * @param identifier - full identifier of the pojo; if null, the last data model is interpreted as a collection
     * @param classPathVar - path to the data which may have placeholders to be replaced by values from args
     * @param args - args containing values for placeholders in the path which start with a $ sign
     * @return path Path object which contains the path targeting a collection and a corresponding document; if the
     * identifier is null, the document part is null.
     */
    protected Path getPath(String identifier, String classPathVar, Map<String, String> args) {
        // Without an identifier only the collection path is resolved, from the args map, and the
        // document part stays null, which newInstance treats as "create a new auto-id document".
        if (identifier == null) {
            return new Path(populatePrefix(classPathVar, args),
                    null);
        }
        // Example: identifier "p1/l1/l2" with PATH "players/$playerID/level1/$level1ID/level2"
        // gives document id "l2" and prefix "players/p1/level1/l1/level2".
        String[] slashes = identifier.split("/");
        String documentId = slashes[slashes.length - 1];
        // A single-segment identifier fills placeholders from args; a multi-segment one fills them
        // positionally from its leading segments and ignores args.
        String path = slashes.length == 1 ? populatePrefix(classPathVar, args)
                : populatePrefix(classPathVar, Arrays.copyOf(slashes, slashes.length - 1 ));
        Path result = new Path(path, documentId);

        return result;
    }


    /**
     * A collection path (prefix) plus an optional document id (suffix).
     */
    static class Path {
        String prefix;
        String suffix;

        public Path(String prefix, String suffix) {
            this.prefix = prefix;
            this.suffix = suffix;
        }

        /**
         * Returns null unless both parts are present, so callers check suffix before using it as a
         * document path.
         */
        String get() {
            if ( (prefix == null) || (suffix == null) )
                return null;

            return prefix + "/" +  suffix;
        }
    }


    /**
     * Overwrites the odd-indexed segments in order, relying on placeholders sitting at every
     * second position of PATH. Example: "players/$playerID/level1" with ["p1"] sets index 1 and
     * returns "players/p1/level1".
     */
    protected String populatePrefix(String classPathVar, String[] data) {
        String[] pathVal = classPathVar.split("/");
        for (int i = 0; i < data.length; i++) {
            pathVal[i * 2 + 1] = data[i];
        }
        return String.join("/", pathVal);
    }


    /**
     * Each key is replaced literally, so keys must include the leading `$`; a key not found in the
     * path throws IllegalArgumentException. Example: {"$playerID": "p1"} turns
     * "players/$playerID/level1" into "players/p1/level1".
     */
    protected String populatePrefix(String classPathVar, Map<String, String> data) {
        if ( data != null ) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if ( classPathVar.contains(entry.getKey())) {
                    classPathVar = classPathVar.replace(entry.getKey(), entry.getValue());
                } else {
                    throw new IllegalArgumentException("Unnecessary argument " + entry.getKey() + ": " + entry.getValue()
                    + " provided for path " + classPathVar);
                }
            }
        }

        // Any `$` left after substitution means a placeholder had no value, so it throws instead
        // of returning a partial path.
        if ( classPathVar.contains("$"))
            throw new IllegalArgumentException( "Not enough arguments provided for path " + classPathVar );
        return classPathVar;
    }


    /**
     * Synchronous lookup of the signed-in user's Player; returns null when the delegate has no
     * user id, and otherwise returns the cached or newly loading instance.
     */
    @Override
    public Player getCurrentPlayer() {
        if ( delegate.getCurrentUserId() == null )
            return null;

        return get(delegate.getCurrentUserId(), Player.class);
    }

    @Override
    public void getCurrentPlayer(Callback<com.miletor.shared.model.Player> cb) {
        // With no signed-in user the callback still fires, with an empty list, so callers are
        // always answered.
        if ( delegate.getCurrentUserId() == null ) {
            cb.onCompleted(Collections.emptyList());
            return;
        }

        get(delegate.getCurrentUserId(), com.miletor.shared.model.Player.class, cb);
    }

    /**
     * Lets a condition carry its own query transformation while still being the generic Condition
     * type of the interface.
     */
    public interface FirestoreCondition extends Condition, QueryModifier {}

    @Override
    public <T> PersistenceService.Condition equalTo(String field, Comparable<T> value) {
        return (FirestoreCondition) (query) -> query.whereEqualTo(field, value);
    }

    @Override
    public <T> PersistenceService.Condition lessThan(String field, Comparable<T> value) {
        return (FirestoreCondition) (query) -> query.whereLessThan(field, (Comparable < ?> ) value);

    }

    @Override
    public <T> PersistenceService.Condition lessThanOrEqualTo(String field, Comparable<T> value) {
        return (FirestoreCondition) (query) -> query.whereLessThanOrEqualTo(field, (Comparable < ?> ) value);
    }

    @Override
    public <T> PersistenceService.Condition greaterThan(String field, Comparable<T> value) {
        return (FirestoreCondition) (query) -> query.whereGreaterThan(field, (Comparable < ?> ) value);
    }

    @Override
    public <T> PersistenceService.Condition greaterThanOrEqualTo(String field, Comparable<T> value) {
        return (FirestoreCondition) (query) -> query.whereGreaterThanOrEqualTo(field, (Comparable < ?> ) value);
    }

    /**
     * Common hook that the query-building get uses to apply both conditions and options to a
     * Firestore query in turn.
     */
    interface QueryModifier {
        Query applyTo(Query query);
    }

    public interface FirestoreOption extends Option, QueryModifier {}

    /**
     * Maps the descending flag to Firestore's sort direction; like conditions, the result must
     * stay a FirestoreOption to be applied.
     */
    @Override
    public Option sort(String field, boolean descending) {
        return (FirestoreOption) (query) -> query.orderBy(field, descending ? Query.Direction.DESCENDING : Query.Direction.ASCENDING);
    }

    /**
     * Caps the number of documents the query returns.
     */
    @Override
    public Option limit(int limit) {
        return (FirestoreOption) (query) -> query.limit(limit);
    }

    /**
     * Reads the class's public static PATH by reflection and treats it as a collection path, so it
     * must contain no placeholders; a missing field becomes UnsupportedOperationException.
     */
    protected CollectionReference getCollectionReference(Class<?> pojo) {
        try {
            Class<?> c = pojo;
            String path = c.getField("PATH").get(c).toString();

            return FirebaseFirestore.getInstance().collection(path);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new UnsupportedOperationException(pojo.getSimpleName() + " does not have PATH defined", e);
        }

    }

    @Override
    public <T extends Entity> void get(Class<T> cls, List<Condition> conditions, List<Option> options,
                                             Callback<T> cb) {
        get(cls, conditions, options, false, false, cb);
    }

    /**
     * Applies every condition and then every option in list order on top of the collection
     * reference, then runs the query; any Condition or Option from another implementation fails
     * the cast.
     */
    public <T extends Entity> void get(Class<T> cls, List<Condition> conditions, List<Option> options,
                                             boolean serverOnly, boolean shallow, Callback<T> cb) {
        Query query = getCollectionReference(cls);
        for (Condition condition: conditions) {
            FirestoreCondition firestoreCondition = (FirestoreCondition ) condition;
            query = firestoreCondition.applyTo(query);
        }

        for (Option option: options) {
            FirestoreOption firestoreOption = (FirestoreOption ) option;
            query = firestoreOption.applyTo(query);
        }

        get(cls, query, serverOnly, shallow, cb);
    }


    /**
     * The string is split on single spaces into one clause, so the value reaches Firestore as a
     * String and cannot itself contain spaces.
     */
    @Override
    // query is a single clause in the format "field condition value"
    public <T extends Entity> void get(Class<T> pojo, String query, Callback<T> cb) {
        get(pojo, new Object[][] { query.split(" ")}, cb);
    }

    // query is in the format [ [ field1, condition, value1], ...]
    public <T extends Entity> void get(Class<T> pojo, Object[][] query, Callback<T> cb) {
        get(pojo, query, false, true, cb);
    }

    // query is in the format [ [ field1, condition, value1], ...]
    public <T extends Entity> void get(Class<T> pojo, Object[][] query, boolean serverOnly, boolean shallow,  Callback<T> cb) {
        // Builds the query from clause triples via appendQuery, in array order, on the collection
        // named by PATH.
        try {
            Class<?> c = pojo;
            String path = c.getField("PATH").get(c).toString();

            CollectionReference reference = FirebaseFirestore.getInstance().collection(path);
            Query firestoreQuery = reference;

            // Add the conditions with the query
            for (Object[] clause: query) {
                // An unsupported condition or a clause of the wrong length throws here, before any
                // network call.
                firestoreQuery = appendQuery(firestoreQuery, clause);
            }

            get(pojo, firestoreQuery, serverOnly, shallow, cb);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new UnsupportedOperationException(pojo.getSimpleName() + " does not have PATH defined", e);
        }
    }


    /**
     * Runs the query once and hands the document ids together with their snapshots to getAll,
     * keeping both lists in the same order so index i refers to the same document.
     */
    public <T extends Entity> void get(Class<T> pojo, Query firestoreQuery, boolean serverOnly, boolean shallow, Callback<T> cb) {
        firestoreQuery.get().addOnCompleteListener((task) -> {
            if (task.isSuccessful()) {
                List<DocumentSnapshot > documents = task.getResult().getDocuments();
                getAll(documents.stream().map(DocumentSnapshot::getId).collect(Collectors.toList()), pojo, null, documents,
                        serverOnly, shallow, cb);
            } else {
                Log.w(TAG, "Error getting documents.", task.getException());
                // A failed query is reported as an empty result rather than as an error.
                cb.onCompleted(Collections.emptyList());
            }
        });
    }


    /**
     * Defaults to serverOnly false.
     */
    @Override
    public <T extends Entity> void get(Class<T> pojo, Location location, Integer radiusInMeters, Callback<T> callback) {
        get(pojo, location, radiusInMeters, false, callback);
    }

    /**
     * Geo radius search: requires a "geohash" field and a "location" GeoPoint on each document,
     * and passes the matching documents on to getAll with shallow false.
     */
    public <T extends Entity> void get(Class<T> pojo, Location location, Integer radiusInMeters,
                                             boolean serverOnly, Callback<T> callback) {
        try {
            // Throws UnsupportedOperationException unless a class with the same simple name exists
            // in the Firestore model package.
            Class.forName("com.miletor.shared.model.firebase." + pojo.getSimpleName());
            Class<?> c = pojo;
            String path = c.getField("PATH").get(c).toString();

            CollectionReference reference = FirebaseFirestore.getInstance().collection(path);
            // Geohash range queries need ordering by the hash so that startAt/endAt select a
            // contiguous range of hashes.
            Query firestoreQuery = reference.orderBy("geohash");
            GeoLocation center = new GeoLocation(location.getLatitude(), location.getLongitude());
            // Each item in 'bounds' represents a startAt/endAt pair. We have to issue
            // a separate query for each pair.
            List<GeoQueryBounds> bounds = GeoFireUtils.getGeoHashQueryBounds(center, radiusInMeters);
            // One task per bound is collected so that all of them can be awaited together.
            List<Task<QuerySnapshot>> tasks = new ArrayList<>();
            for (GeoQueryBounds b : bounds) {
                Query q = firestoreQuery.startAt(b.startHash).endAt(b.endHash);

                tasks.add(q.get());
            }

            // Runs after every task has finished, successful or not; failed ranges are logged and
            // skipped, so the result may be partial.
            Tasks.whenAllComplete(tasks).addOnCompleteListener(t -> {
                List<DocumentSnapshot > matchingDocs = new ArrayList<>();
                for (Task<QuerySnapshot> task : tasks) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Error getting documents.", task.getException());
                        continue;
                    }
                    List<DocumentSnapshot > snapshots = task.getResult().getDocuments();
                    for (DocumentSnapshot document : snapshots) {
                        GeoPoint docLocation = document.getGeoPoint("location");
                        double lat = docLocation.getLatitude();
                        double lng = docLocation.getLongitude();

                        GeoLocation docLatLng = new GeoLocation(lat, lng);
                        double distanceInMeters = GeoFireUtils.getDistanceBetween(docLatLng, center);
                        // Hash ranges cover more area than the circle, so each document is checked
                        // against the exact distance and anything beyond radiusInMeters is
                        // dropped.
                        if (distanceInMeters <= radiusInMeters) {
                            matchingDocs.add(document);
                        }
                    }
                }

                getAll(matchingDocs.stream().map(DocumentSnapshot::getId).collect(Collectors.toList()), pojo, null, matchingDocs,
                        serverOnly, false, callback);
            });

        } catch (IllegalAccessException|NoSuchFieldException e) {
            throw new UnsupportedOperationException(pojo.getSimpleName() + " does not have PATH defined", e);
        } catch (ClassNotFoundException e) {
            throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support " + pojo.getSimpleName(), e);
        }
    }

    /**
     * Writes each pojo to PATH/identifier with merge semantics; the write tasks are not awaited,
     * so true means the writes were issued, not confirmed.
     */
    @Override
    public <T extends Entity> boolean storeAll(Collection<T> pojos, Class<T> cls) {
        try {
            Class<?> c = cls;
            String path = c.getField("PATH").get(c).toString();
            for (T pojo: pojos) {
                // Each pojo must implement Identifiable or the cast fails; PATH is used as-is, so
                // placeholders are not filled here.
                String fullId = (path + "/" + ((Identifiable) pojo).getIdentifier());
                db.document(fullId).set(pojo, SetOptions.merge());
            }
            return true;
        } catch (IllegalAccessException|NoSuchFieldException e) {
            throw new UnsupportedOperationException(cls.getSimpleName() + " does not have PATH defined", e);
        }
    }

    /**
     * Writes an EntityBase to its own document reference; a clean entity writes nothing and
     * returns false without calling the callback.
     */
    @Override
    public boolean storeInternal(Entity entity, Entity.Callback callback) {
        EntityBase base = (EntityBase) entity;
        if ( !base.isDirty() ) {
            return false;
        }

        DocumentReference ref = base.getRef();
        Task<Void> task;
        List<String> updatedFields = base.getUpdatedFields();
        // With no list of changed fields the whole object is merged; otherwise only the listed
        // fields are written.
        if ( updatedFields == null || updatedFields.isEmpty() ) {
            if ( Log.DEBUG )
                Log.d(TAG, "Storing " + entity.getClass().getSimpleName() + ", id: " + ref.getId() + ", path: " + ref.getPath());
            task = ref.set(entity, SetOptions.merge());
        } else {
            if ( Log.DEBUG )
                Log.d(TAG, "Storing " + entity.getClass().getSimpleName() + ", id: " + ref.getId() + ", path: " + ref.getPath() + ", fields: " + updatedFields);
            task = ref.set(entity, SetOptions.mergeFields(updatedFields));
            // Cleared right after the write is issued so the same fields are not sent again on the
            // next store.
            base.getUpdatedFields().clear();
        }

        // When the probe last saw a connection, success is reported from the write task's success
        // listener, so a failed write never calls the callback on this branch.
        if ( isConnected ) {
            task.addOnSuccessListener((t) -> {
                if (Log.DEBUG)
                    Log.d(TAG, ref.getId() + " stored succesfully at " + ref.getPath() + ": " + task.isSuccessful());
                callback.onStored(task.isSuccessful());

            });
        } else {
            // Without a confirmed connection the callback reports true at once instead of waiting
            // on the write task.
            callback.onStored(true);
        }
        // Reports the task's state at the moment of issue, not the final outcome delivered through
        // the callback.
        return task.isSuccessful();
    }

    /**
     * Detaches listeners from every cached EntityBase before dropping the cache, then clears the
     * dependency requests as well.
     */
    public void  onLogout() {
        cache.values().forEach(instances -> instances.values().forEach(entity -> {
            if ( entity instanceof EntityBase )
                ((EntityBase) entity).removeListeners();
        }));

        cache.clear();

        getDependencyRequests().clear();
    }


    @Override
    public boolean remove(Entity entity) {
        // Only EntityBase instances have a document reference; the delete is issued but not
        // awaited, and any other entity returns false.
        if ( entity instanceof EntityBase ) {
            ((EntityBase) entity).getRef().delete();
            return true;
        }
        return false;
    }

    /**
     * Creates an entity for the given class, resolved by simple name in PojoBase's package. Plain
     * PojoBase classes are returned filled with data and are never cached; other classes are bound
     * to a document and cached under their id.
     */
    @Override
    public <T extends Entity> T newInstance(Class<T> cls, String identifier, Map<String, String> args, Map<String, Object> data) {
        try {
            String className = PojoBase.class.getPackage().getName() + "." + cls.getSimpleName();
            Class<?> clazz = Class.forName(className);
            // PojoBase subclasses return before any path or cache work, so they get no document
            // reference and no cache entry.
            if (PojoBase.class.isAssignableFrom(clazz)) {
                PojoBase pojo = (PojoBase ) clazz.newInstance();
                if (data != null) {
                    pojo.putAll(data);
                }

                return (T) pojo;
            }


            T instance = (T) clazz.newInstance();

            // Missing or unused placeholder args throw IllegalArgumentException from
            // populatePrefix.
            Path path = getPath(identifier, cls.getField("PATH").get(cls).toString(), args);
            if ( Log.DEBUG )
                Log.d(TAG, "Creating new instance, path " + path.prefix + ", " + "identifier: " + identifier);

            DocumentReference ref = null;
            // With an identifier the instance points at that exact document; without one a fresh
            // auto-id document in the collection is used, and its generated id becomes the cache
            // key.
            if ( path.suffix != null ) {
                ref = db.document(path.get());
            } else {
                ref = db.collection(path.prefix).document();
                identifier = ref.getId();
            }

            if ( Log.DEBUG )
                Log.d(TAG, "Created document " + cls.getSimpleName() + " with id " + identifier );

            if ( instance instanceof EntityBase ) {
                EntityBase base = (EntityBase ) instance;
                // Initial data, delegate and ref are set on the new instance before the cache
                // check, so if a cached copy wins, this setup applies only to the discarded
                // instance.
                base.setInitialData(data);
                base.setDelegate(this);
                base.withRef(ref, false, true);
            }
            // Keyed by the resolved class, the same key that get uses, so both methods share one
            // map per type.
            Map<String, Entity> instances = cache.computeIfAbsent((Class<? extends Entity>) clazz, k -> new HashMap<>());
            if (instances.containsKey(identifier)) {
                if ( Log.DEBUG )
                    Log.d(TAG, "Using cached version instead of creating a new for " + identifier);
                EntityBase cached = (EntityBase ) instances.get(identifier);
                // When the id is already cached, that object is rebound to the ref and returned,
                // and the freshly created instance is dropped, keeping a single shared instance
                // per id.
                cached.withRef(ref, false, true);

                return (T) cached;
            } else {
                if ( Log.DEBUG )
                    Log.d(TAG, "Putting into cache " + clazz + " id: " + identifier);
                instances.put(identifier, instance);
            }
            return instance;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support " + cls.getSimpleName(), e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes an entity from local data (in memory). Only classes with an empty PATH are
     * created; for classes stored in the database null is returned.
     */
    @Override
    public <T extends Entity> T newPojo(Class<T> cls, Map<String, Object> pojoData) {
        // PATH decides the case: a non-empty PATH means database-backed, so null is returned; an
        // empty one builds the entity in memory. A class without PATH throws RuntimeException.
        boolean storableInDb = true;
        try {
            storableInDb = !cls.getField("PATH").get(cls).toString().isEmpty();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if ( storableInDb ) {
            return null;
        }

        return newInstance(cls, pojoData);
    }

    /**
     * Defaults to refresh false and shallow true, with no callback; the returned instance may
     * still be loading.
     */
    @Override
    public <T extends Entity> T get(String identifier, Class<T> cls, Map<String, String> args) {
        return get(identifier, cls, args, false, true);
    }

    public <T extends Entity> T get(String identifier, Class<T> cls, Map<String, String> args, boolean refresh, boolean shallow) {
        return get(identifier, cls, args, null, refresh, shallow, null);
    }

    /**
     * Callback overloads below forward to the core get with no snapshot; these two let the caller
     * choose refresh and shallow, while the last uses the defaults.
     */
    public <T extends Entity> void get(String identifier, Class<T> cls, boolean refresh, boolean shallow, Callback<T> cb) {
        get(identifier, cls, null, null, refresh, shallow, cb);
    }

    public <T extends Entity> void get(String identifier, Class<T> cls, Map<String, String> args, boolean refresh, boolean shallow, Callback<T> cb) {
        get(identifier, cls, args, null, refresh, shallow, cb);
    }

    // args: arguments corresponding to the placeholders in the provided path (identifier) which start with the dolar sign
    @Override
    public <T extends Entity> void get(String identifier, Class<T> cls, Map<String, String> args, Callback<T> cb) {
        get(identifier, cls, args, null, false, true, cb);
    }

    /**
     * Convenience form with no per-id args and no snapshots.
     */
    public <T extends Entity> void getAll(List<String> identifiers, Class<T> cls, boolean refresh, boolean shallow, Callback<T> cb) {
        getAll( identifiers, cls, null,null, refresh, shallow, cb);
    }

    @Override
    public <T extends Entity> void getAll(List<String> identifiers, Class<T> cls, List<Map<String, String>> args,
                                          Callback<T> cb) {
        getAll(identifiers, cls, args, null, false, true, cb);
    }

    /**
     * Loads several entities in parallel and answers once, with results in input order. When
     * given, args and snapshots are read by the same index as identifiers, so they must be at
     * least as long.
     */
    protected <T extends Entity> void getAll(List<String> identifiers, Class<T> cls, List<Map<String, String>> args,
                                             List<DocumentSnapshot > snapshots, boolean refresh, boolean shallow, Callback<T> cb) {
        // Null or empty input completes at once with an empty list, so cb is always called for
        // that case.
        if ( identifiers == null || identifiers.isEmpty()) {
            cb.onCompleted(Collections.emptyList());
            return;
        }

        // Keyed by input position so results come back in identifier order no matter which load
        // finishes first. Example: ids [a, b, c] where b is missing yields {0: a, 2: c} and the
        // callback gets [a, c].
        Map<Integer, T> result = new TreeMap<>();
        // One flag per identifier; the combined callback fires only once all are true, so if any
        // per-id load never answers, cb is never called.
        List<Boolean> processed = new ArrayList<>(Collections.nCopies(identifiers.size(), false));

        if ( Log.DEBUG )
            Log.d(TAG, "getAll type: " + cls.getSimpleName() + ", ids: " + identifiers);
        for (int i = 0; i < identifiers.size(); i++) {
            String identifier = identifiers.get(i);
            Map<String, String> paramsArg = null;
            if ( args != null ) {
                paramsArg = args.get(i);
            }
            DocumentSnapshot snapshot = null;
            if ( snapshots != null )
                snapshot = snapshots.get(i);

            final int idx = i;
            Callback<T> pi = entities -> {
                // An empty per-id result (missing document) still marks the slot processed but
                // leaves a gap in the result map.
                entities.stream().findFirst().ifPresent((e) -> result.put(idx, e));
                processed.set(idx, true);
                List<String> remaining = IntStream.range(0, identifiers.size())
                        .filter(k -> !processed.get(k))
                        .mapToObj(identifiers::get).collect(Collectors.toList());
                if ( Log.DEBUG )
                    Log.d(TAG, "getAll " + cls.getSimpleName() + " got " + result.get(idx) + ", remaining entities " +
                         remaining);

                // Whichever per-id callback sets the last flag delivers the whole list.
                if ( processed.stream().allMatch(e -> e)) {
                    cb.onCompleted(new ArrayList<>(result.values()));
                }
            };

            get(identifier, cls, paramsArg, snapshot, refresh, shallow, pi);
        }
    }

    /**
     * Core single lookup: serves from the cache or creates, caches and loads a new instance. The
     * returned object may still be loading; cb, if given, receives it once available. A null
     * identifier returns null and answers cb with an empty list.
     */
    protected <T extends Entity> T get(String identifier, Class<T> cls, Map<String, String> args,
                                       DocumentSnapshot snapshot, boolean refresh, boolean shallow, Callback<T> cb) {
        if ( Log.DEBUG )
            Log.d(TAG, "Getting from cache " + cls + " id: " + identifier);

        if ( identifier == null ) {
            if ( cb != null ) {
                cb.onCompleted(Collections.emptyList());
            }
            return null;
        }

        // The cache key is only the last segment of the identifier, the document id.
        String[] slashes = identifier.split("/");
        String documentId = slashes[slashes.length - 1];



        try {
            // Entities are resolved by simple name in PojoBase's package, so a model class is
            // served by the Firestore class of the same name.
            Class<?> type = Class.forName(PojoBase.class.getPackage().getName() + "." + cls.getSimpleName());

            EntityBase.Callback<EntityBase> entityCallback = null;
            if ( cb != null ) {
                // Reports the entity only if its snapshot exists; a missing document answers with
                // an empty list.
                entityCallback = (data ) -> {
                    if (data != null && data.getSnapshot() != null && data.getSnapshot().exists()) {
                        cb.onCompleted(Collections.singletonList((T) data));
                    } else {
                        cb.onCompleted(Collections.emptyList());
                    }


                };
            }

            Map<String, Entity> instances = cache.computeIfAbsent((Class<? extends Entity>) type, k -> new HashMap<>());
                // Cache hit: the same instance is returned; what happens with cb depends on the
                // entity's update state.
                if ( instances.containsKey(documentId) ) {
                    if ( Log.DEBUG )
                        Log.d(TAG, "Got from cache " + type.getSimpleName() + " id: " + identifier);
                    T instance = (T) instances.get(documentId);

                    if ( cb != null ) {
                        if ( instance instanceof EntityBase ) {
                            // Locks the instance so the update-state check and the queuing or
                            // reload below happen as one step for that entity.
                            synchronized ( instance ) {
                                EntityBase base = (EntityBase ) instance;
                                // While a load is in flight the callback is queued on the entity
                                // instead of starting a second load.
                                if (base.isUpdating()) {
                                    if (Log.DEBUG) {
                                        Log.d(TAG, type.getSimpleName() + " " + identifier + " is currently updating, " +
                                                "adding pending callback");
                                    }
                                    base.addPendingCallback(entityCallback);

                                    // request a deep update
                                    if ( (base.getUpdateType() == EntityBase.UpdateType.SHALLOW )
                                            && !refresh ) {
                                        if (Log.DEBUG) {
                                            Log.d(TAG, "Requesting deep update for " + type.getSimpleName() + " " + identifier);
                                        }
                                        base.updateRelationShips();
                                    }
                                } else if ((base.getSnapshot() != null) && (snapshot == null) && !shallow && !refresh) {
                                    // Served from memory only when it was already fetched, no
                                    // fresh snapshot was supplied, and a non-shallow read without
                                    // refresh was asked for; every other case reloads below.
                                    if (Log.DEBUG) {
                                        Log.d(TAG, type.getSimpleName() + " " + identifier + " is already fetched");
                                    }
                                    cb.onCompleted(Collections.singletonList(instance));
                                } else {
                                    if (Log.DEBUG) {
                                        Log.d(TAG, "Refreshing " + type.getSimpleName() + " " + identifier);
                                    }
                                    // Reloads through the entity's existing ref, passing along any
                                    // supplied snapshot together with the caller's shallow and
                                    // refresh choice.
                                    base.withRef(base.getRef(), snapshot, shallow, refresh, entityCallback);
                                }
                            }
                        } else {
                            if (Log.VERBOSE) {
                                Log.v(TAG, type.getSimpleName() + " " + identifier + " is not an EntityBase but " + instance);
                            }
                            // A non-EntityBase entry has no load state, so the callback is
                            // answered directly from the cached value.
                            if ( instance == null ) {
                                cb.onCompleted(Collections.emptyList());
                            } else {
                                cb.onCompleted(Collections.singletonList(instance));
                            }
                        }
                    } else {
                        // Without a callback a cache hit only returns the instance and starts no
                        // reload.
                        if ( Log.DEBUG )
                            Log.d(TAG, "Callback is null for " + type.getSimpleName() + " " + identifier);
                    }
                    return instance;
                } else
                {
                    String className = PojoBase.class.getPackage().getName() + "." + type.getSimpleName();

                    // Get Class object
                    Class<?> clazz = null;
                    try {
                        clazz = Class.forName(className);

                        // Document path is built from the identifier and args, so missing or extra
                        // placeholder values throw here.
                        Path path = getPath(identifier, type.getField("PATH").get(type).toString(), args);
                        DocumentReference ref = db.document(path.get());
                        // When a query snapshot is supplied, its own reference is used so the
                        // instance points at the document the query actually returned.
                        if ( snapshot != null )
                            ref =  snapshot.getReference();

                        T instance = (T) clazz.newInstance();
                        EntityBase base = (EntityBase ) instance;
                        base.setDelegate(this);
                        if (Log.DEBUG)
                            Log.d(TAG, clazz.getSimpleName() + " " + identifier
                                    + " was not in the cache, getting it");
                        base.withRef(ref, snapshot, shallow, refresh, entityCallback);

                        // Cached before the load finishes, so a concurrent get for the same id
                        // finds this instance and queues on it rather than creating another.
                        instances.put(documentId, instance);

                        return instance;
                    } catch (IllegalAccessException|NoSuchFieldException e) {
                        throw new UnsupportedOperationException(cls.getSimpleName() + " does not have PATH defined", e);
                    } catch (InstantiationException |ClassNotFoundException e) {
                        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support " + cls.getSimpleName(), e);
                    }
                }

        } catch (ClassNotFoundException e) {
            throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support " + cls.getSimpleName(), e);
        }
    }

    /**
     * Adapts the multi-entity callback to getAll's list callback; note that getEntity below takes
     * shallow and refresh in the opposite order from the core get.
     */
    @Override
    public <T extends EntityBase> void getEntities(Class<T> cls, List<String> identifiers,
                                             List<Map<String, String>> args, boolean shallow,
                                             boolean refresh, EntityBase.MultiEntityCallback<T> e2Callback) {
        Callback<T> cb = e2Callback == null ? null : entities -> e2Callback.updated(entities);
        getAll(identifiers, cls, args, null, refresh, shallow, cb);
    }

    @Override
    public <T extends EntityBase> T getEntity(Class<T> cls, String identifier, Map<String, String> args,
                                       boolean shallow, boolean refresh, EntityBase.Callback<T> e2Callback) {
        Callback<T> cb = e2Callback == null ? null : entities -> {
            if ( Log.DEBUG )
                Log.d(TAG, cls.getSimpleName() + ":" + identifier);
            // A null or empty result is passed on as null, otherwise only the first entity is
            // delivered.
            if ( entities == null || entities.size() <= 0 ) {
                e2Callback.updated(null);
            } else {
                e2Callback.updated(entities.get(0));
            }
        };
        return get(identifier, cls, args, null, refresh, shallow, cb);
    }
}
