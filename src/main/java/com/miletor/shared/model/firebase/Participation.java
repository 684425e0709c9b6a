/*
 * Links one player to one session by storing each one's identifier rather than the object, so
 * Firestore writes two key strings. Setters record the changed field name. updated() then resolves
 * a relationship field through getEntity before signalling onUpdatedSuccess, and acknowledges any
 * other field at once. refCount holds a key from the start of its fetch until its callback runs.
 */
package com.miletor.shared.model.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.List;

import app.json.JsonIgnore;

@JsonIgnore
public class Participation extends EntityBase implements com.miletor.shared.model.Participation {
    
    /**
     * Identifier of the linked player, or null when none is set. The name playerKey is also the
     * string used in getRelationShipKeys, updated and the Firestore mapping, so renaming must
     * change all of them.
     */
    String playerKey;
    String sessionKey;
    
    @Override
    public String serializedJSON() {
        return null;
    }

    @Override
    public void setIdentifier(String identifier) {
        // Do nothing
    }

    @Override
    protected List<String> getRelationShipKeys() {
        // Both names match cases in updated(), which resolves them through getEntity.
        List<String> keys = new ArrayList<>();
        keys.add("playerKey");
        keys.add("sessionKey");
        return keys;
    }

    @Override
    public void setPlayer(com.miletor.shared.model.Player player) {
        // A null player clears the link, and in either case the field is marked as updated.
        this.playerKey = player == null ? null : player.getIdentifier();
        addUpdatedField("playerKey");
    }

    @Override
    public void setSession(com.miletor.shared.model.Session session) {
        this.sessionKey = session == null ? null : session.getIdentifier();
        addUpdatedField("sessionKey");
    }

    @Override
    /* package */ void updated(String fieldName, boolean push){
        switch (fieldName){
            case "playerKey":
                // The push flag becomes the refresh argument of getEntity. Success is reported
                // once the fetch callback runs, or at once when no fetch is needed.
                setPlayer(push, p -> onUpdatedSuccess(fieldName));
                break;
            case "sessionKey":
                setSession(push, s -> onUpdatedSuccess(fieldName));
                break;
            default:
                onUpdatedSuccess(fieldName);
                break;
        }
    }

    private void setPlayer(boolean refresh, EntityBase.Callback<Player> callback) {
        // Copied to a local so the completion lambda removes the same key it added, even if the
        // field is reassigned before the fetch finishes.
        String playerKey = this.playerKey;
        if(playerKey == null){
            getTag();
            callback.updated(null);
            return;
        }
        // When shouldFetch is false no fetch is made, and the callback gets null just as it does
        // for a missing key.
        if(!shouldFetch(playerKey)){
            getTag();
            new StringBuilder().append("Player ").append(this.playerKey).append(" depends on this item, no need to fetch");
            callback.updated(null);
            return;
        }
        getTag();
        new StringBuilder().append("Fetching Player ").append(this.playerKey);
        addDependencyRequest(this.playerKey);
        refCount.add(this.playerKey);
        getEntity(Player.class, this.playerKey, false, refresh, p -> {
            refCount.remove(playerKey);
            getTag();
            new StringBuilder().append("Updated player ").append(this.playerKey).append(", refs left: ").append(refCount);
            callback.updated(p);
        });
    }

    private void setSession(boolean refresh, EntityBase.Callback<Session> callback) {
        String sessionKey = this.sessionKey;
        if(sessionKey == null){
            getTag();
            callback.updated(null);
            return;
        }
        if(!shouldFetch(sessionKey)){
            getTag();
            new StringBuilder().append("Session ").append(this.sessionKey).append(" depends on this item, no need to fetch");
            callback.updated(null);
            return;
        }
        getTag();
        new StringBuilder().append("Fetching Session ").append(this.sessionKey);
        addDependencyRequest(this.sessionKey);
        refCount.add(this.sessionKey);
        getEntity(Session.class, this.sessionKey, false, refresh, s -> {
            refCount.remove(sessionKey);
            getTag();
            new StringBuilder().append("Updated session ").append(this.sessionKey).append(", refs left: ").append(refCount);
            callback.updated(s);
        });
    }

    /**
     * Excluded from Firestore mapping so only the key is written. The player is looked up with
     * refresh false and no callback.
     */
    @Exclude
    @Override
    public com.miletor.shared.model.Player getPlayer() {
        return getEntity(Player.class, playerKey, false, false, null);
    }

    @PropertyName("playerKey")
    public String getPlayerFS() {
        return playerKey;
    }

    @Exclude
    @Override
    public com.miletor.shared.model.Session getSession() {
        return getEntity(Session.class, sessionKey, false, false, null);
    }

    @PropertyName("sessionKey")
    public String getSessionFS() {
        return sessionKey;
    }

}
