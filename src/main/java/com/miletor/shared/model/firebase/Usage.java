/*
 * Links one equipment and one session by their identifiers and resolves them into entities through
 * the EntityBase fetch helpers. The public setters store only the identifier and mark the field
 * changed. When updated later runs for equipmentKey or sessionKey, the matching private loader
 * fetches that entity and only then reports success for the field. Loaders answer null for a null
 * key or one shouldFetch rejects, and hold each fetched key in refCount until its result arrives.
 */
package com.miletor.shared.model.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.List;

import app.json.JsonIgnore;

@JsonIgnore
public class Usage extends EntityBase implements com.miletor.shared.model.Usage {

    /**
     * Names the two key fields that refer to other entities.
     */
    @Override
    protected List<String> getRelationShipKeys() {
        List<String> keys = new ArrayList<>();
        keys.add("equipmentKey");
        keys.add("sessionKey");
        return keys;
    }

    String equipmentKey;

    private void setEquipment(boolean update, EntityBase.Callback<Equipment> callback) {
        // Copied to a local so the lambda removes from refCount the same key it added, even if
        // equipmentKey changes before the fetch completes.
        String key = equipmentKey;
        if (key == null) {
            callback.updated(null);
            return;
        }
        if (!shouldFetch(key)) {
            log("Equipment "+equipmentKey+" depends on this item, no need to fetch");
            callback.updated(null);
            return;
        }
        log("Fetching Equipment "+equipmentKey);
        addDependencyRequest(key);
        refCount.add(key);
        getEntity(Equipment.class, key, false, update, (e) -> {
            refCount.remove(key);
            log("Updated equipment "+equipmentKey+", refs left: "+refCount );
            callback.updated(e);
        });
    }
    String sessionKey;

    private void setSession(boolean update, EntityBase.Callback<Session> callback) {
        // Local copy for the same reason as in the equipment loader.
        String key = sessionKey;
        if (key == null) {
            callback.updated(null);
            return;
        }
        if (!shouldFetch(key)) {
            log("Session "+sessionKey+" depends on this item, no need to fetch");
            callback.updated(null);
            return;
        }
        log("Fetching Session "+sessionKey);
        addDependencyRequest(key);
        refCount.add(key);
        getEntity(Session.class, key, false, update, (s) -> {
            refCount.remove(key);
            log("Updated session "+sessionKey+", refs left: "+refCount );
            callback.updated(s);
        });
    }
    @Override
    public void setEquipment(com.miletor.shared.model.Equipment equipment) {
        // A null equipment clears the key, and the field is still marked changed.
        this.equipmentKey = equipment == null ? null : equipment.getIdentifier();
        addUpdatedField("equipmentKey");
    }

    @Override
    public void setSession(com.miletor.shared.model.Session session) {
        this.sessionKey = session == null ? null : session.getIdentifier();
        addUpdatedField("sessionKey");
    }

    @Override
    void updated(String field, boolean stream) {
        // Only the two key fields trigger a fetch, and success for them is reported from the fetch
        // callback after the entity arrives. Any other field succeeds at once.
        switch (field){
            case "equipmentKey":
                setEquipment(stream, (e) -> {
                    onUpdatedSuccess(field);
                });
                break;
            case "sessionKey":
                setSession(stream, (s) -> {
                    onUpdatedSuccess(field);
                });
                break;
            default:
                onUpdatedSuccess(field);
                break;
        }
    }

    @Override
    @Exclude
    public com.miletor.shared.model.Equipment getEquipment() {
        // Calls getEntity without a callback and returns its result directly. Firestore skips this
        // getter and maps the raw key through getEquipmentFS instead.
        return getEntity(Equipment.class, equipmentKey, false, false, null);
    }
    @PropertyName("equipmentKey")
    public String getEquipmentFS() {
        return equipmentKey;
    }

    @Override
    @Exclude
    public com.miletor.shared.model.Session getSession() {
        return getEntity(Session.class, sessionKey, false, false, null);
    }
    @PropertyName("sessionKey")
    public String getSessionFS() {
        return sessionKey;
    }


    @Override
    public String serializedJSON() {
        return null;
    }
    @Override
    public void setIdentifier(String identifier) {
        
    }

}
