/*
 * Firestore-backed calibration tied to a session and a basket, holding direction, inclination,
 * tilt angle and tilt variance. Session and basket are referenced through stored keys, while the
 * player is taken from the parent id, so setPlayer(Player) has no effect. Value setters skip null
 * and record the changed field in updatedFields. updated then resolves the related entity for
 * sessionKey, playerKey or basketKey before calling onUpdatedSuccess, and snapshotUpdated resolves
 * the player and reports success under the snapshot id. Each private resolver holds its key in
 * refCount while getEntity is pending and removes it in the callback.
 */
package com.miletor.shared.model.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.List;

public class Calibration extends EntityBase implements com.miletor.shared.model.Calibration {

    String sessionKey;
    String basketKey;
    Double direction;
    Double inclination;
    Double tiltAngle;
    Double tiltAngleVar;

    @Override
    protected List<String> getRelationShipKeys() {
        List<String> keys = new ArrayList<>();
        keys.add("sessionKey");
        keys.add("basketKey");
        return keys;
    }

    @Override
    void updated(String field, boolean dependent) {
        switch (field) {
            case "sessionKey":
                setSession(dependent, session -> onUpdatedSuccess(field));
                break;
            // playerKey resolves the player from the parent id, since no playerKey field is stored
            // here.
            case "playerKey":
                setPlayer(dependent, player -> onUpdatedSuccess(field));
                break;
            case "basketKey":
                setBasket(dependent, basket -> onUpdatedSuccess(field));
                break;
            // Any other field reports success at once.
            default:
                onUpdatedSuccess(field);
        }
    }

    /**
     * The callback gets null when there is no parent id or shouldFetch declines. Otherwise the id
     * is held in refCount and registered as a dependency request until getEntity answers.
     */
    private void setPlayer(boolean createIfNeeded, EntityBase.Callback<Player> cb) {
        if (getParentId() == null) {
            getTag();
            cb.updated(null);
        } else if (!shouldFetch(getParentId())) {
            getTag();
            new StringBuilder().append("Player ").append(getParentId()).append(" depends on this item, no need to fetch");
            cb.updated(null);
            return;
        } else {
            getTag();
            new StringBuilder().append("Fetching Player ").append(getParentId());
            addDependencyRequest(getParentId());
            // Added before the fetch and removed in its callback, so refCount lists the lookups
            // still pending.
            refCount.add(getParentId());
            getEntity(Player.class, getParentId(), false, createIfNeeded, m -> {
                refCount.remove(getParentId());
                getTag();
                new StringBuilder().append("Updated player ").append(getParentId()).append(", refs left: ").append(refCount);
                cb.updated(m);
            });
        }
    }

    /**
     * Same three cases as the player lookup, keyed by basketKey.
     */
    private void setBasket(boolean createIfNeeded, EntityBase.Callback<Basket> cb) {
        if (basketKey == null) {
            getTag();
            cb.updated(null);
        } else if (!shouldFetch(basketKey)) {
            getTag();
            new StringBuilder().append("Basket ").append(basketKey).append(" depends on this item, no need to fetch");
            cb.updated(null);
            return;
        } else {
            getTag();
            new StringBuilder().append("Fetching Basket ").append(basketKey);
            addDependencyRequest(basketKey);
            refCount.add(basketKey);
            getEntity(Basket.class, basketKey, false, createIfNeeded, m -> {
                refCount.remove(basketKey);
                getTag();
                new StringBuilder().append("Updated basket ").append(basketKey).append(", refs left: ").append(refCount);
                cb.updated(m);
            });
        }
    }

    /**
     * Same three cases, keyed by sessionKey; createIfNeeded is forwarded to getEntity for the
     * fetch.
     */
    private void setSession(final boolean createIfNeeded, final EntityBase.Callback<Session> cb) {
        if (sessionKey == null) {
            getTag();
            cb.updated(null);
        } else if (!shouldFetch(sessionKey)) {
            getTag();
            new StringBuilder().append("Session ").append(sessionKey).append(" depends on this item, no need to fetch");
            cb.updated(null);
            return;
        } else {
            getTag();
            new StringBuilder().append("Fetching Session ").append(sessionKey);
            addDependencyRequest(sessionKey);
            refCount.add(sessionKey);
            getEntity(Session.class, sessionKey, false, createIfNeeded, m -> {
                refCount.remove(sessionKey);
                getTag();
                new StringBuilder().append("Updated session ").append(sessionKey).append(", refs left: ").append(refCount);
                cb.updated(m);
            });
        }
    }

    @Override
    @Exclude
    public com.miletor.shared.model.Player getPlayer() {
        // Passes no callback and no creation flag; the player comes from the parent id.
        return getEntity(Player.class, getParentId(), false, false, null);
    }

    @Override
    public void setPlayer(com.miletor.shared.model.Player player) {

    }

    @Override
    @Exclude
    public com.miletor.shared.model.Basket getBasket() {
        return (Basket) getEntity(Basket.class, basketKey, false, false, null);
    }

    @PropertyName("basketKey")
    public String getBasketFS() {
        return basketKey;
    }

    @Override
    public void setBasket(com.miletor.shared.model.Basket basket) {
        // A null basket is accepted and clears basketKey, unlike the value setters, which ignore
        // null.
        basketKey = basket == null ? null : basket.getIdentifier();
        addUpdatedField("basketKey");
    }

    @Override
    public Double getDirection() {
        return direction == null ? null : direction;
    }

    @Override
    public void setDirection(Double direction) {
        // Null is ignored, so direction cannot be cleared once set.
        if (direction == null) return;
        this.direction = direction;
        updatedFields.add("direction");
    }

    @Override
    public Double getInclination() {
        return inclination == null ? null : inclination;
    }

    @Override
    public void setInclination(Double inclination) {
        if (inclination == null) return;
        this.inclination = inclination;
        updatedFields.add("inclination");
    }

    @Override
    @Exclude
    public com.miletor.shared.model.Session getSession() {
        // Looked up by sessionKey with no callback and without creating the session.
        return (Session) getEntity(Session.class, sessionKey, false, false, null);
    }

    @PropertyName("sessionKey")
    public String getSessionFS() {
        return sessionKey;
    }

    @Override
    public void setSession(com.miletor.shared.model.Session session) {
        // A null session clears sessionKey; the change is recorded with addUpdatedField.
        sessionKey = session == null ? null : session.getIdentifier();
        addUpdatedField("sessionKey");
    }

    @Override
    public Double getTiltAngle() {
        return tiltAngle == null ? null : tiltAngle;
    }

    @Override
    public void setTiltAngle(Double tiltAngle) {
        if (tiltAngle == null) return;
        this.tiltAngle = tiltAngle;
        updatedFields.add("tiltAngle");
    }

    @Override
    public Double getTiltAngleVar() {
        return tiltAngleVar == null ? null : tiltAngleVar;
    }

    @Override
    public String serializedJSON() {
        return null;
    }

    @Override
    public void setTiltAngleVar(Double tiltAngleVar) {
        if (tiltAngleVar == null) return;
        this.tiltAngleVar = tiltAngleVar;
        updatedFields.add("tiltAngleVar");
    }

    @Override
    public void setIdentifier(String s) {

    }

    @Override
    void snapshotUpdated(final boolean isStrictlyParentRelationship) {
        // The parameter is passed as createIfNeeded to the player lookup; success is reported
        // under the snapshot's document id.
        setPlayer(isStrictlyParentRelationship, player -> onUpdatedSuccess(getSnapshot().getId()));
    }
}
