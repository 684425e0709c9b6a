/*
 * Firestore-mapped team with a name and a map of member player identifiers. addPlayer and
 * removePlayer edit that map and mark "players" changed. For "players", updated() has setPlayers
 * batch-fetch the members that shouldFetch accepts, counting them in refCount during the request,
 * before it calls onUpdatedSuccess. getPlayers resolves every member and returns the list.
 */
package com.miletor.shared.model.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;


public class Team extends EntityBase implements com.miletor.shared.model.Team {
    String name;
    /**
     * Keys are player identifiers and every value is 1, so adding the same player twice leaves one
     * entry. The whole map is written under "players".
     */
    Map<String, Object> players = new HashMap<>();
    @Override
    protected List<String> getRelationShipKeys() {
        List<String> relationShipKeys = new ArrayList<>();
        relationShipKeys.add("players");
        return relationShipKeys;
    }
    @Override
    public void addPlayer(com.miletor.shared.model.Player player) {
        if(player == null){
            return;
        }
        players.put(player.getIdentifier(), 1);
        addUpdatedField("players");
    }

    @Override
    public void removePlayer(com.miletor.shared.model.Player player) {
        if(player == null){
            return;
        }
        // Removing a player who is not in the map still marks "players" changed.
        players.remove(player.getIdentifier());
        addUpdatedField("players");
    }

    @Override
    public void setName(String name) {
        if(name == null){
            return;
        }
        this.name = name;
        updatedFields.add("name");
    }

    @Override
    void updated(String key, boolean saved) {
        switch (key){
            case "players":
                setPlayers(saved, obj -> onUpdatedSuccess(key));
                break;
            default:
                onUpdatedSuccess(key);
                break;
        }
    }

    private void setPlayers(boolean saved, MultiEntityCallback<Player> callback) {
        // An empty team completes at once with an empty list, so onUpdatedSuccess still fires.
        if(players == null || players.isEmpty()){
            callback.updated(Collections.emptyList());
            return;
        }
        // Only players that do not depend on this team are fetched.
        List<String> needingFetch = players.keySet().stream()
                .filter(Objects::nonNull)
                .filter(this::shouldFetch)
                .collect(Collectors.toList());
        if(needingFetch.isEmpty()){
            getTag();
            callback.updated(Collections.emptyList());
            return;
        }
        // Built in the same order as needingFetch, so index i in both lists refers to the same
        // player.
        List<Map> paths =
                needingFetch.stream()
                        .map(id -> EntityBase.getPathArgs(this, Player.class, id))
                        .collect(Collectors.toList());
        needingFetch.stream().forEach(this::addDependencyRequest);
        // The whole batch is counted together and released together when the getEntities callback
        // runs.
        refCount.addAll(needingFetch);
        getTag();
        new StringBuilder().append("Getting players ").append(needingFetch);
        getEntities(Player.class, needingFetch, paths, false, saved, players -> {
            refCount.removeAll(needingFetch);
            getTag();
            new StringBuilder().append("Updated players ").append(needingFetch).append(", refs left: ").append(refCount);
            callback.updated(players);
        });
    }

    @Override
    public String getName() {
        return name == null ? null : name;
    }

    @PropertyName("players")
    public Object getPlayersFS() {
        return players;
    }

    @Override
    public String serializedJSON() {
        return null;
    }

    @Override
    public void setIdentifier(String identifier) {

    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Player> getPlayers() {
        // Resolves every member, ignoring shouldFetch, and uses the getEntities overload that
        // returns the list directly.
        List<String> playerKeys = players.keySet().stream().filter(Objects::nonNull).collect(Collectors.toList());
        List<Map> paths = playerKeys.stream().map(id -> EntityBase.getPathArgs(this, Player.class, id)).collect(Collectors.toList());
        List<Player> players = getEntities(Player.class, playerKeys, paths, false, false);
        return players.stream()
        .map(player -> player)
                .collect(Collectors.toList());
    }
}
