/*
 * Contract for a recorded session: its time, place, device, scores and settings, plus the shots,
 * players and equipment linked to it. Those three collections have no setters and change one item
 * at a time through add and remove methods. PATH is the flat "sessions" collection, unlike the
 * player-scoped paths of shots and service tokens.
 */
package com.miletor.shared.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

import app.json.JsonIgnore;

public interface Session extends com.miletor.shared.model.extensions.Session {
    String PATH = "sessions";

    @Override
    String getIdentifier();
    Date getDate();
    Long getTimezone();
    Integer getCourtType();
    Integer getSubmodule();
    Integer getDifficulty();
    Integer getDuration();
    Double getLatitude();
    Double getLongitude();
    String getShortIdentifier();
    List<Shot> getShots();
    String getChallengeId();
    String getModule();
    String getModel();
    List getX();
    Integer getDribbles();
    Double getInclination();
    Long getWbr();
    String getScore();
    String getOwner();
    List getShooterSplit();
    String getDeviceManufacturer();
    String getDeviceModel();
    Venue getVenue();
    /**
     * Per-player data is exposed both as the whole String-keyed map and through a one-key lookup.
     * setPlayerData replaces the whole map.
     */
    Map<String, PlayerData> getPlayerData();
    PlayerData getPlayerData(String player);
    /**
     * Equipment, players and the game module are the getters marked JsonIgnore here. Only
     * equipment and players have add and remove mutators; the game module has no setter in this
     * interface.
     */
    @JsonIgnore
    List<Equipment> getEquipments();
    @JsonIgnore
    List<Player> getPlayers();
    @JsonIgnore
    GameModule getGameModule();
    String serializedJSON();

    @Override
    void setIdentifier(String identifier);
    void setModule(String module);
    void setSubmodule(Integer submodule);
    void setOwner(String string);
    void setDate(Date date);
    void setTimezone(Long offset);
    void setCourtType(Integer courtType);
    void setShooterSplit(List shooterSplit);
    void setDifficulty(Integer difficulty);
    void setDuration(Integer duration);
    void setLatitude(Double latitude);
    void setLongitude(Double longitude);
    void setShortIdentifier(String longIdentifier);
    void setDeviceManufacturer(String deviceManufacturer);
    void setScore(String score);
    void setDeviceModel(String deviceModel);
    void setVenue(Venue venue);
    void setChallengeId(String challengeId);
    void setModel(String model);
    void setPlayerData(Map<String, PlayerData> playerData);
    void setX(List x);
    void setDribbles(Integer dribbles);
    void setInclination(Double inclination);
    void setWbr(Long wbr);
    void addShot(Shot shot);
    void removeShot(Shot shot);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void addEquipment(Equipment equipment);
    void removeEquipment(Equipment equipment);
}
