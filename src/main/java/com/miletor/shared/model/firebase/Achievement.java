/*
 * Firestore-backed achievement of a player, holding type, category, value, date, source and a
 * player key. Setters record changed field names in updatedFields. updated, called with a field
 * name, first resolves the player through getEntity when the field is playerKey, then reports
 * success through onUpdatedSuccess. The date is stored as epoch milliseconds, and the Date
 * accessors convert on the way in and out.
 */
package com.miletor.shared.model.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Achievement extends EntityBase implements com.miletor.shared.model.Achievement {

    String type;
    String categoryId;
    Double value;
    Long date;
    String source;
    String playerKey;

    @Override
    protected List<String> getRelationShipKeys() {
        List<String> keys = new ArrayList<>();
        keys.add("playerKey");
        return keys;
    }

    @Override
    public String getType() {
        return type == null ? null : type;
    }

    @Override
    public void setType(String type) {
        // A null argument is ignored, so a value already set cannot be cleared through this
        // setter; the other value setters here behave the same way.
        if (type == null) return;
        this.type = type;
        updatedFields.add("type");
    }

    @Override
    public String getCategoryId() {
        return categoryId == null ? null : categoryId;
    }

    @Override
    public void setCategoryId(String categoryId) {
        if (categoryId == null) return;
        this.categoryId = categoryId;
        updatedFields.add("categoryId");
    }

    @Override
    public Double getValue() {
        return value == null ? null : value;
    }

    @Override
    public void setValue(Double value) {
        if (value == null) return;
        this.value = value;
        updatedFields.add("value");
    }

    /**
     * Excluded from Firestore mapping; getDateFS supplies the stored value under the name date.
     */
    @Override
    @Exclude
    public Date getDate() {
        Date result = null;
        if (date != null) {
            result = new java.util.Date(date);
        }
        return date == null ? null : result;
    }

    @PropertyName("date")
    public Long getDateFS() {
        return date;
    }

    @Override
    public void setDate(Date date) {
        if (date == null) return;
        // Keeps epoch milliseconds, e.g. a Date 1000 ms past the epoch is stored as 1000L.
        this.date = date.getTime();
        updatedFields.add("date");
    }

    @Override
    public void setIdentifier(String s) {

    }

    @Override
    void updated(String field, boolean dependent) {
        // playerKey waits for the player lookup before success is reported; any other field
        // succeeds at once.
        switch (field) {
            case "playerKey":
                setPlayer(dependent, player -> onUpdatedSuccess(field));
                break;
            default:
                onUpdatedSuccess(field);
                break;
        }
    }

    /**
     * The callback gets null when there is no key or when shouldFetch declines because the player
     * depends on this item. Otherwise the key is registered as a dependency request and held in
     * refCount until getEntity answers, then removed, and the fetched player is passed on.
     * createIfNeeded is forwarded to getEntity.
     */
    private void setPlayer(boolean createIfNeeded, EntityBase.Callback<Player> cb) {
        if (playerKey == null) {
            getTag();
            cb.updated(null);
        } else if (!shouldFetch(playerKey)) {
            getTag();
            new StringBuilder().append("Player ").append(playerKey).append(" depends on this item, no need to fetch");
            cb.updated(null);
            return;
        } else {
            getTag();
            new StringBuilder().append("Fetching Player ").append(playerKey);
            addDependencyRequest(playerKey);
            refCount.add(playerKey);
            getEntity(Player.class, playerKey, false, createIfNeeded, m -> {
                refCount.remove(playerKey);
                getTag();
                new StringBuilder().append("Updated player ").append(playerKey).append(", refs left: ").append(refCount);
                cb.updated(m);
            });
        }
    }

    @Override
    @Exclude
    public com.miletor.shared.model.Player getPlayer() {
        // Lookup by playerKey with no callback and without creating the player.
        return getEntity(Player.class, playerKey, false, false, null);
    }

    @PropertyName("playerKey")
    public String getPlayerFS() {
        return playerKey;
    }

    @Override
    public void setPlayer(com.miletor.shared.model.Player player) {
        // Unlike the value setters, a null player is accepted and clears playerKey.
        playerKey = player == null ? null : player.getIdentifier();
        addUpdatedField("playerKey");
    }

    @Override
    public String getSource() {
        return source == null ? null : source;
    }

    @Override
    public void setSource(String source) {
        if (source == null) return;
        this.source = source;
        updatedFields.add("source");
    }

    @Override
    public String serializedJSON() {
        return null;
    }
}
