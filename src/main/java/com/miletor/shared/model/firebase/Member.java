/*
 * Firestore-backed link entity that joins one player to one team by storing their identifiers in
 * playerKey and teamKey. Setters store an id or null and mark the key updated. When updated
 * reports either key, the matching private fetch loads the referenced entity, tracking its id in
 * refCount until the callback runs, and only then acknowledges the field. The public getters
 * resolve the referenced entity on demand, while the FS getters expose the raw keys for
 * serialization.
 */
package com.miletor.shared.model.firebase;

import android.util.Log;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.List;

import app.json.JsonIgnore;

@JsonIgnore
public class Member extends EntityBase implements com.miletor.shared.model.Member {

    String teamKey;
    String playerKey;

    @Override
    protected List<String> getRelationShipKeys() {
        final ArrayList<String> keys = new ArrayList<>();
        keys.add("playerKey");
        keys.add("teamKey");
        return keys;
    }

    @Override
    public void setPlayer(com.miletor.shared.model.Player value) {
        // Unlike the null-ignoring setters elsewhere in this model, null is accepted here: it
        // clears playerKey and still marks the field updated; setTeam behaves the same way.
        this.playerKey = value == null ? null : value.getIdentifier();
        addUpdatedField("playerKey");
    }

    @Override
    public void setTeam(com.miletor.shared.model.Team value) {
        this.teamKey = value == null ? null : value.getIdentifier();
        addUpdatedField("teamKey");
    }

    /**
     * Both relationship keys report onUpdatedSuccess only from their fetch callbacks; any other
     * field is acknowledged at once.
     */
    @Override
    void updated(String field, boolean isOffline) {
        switch (field) {
            case "playerKey": {
                setPlayer(isOffline, m -> onUpdatedSuccess(field));
                break;
            }
            case "teamKey": {
                setTeam(isOffline, m -> onUpdatedSuccess(field));
                break;
            }
            default: {
                onUpdatedSuccess(field);
            }
        }
    }

    /**
     * A missing key, or a key rejected by shouldFetch, yields a null callback without any request;
     * otherwise the player is fetched and passed on after its id leaves refCount.
     */
    private void setPlayer(boolean isOffline, EntityBase.Callback<Player> callback) {
        if (playerKey == null) {
            Log.d(getTag(), "No player id");
            callback.updated(null);
        } else if (!shouldFetch(playerKey)) {
            Log.d(getTag(), "Player " + playerKey + " depends on this item, no need to fetch");
            callback.updated(null);
        } else {
            Log.d(getTag(), "Fetching Player " + playerKey);
            addDependencyRequest(playerKey);
            refCount.add(playerKey);
            getEntity(Player.class, playerKey, false, isOffline, (team -> {
                refCount.remove(playerKey);
                Log.d(getTag(), "Updated player " + playerKey + ", refs left: " + refCount);
                callback.updated(team);
            }));
        }
    }

    private void setTeam(boolean isOffline, EntityBase.Callback<Team> callback) {
        final String teamId = teamKey;
        if (teamId == null) {
            Log.d(getTag(), "No team id");
            callback.updated(null);
        } else if (!shouldFetch(teamKey)) {
            Log.d(getTag(), "Team " + teamKey + " depends on this item, no need to fetch");
            callback.updated(null);
        } else {
            Log.d(getTag(), "Fetching Team " + teamKey);
            addDependencyRequest(teamKey);
            refCount.add(teamKey);
            getEntity(Team.class, teamKey, false, isOffline, (team -> {
                refCount.remove(teamKey);
                Log.d(getTag(), "Updated team " + teamKey + ", refs left: " + refCount);
                callback.updated(team);
            }));
        }
    }

    @Exclude
    @Override
    public com.miletor.shared.model.Player getPlayer() {
        return getEntity(Player.class, playerKey, false, false, null);
    }

    // FireStore Support

    @PropertyName("playerKey")
    public String getPlayerFS() {
        return playerKey;
    }

    @Exclude
    @Override
    public com.miletor.shared.model.Team getTeam() {
        return getEntity(Team.class, teamKey, false, false, null);
    }

    @PropertyName("teamKey")
    public String getTeamFS() {
        return teamKey;
    }

    @Override
    public String serializedJSON() {
        return null;
    }

    @Override
    public void setIdentifier(String key) {

    }
}
