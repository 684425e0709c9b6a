/*
 * Base for Firestore-backed entities that load a document through a DocumentReference, copy its
 * keys into subclass fields by reflection, and notify waiting callbacks and update listeners once
 * every pending token is released. withRef starts a load from a given snapshot, the cache or the
 * server; onSnapshot stores the snapshot, and update walks its keys, pushing each key and the
 * snapshot id onto refCount and popping them through onUpdatedSuccess, which runs executeCallbacks
 * when the list empties. setOnUpdateListener attaches one live Firestore listener that replays
 * this cycle on remote changes, and asLiveData exposes it as LiveData carrying fresh copies from
 * getDataClass. Fetching other entities and a shared graph of requested-to-requester ids, which
 * shouldFetch consults, go through a Delegate whose default methods maintain that graph.
 */
package com.miletor.shared.model.firebase;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.PropertyName;
import com.google.firebase.firestore.Source;
import com.miletor.shared.model.Entity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;


/**
 * Subclasses supply getRelationShipKeys and a public static PATH field read by getClassPath;
 * getDataClass also needs a no-argument constructor to copy an entity.
 */
public abstract class EntityBase implements Entity {

    /**
     * Relationship key that, when listed by a subclass, routes the end of a deep update through
     * snapshotUpdated instead of onUpdatedSuccess.
     */
    static final String PARENT_KEY = "parent";
    /**
     * Target of the reflective lookup in the static block that fills NULL_FIELD.
     */
    private static final String nullField = null;
    // Marker stored in properties for keys that have no matching field
    private static Field NULL_FIELD;
    /**
     * Looked up beside NULL_FIELD in the static block; stays null if the field lookup throws
     * first, because both lookups share one try.
     */
    private static Method NULL_SETTER;
    /**
     * Pending tokens (the snapshot id plus each key being applied); List.remove drops one
     * occurrence per release, and callbacks fire only when the list is empty again.
     */
    protected List<String> refCount = new ArrayList<>();
    /**
     * The single live Firestore registration made by setOnUpdateListener; null until then and
     * after removeListeners.
     */
    ListenerRegistration listener;
    DocumentReference ref;
    /**
     * Placeholder delegate that returns null from every lookup and hands a null list to
     * multi-entity callbacks; setDelegate or getDataClass replace it with a working one.
     */
    Delegate delegate = new Delegate() {
        @Override
        public <T extends EntityBase> List<T> getEntities(Class<T> cl, List<String> ids, List<Map<String, String>> arguments, boolean shallow, boolean stale) {
            return null;
        }

        @Override
        public com.miletor.shared.model.Player getCurrentPlayer() {
            return null;
        }

        @Override
        public Map<String, Set<String>> getDependencyRequests() {
            return null;
        }

        @Override
        public <T extends EntityBase> void getEntities(Class<T> cl, List<String> ids, List<Map<String, String>> arguments, boolean shallow, boolean stale, MultiEntityCallback<T> callback) {
            callback.updated(null);
        }

        @Override
        public <T extends EntityBase> T getEntity(Class<T> cl, String id, Map<String, String> arguments, boolean shallow, boolean stale, Callback<T> callback) {
            return null;
        }

        @Override
        public <T extends Entity> T newPojo(Class<T> cl, Map<String, Object> data) {
            return null;
        }
    };
    /**
     * Keys changed locally (by setInitialData or subclasses); update and updateRelationShips skip
     * them so incoming snapshots do not overwrite pending local values.
     */
    protected List<String> updatedFields = new ArrayList<>();
    protected List<UpdateListener> listeners = new ArrayList<>();
    /**
     * Cache from Firestore key to the declared field found for it, filled lazily by update and
     * reused by updateRelationShips.
     */
    Map<String, Field> properties = new HashMap<>();
    Map<String, Method> setters = new HashMap<>();
    private DocumentSnapshot snapshot = null;
    private Long createdInternal;
    /**
     * Null when idle; set by withRef or the snapshot listener and cleared in executeCallbacks, so
     * isUpdating is true only between a load starting and its callbacks running.
     */
    private UpdateType updateType = null;
    private final List<Callback> pendingCallbacks = new ArrayList<>();
    /**
     * Both counters only feed the debug line in withRef.
     */
    private int withRefCounter = 0;
    private int updatedCounter = 0;
    /**
     * Created lazily by asLiveData and fed by liveDataListener.
     */
    MutableLiveData liveData;
    private UpdateListener liveDataListener;

    static {
        try {
            NULL_FIELD = EntityBase.class.getField("nullField");
            NULL_SETTER = EntityBase.class.getMethod("setNullField");
        } catch (NoSuchFieldException e) {
            NULL_FIELD = null;
        } catch (NoSuchMethodException e) {
            NULL_SETTER = null;
        }
    }

    /**
     * Builds the placeholder path of a class from its PATH field plus a placeholder for its own
     * id; with PATH "a/$aId/bs" on class B the result is "a/$aId/bs/$bId". A missing or
     * inaccessible PATH becomes a RuntimeException.
     */
    private static <T extends EntityBase> String getClassPath(Class<T> cl) {
        try {
            return (String) cl.getField("PATH").get(null) + "/$" + cl.getSimpleName().toLowerCase() + "Id";
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not access class path for " + cl.getCanonicalName());
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Did not find class path for " + cl.getCanonicalName());
        }
    }

    /**
     * Joins the document ids (odd path segments) of ref, leaving out the last steps
     * collection/document pairs; for "a/x/bs/y", steps 0 gives "x/y" and steps 1 gives "x".
     */
    @Exclude
    private String getIdentifierInternal(int steps) {
        String templateId = ref.getPath();
        String[] split = templateId.split("/");
        String simpleId = String.join("/", IntStream.range(0, split.length - steps * 2)
                .filter((i) -> i % 2 == 1)
                .mapToObj((i) -> split[i])
                .toArray(String[]::new));
        return simpleId;
    }

    @Exclude
    private String getIdentifierInternal2(int steps) {
        String templateId = ref.getPath();
        String[] split = templateId.split("/");
        String simpleId = String.join("/", IntStream.range(0, split.length - steps * 2)
                .filter((i) -> i % 2 == 1)
                .mapToObj((i) -> split[i])
                .toArray(String[]::new));
        return simpleId;
    }

    /**
     * Derives a class in the firebase package from the last type argument of a generic field:
     * "java.util.Map<java.lang.String, com.p.Foo>" becomes "Foo>" after the greedy strip up to the
     * last dot, then "Foo". Throws ClassNotFoundException when no such class exists there.
     */
    private static Class getNestedPojoClass(Field property) throws ClassNotFoundException {
        return Class
                .forName("com.miletor.shared.model.firebase." + property.getGenericType().toString().replaceAll("^.*[.]", "").replaceAll(">", ""));
    }

    /**
     * Computes the placeholder values needed to locate a child of class cl under parent, or null
     * when there are none, so callers get null instead of an empty map.
     */
    static <T extends EntityBase> Map<String, String> getPathArgs(EntityBase parent, Class<T> cl, String entityId) {
        Map<String, String> pathArgs = new HashMap<>();
        // A Shot under a Session takes its player id from the Session's shots map, which maps shot
        // id to player id.
        if (com.miletor.shared.model.Shot.class.isAssignableFrom(cl) && parent instanceof com.miletor.shared.model.Session) {
            try {
                pathArgs.put("$playerId", (String) ((Map<String, Object>) parent.getClass().getDeclaredField("shots").get(parent))
                        .get(entityId));
            } catch (IllegalAccessException | NoSuchFieldException e) {
                throw new RuntimeException("Session " + parent.getRealId() + " has no field shots");
            }
        } else if (getClassPath(cl).contains(parent.getClassPath())) {
            // The child's path nests inside the parent's, so the parent's own placeholder values
            // apply to it unchanged.
            pathArgs.putAll(parent.getPathArgsForChildren());
        }

        return pathArgs.isEmpty() ? null : pathArgs;
    }

    /**
     * Entry point for every fetched or pushed snapshot; a missing document ends the load at once
     * with a null sender, while an existing one is stored and applied under the entity lock.
     */
    private void onSnapshot(DocumentSnapshot snapshot,
                                boolean shallow, boolean stale) {
        Log.d(getTag(), "onSnapshot " + snapshot.getId() + " shallow " + shallow + ", refresh " + stale);
        if (!snapshot.exists()) {
            Log.d(getTag(), "Non existant");
            executeCallbacks(null);
            return;
        }
        // Storing and applying happen under one lock so that concurrent snapshots cannot
        // interleave their field writes and refCount tokens.
        synchronized (this) {
            this.snapshot = snapshot;
            update(shallow, stale);
        }
    }

    /**
     * Converts one Firestore value to the declared type of field and writes it on this entity; a
     * null value leaves the field as it is.
     */
    private void setField(Field field, Object property) throws IllegalAccessException {
        if (property == null) {
            Log.d(getTag(), "No data for field " + field.getName());
            return;
        }

        // Exact class match, e.g. a String value into a String field.
        if (field.getType() == property.getClass()) {
            Log.d(getTag(), "Setting value of " + field.getName() + " to " + property);
            field.set(this, property);
        } else if (Number.class.isAssignableFrom(field.getType()) && Number.class.isAssignableFrom(property.getClass())) {
            if (field.getType().equals(Long.class)) {
                property = ((Number) property).longValue();
            } else if (field.getType().equals(Double.class)) {
                property = ((Number) property).doubleValue();
            } else if (field.getType().equals(Integer.class)) {
                property = ((Number) property).intValue();
            } else if (field.getType().equals(Float.class)) {
                property = ((Number) property).floatValue();
            }

            Log.d(getTag(), "Setting value of " + field.getName() + " to " + property);
            field.set(this, property);
        } else {
            try {
                // A class named after the field's simple type in the firebase package marks the
                // field as a single nested pojo built from the snapshot's map.
                Class pojoClass = Class.forName(
                        "com.miletor.shared.model.firebase." + field.getType().getSimpleName());
                Log.d(getTag(), field.getType().getSimpleName() + " is a Pojo");

                if (PojoBase.class.isAssignableFrom(pojoClass)) {
                    PojoBase pojo = (PojoBase) pojoClass.newInstance();
                    pojo.putAll(((Map<String, Object>) property));
                    field.set(this, pojo);
                } else {
                    Log.d(getTag(), "Field " + field.getType().getSimpleName() + " should not be an Entity");
                }
            } catch (ClassNotFoundException e) {
                // No such class for the field type itself, so the field may be a Map or List whose
                // element type is a pojo.
                try {
                    Class nestedPojo = getNestedPojoClass(field);
                    // Each map value is copied into a new pojo instance while the keys stay as
                    // they are.
                    if (Map.class.isAssignableFrom(field.getType())) {
                        Log.d(getTag(), field.getType().getSimpleName() + " is a Map of String to Pojo");
                        field.set(this, ((Map<String, Map<String, Object>>) property).entrySet()
                                .stream()
                                .map(x -> {
                                    try {
                                        PojoBase pojoBase = (PojoBase) nestedPojo.newInstance();
                                        pojoBase.putAll(x.getValue());

                                        return new AbstractMap.SimpleEntry<>(x.getKey(), pojoBase);
                                    } catch (IllegalAccessException | InstantiationException e2) {
                                        throw new RuntimeException(e2);
                                    }
                                })
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
                    }

                    if (List.class.isAssignableFrom(field.getType())) {
                        Log.d(getTag(), field.getType().getSimpleName() + " is a List of Pojos");
                        field.set(this,
                                ((List<Map<String, Object>>) property).stream()
                                        .map(x -> {
                                            try {
                                                PojoBase pojoBase = (PojoBase) nestedPojo.newInstance();
                                                pojoBase.putAll(x);

                                                return pojoBase;
                                            } catch (IllegalAccessException | InstantiationException e2) {
                                                throw new RuntimeException(e2);
                                            }
                                        })
                                        .collect(Collectors.toList()));
                    }
                } catch (ClassNotFoundException e1) {
                    // Neither the field type nor its type argument names a pojo class, so the raw
                    // Firestore value is written as is.
                    Log.d(getTag(), "Setting value of " + field.getName() + " to " + property);
                    field.set(this, property);
                }
            } catch (ClassCastException e) {
                // A value of the wrong shape is logged and the field keeps its previous value.
                Log.d(getTag(), "Cannot cast " + property + " into " + field.getType().getSimpleName() + ": " + e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Queued callbacks run once, in executePendingCallbacks, and the queue is then cleared.
     */
    public void addPendingCallback(Callback callback) {
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * Exposed to Firestore serialisation under the key "created"; set by setInitialData.
     */
    @PropertyName("created")
    public Long getCreatedFS() {
        return createdInternal;
    }

    com.miletor.shared.model.Player getCurrentPlayer() {
        return delegate.getCurrentPlayer();
    }

    /**
     * Keeps the list free of duplicates.
     */
    protected void addUpdatedField(String field) {
        if (!updatedFields.contains(field)) {
            updatedFields.add(field);
        }
    }

    /**
     * Returns the same LiveData on every call, seeded with this entity; each later update posts a
     * fresh copy from getDataClass, so observers receive a new object rather than this mutable
     * one.
     */
    @SuppressWarnings("unchecked")
    public <T extends EntityBase> LiveData asLiveData() {
        if (liveData == null) {
            liveData = new MutableLiveData(this);
            liveDataListener = (event, clazz) -> liveData.postValue(getDataClass());
        }
        // Removing before adding keeps repeated calls from registering liveDataListener more than
        // once.
        listeners.remove(liveDataListener);
        setOnUpdateListener(liveDataListener);
        return liveData;
    }

    /**
     * Requested id mapped to the set of ids that requested it, as held by the delegate.
     */
    Map<String, Set<String>> getDependencyRequests() {
        return delegate.getDependencyRequests();
    }

    /**
     * Records this entity as a requester of requested.
     */
    void addDependencyRequest(String requested) {
        delegate.addDependencyRequest(requested, getRealId());
    }

    /**
     * Always call this to get callbacks executed, even if there are no updates.
     */
    <T extends EntityBase> void executeCallbacks(T sender) {
        Log.d(getTag(), "executecallbacks requesters: " + getDependencyRequests().get(getRealId()));
        // Clearing updateType first lets the snapshot listener accept the next remote change even
        // while callbacks are running.
        updateType = null;
        executePendingCallbacks(sender);

        // Update listeners hear only of successful loads; a null sender (missing document or
        // failed fetch) reaches pending callbacks alone.
        if (sender != null) {
            synchronized (this) {
                if (getSnapshot() != null) {
                    for (UpdateListener listener : listeners) {
                        listener.onUpdated(getSnapshot().getId(), getClass().getSimpleName());
                    }
                }
            }
        }
    }

    <T extends EntityBase> void executePendingCallbacks(T sender) {
        Log.d(getTag(), "Callbacks size " + pendingCallbacks.size());
        // The lock keeps callbacks queued from other threads out of the loop until the list has
        // been cleared.
        synchronized (pendingCallbacks) {
            for (Callback callback : pendingCallbacks) {
                callback.updated(sender);
            }
            pendingCallbacks.clear();
        }
    }

    /**
     * Keys holding references to other entities; update checks it for PARENT_KEY and
     * updateRelationShips re-applies only these keys.
     */
    protected abstract List<String> getRelationShipKeys();

    /**
     * Releases the Firestore listener when the entity is garbage collected, in case
     * removeListeners was never called.
     */
    @Override
    protected void finalize() throws Throwable {
        removeListeners();
        super.finalize();
    }

    @Exclude
    public Map<String, Object> getData() {
        return snapshot == null ? null : snapshot.getData();
    }

    /**
     * Makes a detached copy of the same class sharing ref, delegate and snapshot, then applies the
     * snapshot shallowly; the copy has no listeners or pending callbacks, so its update notifies
     * no one. Returns null when the class cannot be instantiated reflectively.
     */
    @Exclude
    public final <T extends EntityBase> T getDataClass() {
        Log.d(getTag(), "getDataClasss");
        try {
            T newT = ((Class<T>) getClass()).newInstance();
            newT.ref = ref;
            newT.delegate = delegate;
            newT.setSnapshot(getSnapshot());

            if (newT.getSnapshot() != null) {
                newT.update(true, false);
            }
            return newT;
        } catch (IllegalAccessException | InstantiationException e) {
            Log.d(getTag(), "Could not create data class: " + e);
            return null;
        }
    }

    public <T extends EntityBase> void getEntities(Class<T> cl, List<String> ids, boolean lazy, boolean stale, MultiEntityCallback<T> callback) {
        delegate.getEntities(cl, ids, lazy, stale, callback);
    }

    /**
     * arguments holds one path-argument map (or null) per id; raw because the subclasses collect
     * them as List<Object> or List<Map>.
     */
    public <T extends EntityBase> void getEntities(Class<T> cl, List<String> ids, List arguments, boolean shallow, boolean stale, MultiEntityCallback<T> callback) {
        delegate.getEntities(cl, ids, arguments, shallow, stale, callback);
    }

    public <T extends EntityBase> List<T> getEntities(Class<T> cl, List<String> ids, boolean shallow, boolean stale) {
        return delegate.getEntities(cl, ids, shallow, stale);
    }

    public <T extends EntityBase> List<T> getEntities(Class<T> cl, List<String> ids, List arguments, boolean shallow, boolean stale) {
        return delegate.getEntities(cl, ids, arguments, shallow, stale);
    }

    public <T extends EntityBase> T getEntity(Class<T> cl, String id, Map<String, String> arguments, boolean shallow, boolean stale, Callback<T> callback) {
        return delegate.getEntity(cl, id, arguments, shallow, stale, callback);
    }

    public <T extends EntityBase> T getEntity(Class<T> cl, String id, boolean shallow, boolean stale, Callback<T> callback) {
        return delegate.getEntity(cl, id, shallow, stale, callback);
    }

    /**
     * Paths containing "players" yield only the document id; others yield all document ids joined
     * by "/" as in getIdentifierInternal.
     */
    @Exclude
    public String getIdentifier() {
        return ref.getPath().contains("players") ? getRealId() : getIdentifierInternal(0);
    }

    @Exclude
    public String getIdentifier2() {
        return ref.getPath().contains("players") ? getRealId() : getIdentifierInternal(0);
    }

    String getClassPath() {
        return getClassPath(getClass());
    }

    /**
     * Pairs each placeholder of the class path with the identifier at the same position: class
     * path "a/$aId/bs/$bId" and identifier "x/y" give {$aId=x, $bId=y}.
     */
    Map<String, String> getPathArgsForChildren() {
        String path = getClassPath();
        String[] split = path.split("/");
        String[] childClasses = IntStream.range(0, split.length)
                .filter((i) -> i % 2 == 1)
                .mapToObj((i) -> split[i])
                .toArray(String[]::new);

        String identifier = getIdentifier();
        String[] identifiers = identifier.split("/");

        HashMap<String, String> params = new HashMap<>(
                IntStream.range(0, childClasses.length)
                        .mapToObj((i) -> new AbstractMap.SimpleEntry<>(childClasses[i], identifiers[i]))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );

        return params;
    }

    /**
     * Document ids of the path without the last pair, e.g. "x" for ref "a/x/bs/y".
     */
    @Exclude
    public String getParentId() {
        return getIdentifierInternal(1);
    }

    @Exclude
    public String getRealId() {
        return ref.getId();
    }

    @Exclude
    public DocumentReference getRef() {
        return ref;
    }

    @Exclude
    public DocumentSnapshot getSnapshot() {
        return snapshot;
    }

    @Exclude
    public List<UpdateListener> getListeners() {
        return listeners;
    }

    /**
     * Log tag of class name and document id, with "null" before withRef has set ref.
     */
    protected String getTag() {
        return getClass().getSimpleName() + ":" + (getRef() == null  ? "null" : getRef().getId());
    }

    /**
     * Debug line under this entity's tag, for the relationship fetches of the subclasses.
     */
    protected void log(String message) {
        Log.d(getTag(), message);
    }

    public UpdateType getUpdateType() {
        return isUpdating() ? updateType : null;
    }

    @Exclude
    public List<String> getUpdatedFields() {
        return updatedFields;
    }

    /**
     * True when newId is already a requester of this entity, directly or further up the request
     * chain.
     */
    boolean hasBeenRequested(String newId) {
        return delegate.requestExists(getRealId(), newId);
    }

    @Exclude
    public boolean isDirty() {
        return true;
    }

    public boolean isUpdating() {
        return updateType != null;
    }

    void removeDependencyRequest(String requester) {
        delegate.removeDependencyRequest(requester, getRealId());
    }

    /**
     * Detaches the Firestore listener; update listeners stay registered, so a later
     * setOnUpdateListener attaches a new one.
     */
    public void removeListeners() {
        if (listener != null) {
            Log.d(getTag(), ref.getPath() + " removing listener " + listener);
            listener.remove();
            listener = null;
        }
    }

    @Override
    public void removeUpdateListener(UpdateListener updateListener) {
        listeners.remove(updateListener);
    }

    @Override
    public void removeUpdateListeners() {
        listeners.clear();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Prepares a new entity for writing: stamps the current time as created and marks every given
     * key as locally changed so incoming snapshots do not overwrite it.
     */
    public void setInitialData(Map<String, Object> mapData) {
        createdInternal = System.currentTimeMillis();
        addUpdatedField("created");

        if (mapData != null) {
            for (String key : mapData.keySet()) {
                try {
                    // Values are written as given with no type conversion; unknown or unsettable
                    // keys are logged and skipped.
                    getClass().getDeclaredField(key).set(this, mapData.get(key));
                    addUpdatedField(key);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    Log.d(getTag(), e.toString());
                }
            }
        }
    }

    /**
     * Adds an update listener and, on the first call, subscribes to live changes of the document.
     */
    @Override
    public void setOnUpdateListener(UpdateListener updateListener) {
        synchronized (this) {
            listeners.add(updateListener);
            Log.d(getTag(), "Adding update listener isUpdating " + isUpdating());
            if (listener == null) {
                listener = ref.addSnapshotListener((value, error) -> {
                    DocumentSnapshot snapshot = (DocumentSnapshot) value;

                    Log.d(getTag(), "onSnapshot " + ref.getId() + ", error: " + error);

                    if (error == null && snapshot != null) {
                        // Events that arrive while a load is still in progress are dropped; other
                        // events trigger a full deep update with the cache allowed.
                        if (!isUpdating()) {
                            updateType = UpdateType.DEEP;
                            onSnapshot(snapshot, false, false);
                        }
                    }
                });
            }
        }
    }

    public void setSnapshot(DocumentSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    boolean sharedRequesterExists(String newId) {
        return delegate.sharedRequesterExists(getRealId(), newId);
    }

    /**
     * Fetch newId only if it has not already requested this entity up the chain and no requester
     * of this entity already depends on it.
     */
    boolean shouldFetch(String newId) {
        return !hasBeenRequested(newId) && !sharedRequesterExists(newId);
    }

    /**
     * Releases one token; when none remain, the entity stops counting as a requester in the
     * delegate's graph and callbacks and update listeners run.
     */
    protected <T extends EntityBase> void onUpdatedSuccess(String updatedField) {
        refCount.remove(updatedField);
        Log.d(getTag(), "Updated field " + updatedField + ", refs left: " + refCount);
        if (refCount.isEmpty()) {
            updatedCounter++;

            EntityBase entityBase = this;
            // Clearing this entity's own requests before callbacks lets the entities it depended
            // on be requested again by others.
            delegate.removeRequests(getRealId());
            synchronized (this) {
                executeCallbacks(entityBase);
            }
        }
    }

    <T extends EntityBase> void snapshotUpdated(boolean stale) {
        // Hook for the deep end of an update when the relationship keys include PARENT_KEY; the
        // base releases the snapshot-id token at once.
        onUpdatedSuccess(getSnapshot().getId());
    }

    <T extends EntityBase> void updated(String key, boolean stale) {
        // Hook for each key of a deep update; the base releases the key's token at once, and a
        // subclass override must release it itself or callbacks never run.
        onUpdatedSuccess(key);
    }

    private void setNullField() {
    }

    /**
     * Applies the stored snapshot to the fields. The snapshot-id token pushed first keeps refCount
     * from emptying while keys are released one by one; with keys a and b, refCount runs [id],
     * [id,a], [id], [id,b], [id], then [] and callbacks fire once.
     */
    protected <T extends EntityBase> void update(boolean shallow, boolean stale) {
        DocumentSnapshot snapshot = getSnapshot();
        Log.d(getTag(), "Received an update: " + snapshot.exists());
        refCount.add(snapshot.getId());

        Map<String, Object> data = (Map<String, Object>) snapshot.getData();
        // Relies on an existing snapshot, as onSnapshot ensures, since getData would return null
        // otherwise.
        if (!data.keySet().isEmpty()) {
            for (String key : data.keySet()) {
                if (updatedFields != null && updatedFields.contains(key)) {
                    Log.d(getTag(), "Skip updating " + key + ", pending local changes");
                    continue;
                }

                Field field = properties.get(key);
                if (field == null) {
                    try {
                        // "private" is a Java keyword, so that key maps to a field named
                        // isPrivate.
                        String fieldName = key.equals("private") ? "isPrivate" : key;

                        field = getClass().getDeclaredField(fieldName);
                        properties.put(key, field);
                    } catch (NoSuchFieldException e) {
                        Log.d(getTag(), "No field for key " + key);
                        properties.put(key, NULL_FIELD);
                    }
                }

                // Keys without a matching field were cached as NULL_FIELD and are skipped on later
                // snapshots without another reflective lookup.
                if (field == NULL_FIELD) {
                    continue;
                }

                try {
                    Object property = snapshot.get(key);

                    Log.d(getTag(), "Set key " + key + "(" + field.getType().getSimpleName() + ") to " + property + "(" + (property == null ? "null" : property.getClass().getSimpleName()) + ")");

                    setField(field, property);
                    // The key's token is added after the write so each key is released by exactly
                    // one of the two branches below.
                    refCount.add(key);

                    // Deep updates route through the overridable updated hook; shallow ones
                    // release the token directly.
                    if (!shallow) {
                        updated(key, stale);
                    } else {
                        onUpdatedSuccess(key);
                    }
                } catch (IllegalAccessException e) {
                    Log.d(getTag(), "Failed to set value for key " + key);
                }
            }
        }

        // Releases the snapshot-id token pushed at the start, which lets refCount reach empty.
        if (!shallow && getRelationShipKeys().contains(EntityBase.PARENT_KEY)) {
            snapshotUpdated(stale);
        } else {
            onUpdatedSuccess(snapshot.getId());
        }
    }

    /**
     * Re-applies only relationship keys from the stored snapshot and passes stale as true to the
     * updated hook. It reads fields cached in properties, so update must have run first. With the
     * base hooks each key empties refCount on its own, so callbacks run once per key.
     */
    public void updateRelationShips() {
        if (getData() != null) {
            Set<String> entityKeys = getData().keySet().stream().filter(k -> getRelationShipKeys().contains(k)).collect(Collectors.toSet());

            for (String key : entityKeys) {
                if (updatedFields != null && updatedFields.contains(key)) {
                    Log.d(getTag(), "Skip updating " + key + ", pending local changes");
                    continue;
                }

                Field field = properties.get(key);

                if (properties.get(key) == NULL_FIELD) {
                    continue;
                }

                try {
                    Object property = getData().get(key);

                    setField(field, property);
                    refCount.add(key);

                    // Each key takes its own token, so with the base hook every key ends with a
                    // callback round.
                    updated(key, true);
                } catch (IllegalAccessException e) {
                    Log.d(getTag(), "Failed to set value for key " + key);
                }
            }
        }
    }

    /**
     * The withRef overloads fill in a null snapshot or null callback and delegate to the full
     * version.
     */
    public <T extends EntityBase> T withRef(DocumentReference ref,
                                                boolean shallow, boolean stale) {
        return withRef(ref, null, shallow, stale);
    }

    public <T extends EntityBase> T withRef(DocumentReference ref,  DocumentSnapshot snapshot,
                                                boolean shallow, boolean stale) {
        return withRef(ref, snapshot, shallow, stale, null);
    }

    public <T extends EntityBase> T withRef(DocumentReference ref,
                                            boolean shallow, boolean stale, Callback<T> callback) {
        return withRef(ref, null, shallow, stale, callback);
    }

    /**
     * Last path segment, so a full path "a/x" and a bare id "x" both give "x"; the delegate
     * methods use it to accept either form.
     */
    @Exclude
    static String getRealId(String path) {
        String[] split = path.split("/");
        return split[split.length - 1];
    }

    /**
     * Starts a load of ref and returns this entity at once, before any data has arrived; the
     * callback is queued and runs after the fields are set, or with null if the document is
     * missing or cannot be fetched.
     */
    @SuppressWarnings("unchecked")
    public <T extends EntityBase> T withRef(DocumentReference ref, DocumentSnapshot snapshot,
                                                        boolean shallow, boolean stale, Callback<T> callback) {
        final T result = (T) this;
        withRefCounter = withRefCounter + 1;
        Log.d(getTag(), "withRef counter: " + withRefCounter + ", updatedCounter: " + updatedCounter + ", snapshot: " + snapshot + ", shallow: " + shallow + ", refresh: " + stale);

        // Marks the entity as updating so the snapshot listener ignores events until this load's
        // callbacks run.
        updateType = shallow ? UpdateType.SHALLOW : UpdateType.DEEP;

        this.ref = ref;

        // Queued before any fetch starts so a fast completion cannot run callbacks before this one
        // is registered.
        if (callback != null) {
            addPendingCallback(callback);
        }

        if (snapshot != null) {
            Log.d(getTag(), "Already got document " + ref.getId());
            onSnapshot(snapshot, shallow, stale);
        } else {
            // Without stale the read is cache only; with stale Firestore's default source tries
            // the server and falls back to the cache.
            Source src = stale ? Source.DEFAULT : Source.CACHE;


            Log.d(getTag(), "Getting document " + ref.getId() + " without listening");

            Task<DocumentSnapshot> task = ref.get(src);
            task
                    .addOnSuccessListener(documentSnapshot -> {
                        Log.d(getTag(), "Got document " + ref.getId() + " from " + src);
                        onSnapshot(documentSnapshot, shallow, stale);
                    })
                    .addOnFailureListener(e -> {
                        Log.d(getTag(), "Error getting document " + ref.getId() + ": " + e);
                        // A cache-only read reported UNAVAILABLE is retried once against the
                        // server; any other failure ends the load with a null sender.
                        if (src == Source.CACHE
                                && e instanceof FirebaseFirestoreException
                                && ((FirebaseFirestoreException) e).getCode() == FirebaseFirestoreException.Code.UNAVAILABLE) {
                            ref.get(Source.SERVER)
                                    .addOnSuccessListener(docSnap -> {
                                        Log.d(getTag(), "Got document " + ref.getId() + " from server");
                                        onSnapshot(docSnap, shallow, stale);
                                    })
                                    .addOnFailureListener(e2 -> {
                                        Log.d(getTag(), "Error getting document " + ref.getId() + ": " + e2);
                                        executeCallbacks(null);
                                    });
                        } else {
                            executeCallbacks(null);
                        }
                    });
        }
        return result;
    }

    /**
     * Fetches entities and keeps the dependency graph that maps a requested id to the ids that
     * requested it; the default methods lock on the delegate, so entities sharing it serialise
     * their graph changes.
     */
    public interface Delegate {

        com.miletor.shared.model.Player getCurrentPlayer();

        /**
         * Maps an entity id to the ids of the entities that requested it.
         */
        Map<String, Set<String>> getDependencyRequests();

        <T extends EntityBase> void getEntities(Class<T> cl, List<String> ids, List<Map<String, String>> arguments, boolean shallow, boolean stale, MultiEntityCallback<T> callback);

        <T extends EntityBase> T getEntity(Class<T> cl, String id, Map<String, String> arguments, boolean shallow, boolean stale, Callback<T> callback);

        <T extends Entity> T newPojo(Class<T> cl, Map<String, Object> data);

        /**
         * Adds requester to requested's set after reducing both to their last path segment; a
         * repeated pair is logged and left unchanged.
         */
        default void addDependencyRequest(String requested, String requester) {
            synchronized (this) {
                String requestedId = EntityBase.getRealId(requested);
                String requesterId = EntityBase.getRealId(requester);
                Set<String> requesters = getDependencyRequests().computeIfAbsent(requestedId, k -> new HashSet<>());
                if (requesters.contains(requesterId)) {
                    Log.d(EntityBase.class.getSimpleName(), "SHOULD NEVER PLACE REDUNDANT DEPENDENCY REQUESTS, " + requesterId + " HAS ALREADY REQUESTED " + requestedId);
                    return;
                }
                requesters.add(requesterId);
                getDependencyRequests().put(requestedId, requesters);
            }
        }

        /**
         * Collects every id requester depends on, directly or transitively: with {B:{A}, C:{B}}, A
         * first gets {B}, then B's dependency C is merged in to give {B, C}.
         */
        default Set<String> getDependencies(String requester) {
            synchronized (this) {
                Set<String> dependencies = getDependencyRequests().entrySet().stream()
                        .filter(entry -> entry.getValue().contains(requester))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toSet());
                if (dependencies.isEmpty()) {
                    return dependencies;
                }
                dependencies.stream()
                        .map(this::getDependencies)
                        .reduce((first, second) -> Stream.concat(first.stream(), second.stream()).collect(Collectors.toSet()))
                        .ifPresent(dependencies::addAll);
                return dependencies;
            }
        }

        default <T extends EntityBase> void getEntities(Class<T> cl, List<String> ids, MultiEntityCallback<T> callback) {
            getEntities(cl, ids, false, true, callback);
        }

        default <T extends EntityBase> T getEntity(Class<T> cl, String id, Callback<T> callback) {
            return getEntity(cl, id, null, false, true, callback);
        }

        /**
         * Removes one requester and drops the entry once its set is empty, so requested ids with
         * no requesters do not linger.
         */
        default void removeDependencyRequest(String requested, String requester) {
            synchronized (this) {
                String requestedId = EntityBase.getRealId(requested);
                String requesterId = EntityBase.getRealId(requester);
                Set<String> requesters = getDependencyRequests().computeIfAbsent(requestedId, k -> new HashSet<>());
                requesters.remove(requesterId);
                if (requesters.isEmpty()) {
                    getDependencyRequests().remove(requestedId);
                } else {
                    getDependencyRequests().put(requestedId, requesters);
                }
            }
        }

        /**
         * Removes requester from every set but leaves emptied sets in the map.
         */
        default void removeRequests(String requester) {
            synchronized (this) {
                getDependencyRequests().entrySet().stream()
                        .filter(entry -> entry.getValue().contains(requester))
                        .forEach(entry -> entry.getValue().remove(requester));
            }
        }

        /**
         * True if otherId requested id directly or requested one of its requesters: with {C:{B},
         * B:{A}}, requestExists(C, A) misses at C but finds A through B.
         */
        default boolean requestExists(String id, String otherId) {
            synchronized (this) {
                String realId = EntityBase.getRealId(id);
                String otherRealId = EntityBase.getRealId(otherId);
                Set<String> requesters = getDependencyRequests().get(realId);
                if (requesters != null && !requesters.isEmpty()) {
                    if (requesters.contains(otherRealId)) {
                        return true;
                    }
                    return requesters.stream().anyMatch(requester -> requestExists(requester, otherRealId));
                }
                return false;
            }
        }

        /**
         * Same conversion as EntityBase.setField, applied to a given entity: null is ignored, an
         * exact class is set directly and numbers are narrowed to the boxed field type.
         */
        default void setField(Field field, EntityBase entity, Object value) throws IllegalAccessException {
            if (value == null) {
                return;
            }

            if (field.getType() == value.getClass()) {
                field.set(entity, value);
                return;
            }

            if (Number.class.isAssignableFrom(field.getType()) && Number.class.isAssignableFrom(value.getClass())) {
                if (field.getType().equals(Long.class)) {
                    value = ((Number) value).longValue();
                } else if (field.getType().equals(Double.class)) {
                    value = ((Number) value).doubleValue();
                } else if (field.getType().equals(Integer.class)) {
                    value = ((Number) value).intValue();
                } else if (field.getType().equals(Float.class)) {
                    value = ((Number) value).floatValue();
                }
                field.set(entity, value);
                return;
            }
            Log.d(entity.getTag(), field.getName() + " is not assignable");

            try {
                // A firebase-package class named after the field type is treated as a map type,
                // instantiated and filled from the value.
                Class entityClass = Class.forName("com.miletor.shared.model.firebase." + field.getType().getSimpleName());
                Log.d(entity.getTag(), field.getType().getSimpleName() + " is an entity");
                if (Map.class.isAssignableFrom(entityClass)) {
                    Map map = (Map) entityClass.newInstance();
                    map.putAll((Map) value);
                    field.set(entity, map);
                }
            } catch (ClassNotFoundException e) {
                Log.d(entity.getTag(), field.getType().getSimpleName() + " is not entity");
                // Collection fields try the pojo element type from the generic argument; other
                // fields without a firebase class receive the raw value.
                if (Collection.class.isAssignableFrom(field.getType())) {
                    try {
                        Class nestedPojo = EntityBase.getNestedPojoClass(field);
                        if (Map.class.isAssignableFrom(field.getType())) {
                            field.set(entity, ((Map<String, Map<String, Object>>) value).entrySet().stream()
                                    .map(x -> {
                                        try {
                                            Map map = (Map) nestedPojo.newInstance();
                                            map.putAll(x.getValue());

                                            return new AbstractMap.SimpleEntry<>(x.getKey(), map);
                                        } catch (IllegalAccessException | InstantiationException e2) {
                                            throw new RuntimeException(e2);
                                        }
                                    })
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
                        }

                        if (List.class.isAssignableFrom(field.getType())) {
                            field.set(entity, ((List<Map<String, Object>>) value).stream()
                                    .map(x -> {
                                        try {
                                            Map map = (Map) nestedPojo.newInstance();
                                            map.putAll(x);

                                            return map;
                                        } catch (IllegalAccessException | InstantiationException e2) {
                                            throw new RuntimeException(e2);
                                        }
                                    })
                                    .collect(Collectors.toList()));
                        }
                    } catch (ClassNotFoundException e1) {
                        field.set(entity, value);
                    }
                } else {
                    field.set(entity, value);
                }
            } catch (ClassCastException e) {
                Log.d(entity.getTag(), "Cannot cast " + value.toString() + " into " + field.getType().getSimpleName() + ": " + e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * True if some requester of id, or a requester further up, already depends on otherId:
         * with {B:{A}, C:{A}}, sharedRequesterExists(B, C) is true because A's dependencies are
         * {B, C}.
         */
        default boolean sharedRequesterExists(String id, String otherId) {
            synchronized (this) {
                String realId = EntityBase.getRealId(id);
                String otherRealId = EntityBase.getRealId(otherId);
                Set<String> requesters = getDependencyRequests().get(realId);
                if (requesters != null && !requesters.isEmpty()) {
                    if (requesters.stream().anyMatch(requester -> getDependencies(requester).contains(otherRealId))) {
                        return true;
                    }
                    return requesters.stream().anyMatch(requester -> sharedRequesterExists(requester, otherRealId));
                }
                return false;
            }
        }

        default <T extends EntityBase> void getEntities(Class<T> cl, List<String> ids, boolean shallow, boolean stale, MultiEntityCallback<T> callback) {
            getEntities(cl, ids, null, shallow, stale, callback);
        }

        default <T extends EntityBase> T getEntity(Class<T> cl, String id, boolean shallow, boolean stale, Callback<T> callback) {
            return getEntity(cl, id, null, shallow, stale, callback);
        }

        default <T extends EntityBase> List<T> getEntities(Class<T> cl, List<String> ids) {
            return getEntities(cl, ids, false, true);
        }

        default <T extends EntityBase> List<T> getEntities(Class<T> cl, List<String> ids, boolean shallow, boolean stale) {
            return getEntities(cl, ids, null, shallow, stale);
        }

        /**
         * Fetches each id with a null callback, taking the argument map at the same index; when
         * not null, arguments must be at least as long as ids.
         */
        default <T extends EntityBase> List<T> getEntities(Class<T> cl, List<String> ids, List<Map<String, String>> arguments, boolean shallow, boolean stale) {
            return IntStream.range(0, ids.size())
                    .mapToObj(i -> getEntity(cl, ids.get(i), arguments == null ? null : arguments.get(i), shallow, stale, null))
                    .collect(Collectors.toList());
        }
    }

    /**
     * SHALLOW loads skip the updated and snapshotUpdated hooks; DEEP loads, including every change
     * from the live listener, go through them.
     */
    public enum UpdateType {
        SHALLOW,
        DEEP
    }

    /**
     * Receives the loaded entity, or null when the document does not exist or could not be
     * fetched.
     */
    public interface Callback<T extends EntityBase> {
        void updated(T entity);
    }

    /**
     * Receives the loaded entities in one list; the placeholder delegate passes null.
     */
    public interface MultiEntityCallback<T extends EntityBase> {
        void updated(List<T> entities);
    }

}
