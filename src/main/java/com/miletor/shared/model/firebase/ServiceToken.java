/*
 * Stores a service token for a player, keeping the player as an identifier and the date as epoch
 * milliseconds so Firestore writes plain values. Setters for date, service and token ignore null
 * and leave the old value. The player setter accepts null to clear the link. Each setter records
 * the changed field name, and updated() resolves the player relationship before reporting success.
 */
package com.miletor.shared.model.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceToken extends EntityBase implements com.miletor.shared.model.ServiceToken{

    /**
     * Epoch milliseconds that getDate turns back into a Date. For example, 1000L becomes the
     * instant one second after the epoch.
     */
    Long date;
    String playerKey;
    String service;
    String token;
    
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
        List<String> keys = new ArrayList<>();
        keys.add("playerKey");
        return keys;
    }

    @Override
    public void setDate(Date date) {
        // Null is ignored, so once set the date cannot be cleared through this setter.
        if(date == null){
            return;
        }
        this.date = date.getTime();
        updatedFields.add("date");
    }

    @Override
    public void setPlayer(com.miletor.shared.model.Player player) {
        this.playerKey = player == null ? null : player.getIdentifier();
        addUpdatedField("playerKey");
    }

    @Override
    public void setService(String service) {
        if(service == null){
            return;
        }
        this.service = service;
        updatedFields.add("service");
    }

    @Override
    public void setToken(String token) {
        // Null is ignored, which leaves any earlier token in place and not marked as updated.
        if(token == null){
            return;
        }
        this.token = token;
        updatedFields.add("token");
    }

    @Override
    void updated(String fieldName, boolean push) {
        switch (fieldName){
            case "playerKey":
                setPlayer(push, p -> onUpdatedSuccess(fieldName));
                break;
            default:
                onUpdatedSuccess(fieldName);
                break;
        }
    }

    private void setPlayer(boolean refresh, EntityBase.Callback<Player> callback) {
        // Local copy so the completion lambda removes from refCount the same key that was added.
        String playerKey = this.playerKey;
        if(playerKey == null){
            getTag();
            callback.updated(null);
            return;
        }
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

    /**
     * A new Date is built on each call, so changing the returned object leaves the stored millis
     * unchanged.
     */
    @Exclude
    @Override
    public Date getDate() {
        return date == null ? null : new Date(date);
    }

    /**
     * Exposes the raw millis under the Firestore name "date", while getDate is excluded from
     * mapping.
     */
    @PropertyName("date")
    public Long getDateFS() {
        return date;
    }

    @Exclude
    @Override
    public com.miletor.shared.model.Player getPlayer() {
        return getEntity(Player.class, playerKey, false, false, null);
    }

    @PropertyName("playerKey")
    public String getPlayerFS() {
        return playerKey;
    }

    @Override
    public String getService() {
        return service == null ? null : service;
    }

    @Override
    public String getToken() {
        return token == null ? null : token;
    }
}
