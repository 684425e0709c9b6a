/*
 * Holds one recorded session as a Firestore-mapped entity. Scalar setters ignore null and note the
 * field name for writing back. Equipments, players and shots are stored as maps keyed by entity
 * id, and the excluded list getters turn those ids into entities through the inherited
 * getEntities. Location, timezone, inclination and venue are read through the current player's
 * PlayerData entry when one exists, and fall back to the session-level fields otherwise.
 * updated(key, refresh) reloads the entities behind a relationship key and reports
 * onUpdatedSuccess once those loads call back.
 */
package com.miletor.shared.model.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;
import com.miletor.shared.model.GameModule;
import com.miletor.shared.model.android.GameModules2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;


public class Session extends EntityBase implements com.miletor.shared.model.Session {

    String challengeId;

    Integer courtType;

    /**
     * Epoch milliseconds, set from a Date by setDate and exposed raw under the "date" property by
     * getDateFS.
     */
    Long date;

    String deviceManufacturer;

    String deviceModel;

    Integer difficulty;

    Integer dribbles;

    Integer duration;

    GameModule gameModule;

    Double inclination;

    Double latitude;

    Double longitude;

    String model;

    String module;

    String owner;

    /**
     * Keyed by player identifier, plus a "guest" key that setClassification fills;
     * getPlayerData(String) adds missing entries on lookup.
     */
    Map<String, com.miletor.shared.model.PlayerData> playerData;

    String score;

    List shooterSplit;

    String shortIdentifier;

    Integer submodule;

    Long timezone;

    /**
     * Identifier of the venue, written only when the owner is the current player in setVenue.
     */
    String venueKey;

    Long wbr;

    List x;



    /**
     * Every map and list starts empty rather than null, so add/remove and the containsKey checks
     * in the per-player getters and setters work on a fresh session.
     */
    public Session() {
        shooterSplit = new ArrayList<>();
        x = new ArrayList<>();
        playerData = new HashMap<>();
        players = new HashMap<>();
        equipments = new HashMap<>();
        shots = new HashMap<>();
    }

    @Override
    public void addEquipment(com.miletor.shared.model.Equipment equipment) {
        // The map is used as a set of ids: each value is 1, and adding the same equipment twice
        // leaves one entry.
        if (equipment ==null) return ;
        equipments.put(equipment.getIdentifier(),1);
        addUpdatedField("equipments");
    }

    @Override
    public void addPlayer(com.miletor.shared.model.Player player) {
        if (player ==null) return ;
        players.put(player.getIdentifier(),1);
        addUpdatedField("players");
    }

    @Override
    public void addShot(com.miletor.shared.model.Shot shot) {
        if (shot ==null) return ;
        // The value is the shooter's identifier; setClassification later replaces it with "guest"
        // for shots it reassigns.
        shots.put(shot.getIdentifier(),shot.getPlayer().getIdentifier());
        addUpdatedField("shots");
    }

    @Override
    public String serializedJSON() {
        return null;
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Equipment> getEquipments() {
        // Null keys are dropped so that every remaining id gets a path; the result is cast element
        // by element to the shared Equipment interface.
        List<String> keys = equipments.keySet().stream()
                .filter(Objects::nonNull).collect(Collectors.toList());
        return getEntities(Equipment.class, keys,
                keys.stream()
                        .map(key -> EntityBase.getPathArgs(this, Equipment.class, key))
                        .collect(Collectors.toList()),false,
                        false).stream().map(entity -> ((com.miletor.shared.model.Equipment) entity))
                .collect(Collectors.toList());

    }

    @Override
    @Exclude
    public GameModule getGameModule() {
        // The module is rebuilt from the stored module name, the fixed "single" argument and the
        // challenge id rather than read from the gameModule field; with no module name it returns
        // null.
        String module = getModule();

        if (module == null) {
            return null;
        }

        return GameModules2.Companion.getModule(module, "single", true, getChallengeId());
    }

    @Override
    public Double getInclination() {
        // Resolution order: no current player gives the session field; a current player with a
        // playerData entry gives that entry's value, even if it is null; otherwise the session
        // field. containsKey is used because getPlayerData(String) would create an empty entry.
        com.miletor.shared.model.Player player = getCurrentPlayer();
        if (player ==null) return inclination;
        if (getPlayerData().containsKey(player.getIdentifier()))
            return getPlayerData(player.getIdentifier()).getInclination();
        return inclination;
    }

    @Override
    public Double getLatitude() {
        com.miletor.shared.model.Player player = getCurrentPlayer();
        if (player ==null) return latitude;
        if (getPlayerData().containsKey(player.getIdentifier()))
        return getPlayerData(player.getIdentifier()).getLatitude();
        return latitude;
    }

    @Override
    public Double getLongitude() {
        com.miletor.shared.model.Player player = getCurrentPlayer();
        if (player ==null) return longitude;
        if (getPlayerData().containsKey(player.getIdentifier()))
        return getPlayerData(player.getIdentifier()).getLongitude();
        return longitude;
    }

    @Override
    public Map<String, com.miletor.shared.model.PlayerData> getPlayerData() {
        if (playerData==null) return null;
        return playerData;
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Player> getPlayers() {
        List<String> keys = players.keySet().stream()
                .filter(Objects::nonNull).collect(Collectors.toList());
        return getEntities(Player.class, keys,
                keys.stream()
                        .map(key -> EntityBase.getPathArgs(this, Player.class, key))
                        .collect(Collectors.toList()),false,
                false).stream().map(entity -> ((com.miletor.shared.model.Player) entity))
                .collect(Collectors.toList());
    }

    @Override
    protected List<String> getRelationShipKeys() {
        // These names match the relationship cases handled in updated, and each gets its own
        // reload there.
        List<String> fields = new ArrayList<>();
        fields.add("playerData");
        fields.add("players");
        fields.add("equipments");
        fields.add("shots");
        return fields;
    }

    protected com.miletor.shared.model.Shot getShot(String shotId) {
        // getShots() is evaluated on every pass and again for get(i), so each step rebuilds the
        // list through getEntities; returns null when no shot has the given id.
        for (int i = 0; i < getShots().size(); i++) {
            com.miletor.shared.model.Shot shot = getShots().get(i);
            if (shot.getIdentifier().equals(shotId)) {
                return shot;
            }
        }
        return null;
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Shot> getShots() {
        List<String> keys = shots.keySet().stream()
                .filter(Objects::nonNull).collect(Collectors.toList());
        return getEntities(Shot.class, keys,
                keys.stream()
                        .map(key -> EntityBase.getPathArgs(this, Shot.class, key))
                        .collect(Collectors.toList()),false,
                false).stream().map(entity -> ((com.miletor.shared.model.Shot) entity))
                .collect(Collectors.toList());

    }

    @Override
    public Long getTimezone() {
        com.miletor.shared.model.Player player = getCurrentPlayer();
        if (player ==null) return timezone;
        if (getPlayerData().containsKey(player.getIdentifier()))
        return getPlayerData(player.getIdentifier()).getTimezone();
        return timezone;
    }

    @Override
    public void removeEquipment(com.miletor.shared.model.Equipment equipment) {
        if (equipment ==null) return ;
        equipments.remove(equipment.getIdentifier());
        addUpdatedField("equipments");
    }

    @Override
    public void removePlayer(com.miletor.shared.model.Player player) {
        if (player ==null) return ;
        players.remove(player.getIdentifier());
        addUpdatedField("players");
    }

    @Override
    public void removeShot(com.miletor.shared.model.Shot shot) {
        if (shot ==null) return ;
        shots.remove(shot.getIdentifier());
        addUpdatedField("shots");
    }

    @Override
    public void setChallengeId(String challengeId) {
        if (challengeId ==null) return ;
        this.challengeId = challengeId;
        updatedFields.add("challengeId");
    }

    @Override
    public void setClassification(Map<String, Integer> classification) {
        // Moves shots to the guest and shifts their totals. Per shot it sums the make flag (as 1
        // or 0), perfect, release time and angle, subtracts those sums from the owner's entry and
        // adds them to the guest's entry.
        if (shots==null) return ;
        int attempts =0;
        double accuracy = 0.0 ;
        double quickness = 0.0;
        int makes = 0 ;
        double angle = 0.0 ;
        for (String key :classification.keySet()) {
            // Only entries with value 1 whose key is a known shot not already "guest" count.
            // Example: classification {s1:1, s2:0, s3:1} with shots {s1:"p1", s2:"p1", s3:"guest"}
            // moves only s1, so attempts is 1.
            if (classification.get(key)!=1 || !shots.containsKey(key)
                    || "guest".equals(shots.get(key))) continue;
            // The shot is marked before its figures are summed, so calling again with the same
            // classification skips it and does not count it twice.
            shots.put(key,"guest");
            attempts +=1;
            com.miletor.shared.model.Shot shot = getShot(key);

            makes += (shot.getMake()?1:0);
            accuracy += shot.getPerfect();
            quickness += shot.getReleaseTime();
            angle += shot.getAngle();
        }

        // The sums are always taken off the owner's entry, whatever player id the shot held. A
        // missing owner entry is created empty, its totals are null, and every subtraction is then
        // skipped.
        com.miletor.shared.model.PlayerData data = getPlayerData(getOwner());
        if (data.getAttempts() !=null)
            data.setAttempts(data.getAttempts()-attempts);

        if (data.getAccuracy() !=null)
            data.setAccuracy(data.getAccuracy()-accuracy);

        if (data.getMakes() !=null)
            data.setMakes(data.getMakes()-makes);

        if (data.getAngle() !=null)
            data.setAngle(data.getAngle()-angle);

        if (data.getQuickness() !=null)
            data.setQuickness(data.getQuickness()-quickness);

        // Guest totals are added to, so shots moved by an earlier call keep their figures.
        data = getPlayerData("guest");
        data.setAttempts((data.getAttempts() == null ? 0 : data.getAttempts()) + attempts);
        data.setMakes((data.getMakes() == null ? 0 : data.getMakes()) + makes);
        data.setAccuracy((data.getAccuracy() == null ? 0.0 : data.getAccuracy()) + accuracy);
        data.setQuickness((data.getQuickness() == null ? 0.0 : data.getQuickness()) + quickness);
        data.setAngle((data.getAngle() == null ? 0.0 : data.getAngle()) + angle);

    }


    @Override
    public void setCourtType(Integer courtType) {
        if (courtType==null) return ;
        this.courtType = courtType;
        updatedFields.add("courtType");
    }

    @Override
    public void setDate(Date date) {
        // Stored as milliseconds since the epoch; a null date leaves the stored value and the
        // updated fields unchanged.
        if (date ==null) return ;
        this.date = date.getTime();
        updatedFields.add("date");
    }

    @Override
    public void setDeviceManufacturer(String deviceManufacturer) {
        if (deviceManufacturer ==null) return ;
        this.deviceManufacturer = deviceManufacturer;
        updatedFields.add("deviceManufacturer");
    }

    @Override
    public void setDeviceModel(String deviceModel) {
        if (deviceModel ==null) return ;
        this.deviceModel = deviceModel;
        updatedFields.add("deviceModel");
    }

    @Override
    public void setDifficulty(Integer difficulty) {
        if (difficulty ==null) return ;
        this.difficulty = difficulty;
        updatedFields.add("difficulty");
    }

    @Override
    public void setDribbles(Integer dribbles) {
        if (dribbles ==null) return ;
        this.dribbles = dribbles;
        updatedFields.add("dribbles");
    }

    @Override
    public void setDuration(Integer duration) {
        if (duration ==null) return ;
        this.duration = duration;
        updatedFields.add("duration");
    }

    @Override
    public void setInclination(Double inclination) {
        if (inclination ==null) return ;
        // Needs a current player; without one nothing is written or recorded. The session field
        // changes only for the owner, and the player's entry changes only if it already exists.
        // Example: owner p1, current player p2 with an entry, so only p2's inclination changes.
        // The field is recorded even when neither branch writes.
        com.miletor.shared.model.Player player = getCurrentPlayer();
        if (player ==null) return ;
        if (Objects.equals(player.getIdentifier(),getOwner())) {
            this.inclination = inclination;
        }
        if (getPlayerData().containsKey(player.getIdentifier())) {
            getPlayerData(player.getIdentifier()).setInclination(inclination);
        }

        updatedFields.add("inclination");
    }

    @Override
    public void setLatitude(Double latitude) {
        if (latitude ==null) return ;
        // Same write rules as setInclination: owner-only session field, existing-entry-only player
        // value.
        com.miletor.shared.model.Player player = getCurrentPlayer();
        if (player ==null) return ;
        if (Objects.equals(player.getIdentifier(),getOwner()))
        this.latitude = latitude;
        if (getPlayerData().containsKey(player.getIdentifier()))
        getPlayerData(player.getIdentifier()).setLatitude(latitude);
        updatedFields.add("latitude");
    }

    @Override
    public void setLongitude(Double longitude) {
        if (longitude ==null) return ;
        // Same write rules as setInclination, applied to longitude.
        com.miletor.shared.model.Player player = getCurrentPlayer();
        if (player ==null) return ;
        if (Objects.equals(player.getIdentifier(),getOwner()))
        this.longitude = longitude;
        if (getPlayerData().containsKey(player.getIdentifier()))
        getPlayerData(player.getIdentifier()).setLongitude(longitude);

        updatedFields.add("longitude");
    }

    @Override
    public void setModel(String model) {
        if (model ==null) return ;
        this.model = model;
        updatedFields.add("model");
    }

    @Override
    public void setModule(String module) {
        if (module ==null) return ;
        this.module = module;
        updatedFields.add("module");
    }

    @Override
    public void setOwner(String owner) {
        if (owner ==null) return ;
        this.owner = owner;
        updatedFields.add("owner");
    }

    @Override
    public void setPlayerData(Map<String, com.miletor.shared.model.PlayerData> playerData) {
        if (playerData ==null) return ;
        this.playerData = playerData;
        updatedFields.add("playerData");
    }

    @Override
    public void setIdentifier(String id) {

    }

    @Override
    public void setScore(String score) {
        if (score ==null) return ;
        this.score = score;
        updatedFields.add("score");
    }

    @Override
    public void setShooterSplit(List shooterSplit) {
        if (shooterSplit ==null) return ;
        this.shooterSplit = shooterSplit;
        updatedFields.add("shooterSplit");
    }

    @Override
    public void setShortIdentifier(String shortIdentifier) {
        if (shortIdentifier ==null) return ;
        this.shortIdentifier = shortIdentifier;
        updatedFields.add("shortIdentifier");
    }

    @Override
    public void setSubmodule(Integer submodule) {
        if (submodule ==null) return ;
        this.submodule = submodule;
        updatedFields.add("submodule");
    }

    @Override
    public void setTimezone(Long timezone) {
        if (timezone ==null) return ;
        // Same write rules as setInclination, applied to the timezone.
        com.miletor.shared.model.Player player = getCurrentPlayer();
        if (player ==null) return ;
        if (Objects.equals(player.getIdentifier(),getOwner()))
            this.timezone = timezone;
        if (getPlayerData().containsKey(player.getIdentifier()))
        getPlayerData(player.getIdentifier()).setTimezone(timezone);

        updatedFields.add("timezone");
    }

    @Override
    public void setVenue(com.miletor.shared.model.Venue venue) {
        if (venue ==null) return ;
        // Same write rules as the other per-player setters: only the owner writes venueKey, and an
        // existing player entry takes the id as its venueId.
        com.miletor.shared.model.Player player = getCurrentPlayer();
        if (player ==null) return;
        if (Objects.equals(player.getIdentifier(),getOwner()))
            this.venueKey = venue.getIdentifier();
        if (getPlayerData().containsKey(player.getIdentifier()))
        getPlayerData(player.getIdentifier()).setVenueId(venue.getIdentifier());

        addUpdatedField( "venueKey");
    }

    @Override
    public void setWbr(Long wbr) {
        if (wbr ==null) return ;
        this.wbr = wbr;
        updatedFields.add("wbr");
    }

    @Override
    public void setX(List x) {
        if (x ==null) return ;
        this.x = x;
        updatedFields.add("x");
    }

    Map<String,Object> equipments;

    /**
     * Every exit calls the callback, including the empty cases, so that the success report in
     * updated is never left waiting.
     */
    private void setEquipments(boolean refresh,  MultiEntityCallback<Equipment> callback){

        if (equipments == null || equipments.isEmpty())
        {
            callback.updated(Collections.emptyList());
            return;

        }
        // Only ids that shouldFetch accepts are loaded; if it rejects them all, the callback gets
        // an empty list.
        List<String> equipmentKeys=  equipments.keySet().stream()
                .filter(Objects::nonNull).filter(key ->shouldFetch(key)).collect(Collectors.toList());
        if (equipmentKeys.isEmpty())
        {
            getTag();
            callback.updated(Collections.emptyList());
            return;
        }
        List<Object> paths = equipmentKeys.stream().map(key -> EntityBase.getPathArgs(this, Equipment.class,
                key)).collect(Collectors.toList());
        // Dependencies and refCount are registered before the fetch starts; the same ids are
        // removed from refCount in the completion callback before the caller is told.
        equipmentKeys.stream().forEach(key -> addDependencyRequest(key));
        refCount.addAll(equipmentKeys);
        getTag();

        getEntities(Equipment.class, equipmentKeys,
                paths,false,refresh,entities ->{
                refCount.removeAll(equipmentKeys);
                getTag();
                callback.updated(entities);
                });


    }

    Map<String,Object> players;

    /**
     * Mirrors setEquipments for player ids: empty or fully filtered keys call back at once, and
     * otherwise the ids are tracked in refCount during the fetch.
     */
    private void setPlayers(boolean refresh,  MultiEntityCallback<Player> callback){

        if (players == null || players.isEmpty())
        {
            callback.updated(Collections.emptyList());
            return;

        }
        List<String> playerKeys=  players.keySet().stream()
                .filter(Objects::nonNull).filter(key ->shouldFetch(key)).collect(Collectors.toList());
        if (playerKeys.isEmpty())
        {
            getTag();
            callback.updated(Collections.emptyList());
            return;
        }
        List<Object> paths = playerKeys.stream().map(key -> EntityBase.getPathArgs(this, Player.class,
                key)).collect(Collectors.toList());
        playerKeys.stream().forEach(key -> addDependencyRequest(key));
        refCount.addAll(playerKeys);
        getTag();

        getEntities(Player.class, playerKeys,
                paths,false,refresh,entities ->{
                refCount.removeAll(playerKeys);
                getTag();
                callback.updated(entities);
                });


    }

    Map<String,Object> shots;

    /**
     * Mirrors setEquipments for shot ids, the keys of the shots map; the stored player id or
     * "guest" values play no part here.
     */
    private void setShots(boolean refresh,  MultiEntityCallback<Shot> callback){

        if (shots == null || shots.isEmpty())
        {
            callback.updated(Collections.emptyList());
            return;

        }
        List<String> shotKeys=  shots.keySet().stream()
                .filter(Objects::nonNull).filter(key ->shouldFetch(key)).collect(Collectors.toList());
        if (shotKeys.isEmpty())
        {
            getTag();
            callback.updated(Collections.emptyList());
            return;
        }
        List<Object> paths = shotKeys.stream().map(key -> EntityBase.getPathArgs(this, Shot.class,
                key)).collect(Collectors.toList());
        shotKeys.stream().forEach(key -> addDependencyRequest(key));
        refCount.addAll(shotKeys);
        getTag();

        getEntities(Shot.class, shotKeys,
                paths,false,refresh,entities  ->{
                refCount.removeAll(shotKeys);
                getTag();
                callback.updated(entities);
                });


    }

    private void setVenues(boolean refresh,  MultiEntityCallback<Venue> callback){
        // With no player data there are no venue ids, so the callback gets an empty list at once.
        if (getPlayerData() == null || getPlayerData().isEmpty())
    {
    callback.updated(Collections.emptyList());
    return;

        }
        // Venue ids referenced by the players' data, each fetched once
        List<String> venueIdList = playerData.keySet().stream()
        .map(key -> getPlayerData(key).getVenueId()).filter(Objects::nonNull)
        .distinct().filter(key -> shouldFetch(key))
        .collect(Collectors.toList());

        if (venueIdList.isEmpty()) {
        getTag();
        callback.updated(Collections.emptyList());
        return;
        }

        List<Object> paths = venueIdList.stream().map(key -> EntityBase.getPathArgs(this, Venue.class,
        key)).collect(Collectors.toList());
        venueIdList.stream().forEach(key -> addDependencyRequest(key));
        refCount.addAll(venueIdList);
        getTag();

        getEntities(Venue.class, venueIdList,
        paths,false, refresh,entities  ->{
        refCount.removeAll(venueIdList);
        getTag();
        callback.updated(entities);
        });

    }


    @Override
    void updated(String key, boolean refresh) {
        // Each relationship key reloads its entities and reports success from the load callback;
        // any other key is reported as soon as it arrives.
        switch (key){
            case "equipments":
                setEquipments(refresh,entities -> onUpdatedSuccess(key));
                break;

            case "players":
                setPlayers(refresh,entities -> onUpdatedSuccess(key));
                break;

            case "shots":
                setShots(refresh,entities -> onUpdatedSuccess(key));
                break;

            case "playerData":
                // Success is reported once every dependent load has finished
                Map<String,Boolean> updateProgress = new HashMap<>();
                // The map has one entry per dependent load. A new load needs its own FALSE entry
                // added here before any load starts, or success could fire before that load ends.
                updateProgress.put("venues",Boolean.FALSE);;

                setVenues(refresh,entities -> {
                    // The lock keeps the mark-and-check step atomic on the shared map, so success
                    // is reported once, after the last entry turns TRUE.
                    synchronized (updateProgress) {
                        updateProgress.put("venues", Boolean.TRUE);
                        boolean ready = updateProgress.values().stream()
                                .allMatch(v -> v);
                        if (ready) onUpdatedSuccess(key);
                    }
                });
                break;
            default:
                onUpdatedSuccess(key);
                break;

        }

    }

    @Override
    public com.miletor.shared.model.PlayerData getPlayerData(String key) {
        // computeIfAbsent stores a new empty PlayerData for an unknown key, so a lookup also adds
        // an entry without recording playerData as updated. Values are cast to this package's
        // PlayerData.
        return (PlayerData) playerData.computeIfAbsent(key, v -> new PlayerData());
    }


    @Override
    public  String getChallengeId() {
        if (challengeId==null)return null;
        return challengeId;
    }

    @Override
    public  Integer getCourtType() {
        if (courtType==null)return null;
        return courtType;
    }

    @Override
    @Exclude
    public Date getDate() {
        return date ==null? null :new Date(date);
    }

    @PropertyName("date")
    public Long getDateFS() {
        return date;
    }


    @Override
    public String getDeviceManufacturer() {
        if (deviceManufacturer==null)return null;
        return deviceManufacturer;
    }


    @Override
    public String getDeviceModel() {
        if (deviceModel==null)return null;
        return deviceModel;
    }

    @Override
    public Integer getDifficulty() {
        if (difficulty==null)return null;
        return difficulty;
    }


    @Override
    public  Integer getDribbles() {
        if (dribbles==null)return null;
        return dribbles;
    }

    @Override
    public Integer getDuration() {
        if (duration==null)return null;
        return duration;
    }

    @PropertyName("equipments")
    public Object getEquipmentsFS() {
        return equipments;
    }


    @Override
    public  String getModel() {
        if (model==null)return null;
        return model;
    }

    @Override
    public String getModule() {
        if (module==null)return null;
        return module;
    }

    @Override
    public String getOwner() {
        if (owner==null)return null;
        return owner;
    }


    @PropertyName("players")
    public Object getPlayersFS() {
        return players;
    }

    @Override
    public String getScore() {
        if (score==null)return null;
        return score;
    }

    @Override
    public List getShooterSplit() {
        if (shooterSplit==null)return null;
        return shooterSplit;
    }

    @Override
    public String getShortIdentifier() {
        if (shortIdentifier==null)return null;
        return shortIdentifier;
    }

    @PropertyName("shots")
    public Object getShotsFS() {
        return shots;
    }

    @Override
    public  Integer getSubmodule() {
        if (submodule==null)return null;
        return submodule;
    }

    @Override
    @Exclude
    public com.miletor.shared.model.Venue getVenue() {
        // Loads the venue named by venueKey, the owner's venue, not the current player's venueId.
        return getEntity(Venue.class, venueKey, false,false,null);
    }

    @PropertyName("venueKey")
    public String getVenueFS() {
        return venueKey;
    }


    @Override
    public Long getWbr() {
        if (wbr==null)return null;
        return wbr;
    }


    @Override
    public List getX() {
        if (x==null)return null;
        return x;
    }
}
