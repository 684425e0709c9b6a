package com.miletor.shared.services;

import com.miletor.shared.model.Entity;
import com.miletor.shared.model.Location;
import com.miletor.shared.model.Player;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>PersistenceService</b> is an interface which exposes a Model-View-Controller
 * storage engine API.
 *
 */
public interface PersistenceService extends AbstractService {

    /**
     * Delivers the result of a query.
     *
     */
    public interface Callback<T extends Object> {

        /**
         * Passes a list of resulting model objects to the callback method. The list may be
         * empty.
         *
         * @param list resulting list of objects.
         */
        public void onCompleted(List<T> list);
    }

    /**
     * An identifier for a condition that must be met for an object to included in results.
     *
     */
    public interface Condition {

    }

    /**
     * An identifier for a condition that can modify the final results.
     *
     */
    public interface Option {

    }

    /**
     * A category for events pertaining to storing, querying, and removing data. The
     * events of this category are defined in events within the scope of this category.
     *
     * @see #ACTION_PERSISTENCE_STORE_STORE
     * @see #ACTION_PERSISTENCE_STORE_UPDATED
     * @see #ACTION_PERSISTENCE_STORE_REQUEST
     */
    public static final String PERSISTENCE_STORE_EVENT = "com.miletor.shared.services.category.PERSISTENCE_STORE_EVENT";

    /**
     * Occurs (in the form of a broadcast intent) when an object is stored.
     *
     * @see #EXTRA_PERSISTENCE_STORE_OBJECT_ID
     * @see #EXTRA_PERSISTENCE_STORE_OBJECT_TYPE
     */
    public static final String ACTION_PERSISTENCE_STORE_STORE = "com.miletor.shared.services.action.PERSISTENCE_STORE_STORE";

    /**
     * Occurs (in the form of a broadcast intent) when an object identified by type and id is updated.
     * The extended data elements, EXTRA_PERSISTENCE_STORE_OBJECT_ID and EXTRA_PERSISTENCE_STORE_OBJECT_TYPE,
     * provide the string identifier and type of the object updated.
     *
     * @see #EXTRA_PERSISTENCE_STORE_OBJECT_ID
     * @see #EXTRA_PERSISTENCE_STORE_OBJECT_TYPE
     */
    public static final String ACTION_PERSISTENCE_STORE_UPDATED = "com.miletor.shared.services.action.PERSISTENCE_STORE_UPDATED";

    /**
     * Requests the result of a query against the data store.
     *
     * @see #EXTRA_PERSISTENCE_STORE_OBJECT_ID
     * @see #EXTRA_PERSISTENCE_STORE_OBJECT_TYPE
     */
    public static final String ACTION_PERSISTENCE_STORE_REQUEST = "com.miletor.shared.services.action.PERSISTENCE_STORE_REQUEST";

    /**
     * Provides the string identifier of the object stored, updated, or requested.
     *
     */
    public static final String EXTRA_PERSISTENCE_STORE_OBJECT_ID = "com.miletor.shared.services.extra.OBJECT_ID";

    /**
     * Provides the string type of the object or objects stored, updated, or requested.
     *
     */
    public static final String EXTRA_PERSISTENCE_STORE_OBJECT_TYPE = "com.miletor.shared.services.extra.OBJECT_TYPE";

    /**
     * A known identifier for the default casual player.
     *
     */
    public static final String CASUAL_PLAYER_ID = "casual";

    /* Querying */

    <T extends Entity> void get(Class<T> cls, String predicate, Callback<T> callback);

    <T extends Entity> void get(Class<T> cls, Location layer, Integer layerLevel, Callback<T> callback);

    <T extends Entity> void get(Class<T> cls, List<Condition> predicates, List<Option> options, Callback<T> callback);

    <T extends Entity> void getAll(List<String> ids, Class<T> cls, List<Map<String,String>> scope, Callback<T> callback);

    <T extends Entity> void get(String id, Class<T> cls, Map<String,String> scope, Callback<T> callback);

    <T extends Entity> T get(String id, Class<T> cls, Map<String,String> scope);

    default <T extends Entity> T get(String id, Class<T> cls) {

        // The cast picks the synchronous overload that returns T; a bare null would match both the
        // Map and the Callback versions.
        return get(id, cls, (Map<String,String>) null);
    }

    default Player getCasualPlayer() {

        // Looks up the fixed CASUAL_PLAYER_ID with no scope.
        return get(CASUAL_PLAYER_ID, Player.class);
    }

    Player getCurrentPlayer();

    void getCurrentPlayer(Callback<Player> callback);

    default <T extends Entity> void getAll(List<String> ids, Class<T> cls, Callback<T> callback) {

        getAll(ids, cls, null, callback);
    }

    /**
     * Callback form of get(id, cls), also with a null scope.
     */
    default <T extends Entity> void get(String id, Class<T> cls, Callback<T> callback) {

        get(id, cls, null, callback);
    }

    /* Storing */

    default Player newGuest(String name) {

        // Uses a height of 180 when none is given.
        return newGuest(name, 180);
    }

    default Player newGuest(String name, int height) {

        // The player is built from a property map; guest is always true for players made here, and
        // height goes in boxed as an Integer.
        HashMap<String, Object> properties = new HashMap<>();

        properties.put("name", name);
        properties.put("height", height);
        properties.put("guest", true);

        final Player player = newInstance(Player.class, properties);

        // Stored before returning; the boolean from store is not checked, so the player is
        // returned even when storing fails.
        store(player);

        return player;
    }

    boolean store(Entity entity);

    boolean store(Entity entity, Entity.Callback callback);

    <T extends Entity> T newInstance(Class<T> cls, String id, Map<String,String> scope, Map<String,Object> properties);

    /**
     * Each shorthand fills unused arguments with null and delegates to the four-argument
     * newInstance. A caller who passes null to newInstance(cls, null) or to a three-argument form
     * must cast it, since the String-id and Map overloads both match a bare null.
     */
    default <T extends Entity> T newInstance(Class<T> cls) {

        return newInstance(cls, (String)null, (Map<String,String>)null, (Map<String,Object>)null);
    }

    default <T extends Entity> T newInstance(Class<T> cls, String id) {

        return newInstance(cls, id, (Map<String,String>)null, (Map<String,Object>)null);
    }

    default <T extends Entity> T newInstance(Class<T> cls, Map<String,Object> properties) {

        return newInstance(cls, (String)null, (Map<String,String>)null, properties);
    }

    default <T extends Entity> T newInstance(Class<T> cls, String id, Map<String,Object> properties) {

        return newInstance(cls, id, (Map<String,String>)null, properties);
    }

    default <T extends Entity> T newInstance(Class<T> cls, Map<String,String> scope, Map<String,Object> properties) {

        return newInstance(cls, (String)null, scope, properties);
    }

    /* Changing */

    <T extends Entity> boolean storeAll(Collection<T> collection, Class<T> cls);

    boolean remove(Entity entity);

    /* Predicate Builder */

    <T> Condition equalTo(String key, Comparable<T> criteria);

    <T> Condition lessThan(String key, Comparable<T> criteria);

    <T> Condition greaterThan(String key, Comparable<T> criteria);

    <T> Condition lessThanOrEqualTo(String key, Comparable<T> criteria);

    <T> Condition greaterThanOrEqualTo(String key, Comparable<T> criteria);

    <T> Condition arrayContains(String key, Comparable<T> criteria);

    /**
     * limit and sort build Options for the options list of get(cls, predicates, options,
     * callback); Conditions from the builders above go in its predicates list.
     */
    Option limit(int limit);

    /**
     * Sorts ascending by default; call sort(key, true) for descending order.
     */
    default Option sort(String key) {

        return sort(key, false);
    }

    Option sort(String key, boolean descending);
}
