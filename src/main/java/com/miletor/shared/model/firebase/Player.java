/*
 * Represents a player as a Firestore document: it holds scalar profile fields, plus id-keyed maps
 * and one id list that point to related achievements, calibrations, service tokens, sessions,
 * teams and a home-court venue. Setters store a value and record the field name, either through
 * updatedFields or through addUpdatedField. updated(field, refresh) sends each relationship field
 * to a private loader. The loader fetches the referenced entities through the inherited
 * getEntities or getEntity, keeps their ids in refCount while the request is pending, and then
 * calls onUpdatedSuccess. Getters marked with @PropertyName expose the raw stored form to
 * Firestore mapping, while @Exclude getters return Date values or resolved entities.
 */
package com.miletor.shared.model.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;


/**
 * Firestore-facing implementation of the shared Player interface; inherited EntityBase state such
 * as refCount and updatedFields is mutated directly by the methods below.
 */
public class Player
extends EntityBase
implements com.miletor.shared.model.Player {
    /**
     * Free-form settings map; single entries are read through getConfig(key), which never adds a
     * key.
     */
    Map<String, Object> config = new HashMap<String, Object>();
    /**
     * Friend ids mapped to a Long; isFriend treats only values greater than zero as a friendship.
     */
    Map<String, Long> friends = new HashMap<String, Long>();
    Map<String, Long> invites = new HashMap<String, Long>();
    Map<String, Long> pending = new HashMap<String, Long>();
    Map<String, Long> lastResetTimestamp = new HashMap<String, Long>();
    Map<String, Object> statistics = new HashMap<String, Object>();
    /**
     * Unlike the relationship fields, practices are held as objects rather than ids and are never
     * resolved through getEntities.
     */
    List<com.miletor.shared.model.Practice> practices = new ArrayList<com.miletor.shared.model.Practice>();
    /**
     * Calibration ids kept as a plain list, whereas the other to-many relationships are maps whose
     * keys are the ids; addCalibration keeps entries unique.
     */
    List<String> calibrations = new ArrayList<String>();
    /**
     * Relationship map keyed by achievement id; add methods store 1 as the value and only the keys
     * are read when resolving, so the values carry no meaning here.
     */
    Map<String, Object> achievements = new HashMap<String, Object>();
    Map<String, Object> serviceTokens = new HashMap<String, Object>();
    Map<String, Object> teams = new HashMap<String, Object>();
    Map<String, Object> sessions = new HashMap<String, Object>();
    /**
     * Epoch milliseconds taken from Date.getTime; getCreated rebuilds a Date and getCreatedFS
     * exposes the raw number to Firestore.
     */
    Long created;
    Long dateOfBirth;
    Long deleteReason;
    String email;
    String gender;
    Boolean guest;
    /**
     * Stored as given; the getter substitutes 190 when this is null.
     */
    Integer height;
    /**
     * Id of the referenced venue; it is resolved asynchronously by setHomeCourt(refresh, callback)
     * and synchronously by getHomeCourt.
     */
    String homeCourtKey;
    String jerseyNumber;
    String name;
    String password;
    com.miletor.shared.model.PdmData pdmData;
    Long questionaire;
    String shortIdentifier;
    Boolean showInPublicLeaderboards;
    String sku;
    Long subscription;

    // Relationship fields are resolved first; success is reported once they are loaded.
    @Override
    void updated(String field, boolean refresh) {
        // Each case name equals one entry of getRelationShipKeys, covering all six. A new
        // relationship key also needs a case here; without one it would fall through to the
        // immediate success report below and never load its entities.
        switch (field) {
            case "serviceTokens": {
                this.setServiceTokens(refresh, list -> this.onUpdatedSuccess(field));
                return;
            }
            case "achievements": {
                this.setAchievements(refresh, list -> this.onUpdatedSuccess(field));
                return;
            }
            case "teams": {
                this.setTeams(refresh, list -> this.onUpdatedSuccess(field));
                return;
            }
            case "homeCourtKey": {
                this.setHomeCourt(refresh, venue -> this.onUpdatedSuccess(field));
                return;
            }
            case "calibrations": {
                this.setCalibrations(refresh, list -> this.onUpdatedSuccess(field));
                return;
            }
            case "sessions": {
                this.setSessions(refresh, list -> this.onUpdatedSuccess(field));
                return;
            }
        }
        // Plain fields have nothing to resolve, so success is reported synchronously before the
        // method returns.
        this.onUpdatedSuccess(field);
    }

    // Fetches the referenced entities that still need fetching and keeps them in refCount until loaded.
    private void setSessions(boolean refresh, EntityBase.MultiEntityCallback<com.miletor.shared.model.firebase.Session> callback) {
        // A null or empty map skips all fetching and falls through to the empty-list callback at
        // the end, so the callback runs exactly once on every path.
        if (this.sessions != null) {
            if (!this.sessions.isEmpty()) {
                // Null keys are dropped and keys for which shouldFetch returns false are skipped.
                // Example: sessions {a:1, b:1} with shouldFetch(b) false gives ids [a], and only a
                // is requested.
                List<String> ids = this.sessions.keySet().stream().filter(Objects::nonNull).filter(key -> this.shouldFetch(key)).collect(Collectors.toList());
                // Every key was filtered out, so the caller gets an empty list rather than the
                // entities it skipped.
                if (ids.isEmpty()) {
                    this.getTag();
                    callback.updated(Collections.emptyList());
                    return;
                }
                // One path-argument entry per id, built in the same order as ids so that
                // getEntities can pair them by position.
                List pathArgs = ids.stream().map(key -> EntityBase.getPathArgs(this, com.miletor.shared.model.firebase.Session.class, key)).collect(Collectors.toList());
                // Dependencies are registered and ids are counted in refCount before the request
                // starts. If getEntities called back synchronously, removeAll would otherwise run
                // before addAll and leave the ids counted as pending.
                ids.stream().forEach(this::addDependencyRequest);
                this.refCount.addAll(ids);
                this.getTag();
                new StringBuilder("Getting sessions ").append(ids).toString();
                this.getEntities(com.miletor.shared.model.firebase.Session.class, ids, pathArgs, false, refresh, entities -> {
                    // Removes exactly the ids this call added, so overlapping loads of other
                    // fields keep their own entries in refCount.
                    this.refCount.removeAll(ids);
                    this.getTag();
                    new StringBuilder("Updated sessions ").append(ids).append(", refs left: ").append(this.refCount);
                    callback.updated(entities);
                });
                return;
            }
        }
        callback.updated(Collections.emptyList());
    }

    /**
     * Same load pattern as setSessions, applied to the keys of the teams map.
     */
    private void setTeams(boolean refresh, EntityBase.MultiEntityCallback<com.miletor.shared.model.firebase.Team> callback) {
        if (this.teams != null) {
            if (!this.teams.isEmpty()) {
                List<String> ids = this.teams.keySet().stream().filter(Objects::nonNull).filter(key -> this.shouldFetch(key)).collect(Collectors.toList());
                if (ids.isEmpty()) {
                    this.getTag();
                    callback.updated(Collections.emptyList());
                    return;
                }
                List pathArgs = ids.stream().map(key -> EntityBase.getPathArgs(this, com.miletor.shared.model.firebase.Team.class, key)).collect(Collectors.toList());
                ids.stream().forEach(this::addDependencyRequest);
                this.refCount.addAll(ids);
                this.getTag();
                new StringBuilder("Getting teams ").append(ids).toString();
                this.getEntities(com.miletor.shared.model.firebase.Team.class, ids, pathArgs, false, refresh, entities -> {
                    this.refCount.removeAll(ids);
                    this.getTag();
                    new StringBuilder("Updated teams ").append(ids).append(", refs left: ").append(this.refCount);
                    callback.updated(entities);
                });
                return;
            }
        }
        callback.updated(Collections.emptyList());
    }

    @Override
    public String serializedJSON() {
        return null;
    }

    @Override
    public void setIdentifier(String identifier) {
    }

    private void setHomeCourt(boolean refresh, EntityBase.Callback<com.miletor.shared.model.firebase.Venue> callback) {
        // With no home court set there is nothing to load; the callback gets null and refCount is
        // left unchanged.
        if (this.homeCourtKey == null) {
            this.getTag();
            callback.updated(null);
            return;
        }
        // A skipped fetch also reports null, so the callback cannot tell an unset court from one
        // that shouldFetch excluded.
        if (!this.shouldFetch(this.homeCourtKey)) {
            this.getTag();
            new StringBuilder("Venue ").append(this.homeCourtKey).append(" depends on this item, no need to fetch");
            callback.updated(null);
            return;
        }
        this.getTag();
        new StringBuilder("Fetching Venue ").append(this.homeCourtKey).toString();
        this.addDependencyRequest(this.homeCourtKey);
        this.refCount.add(this.homeCourtKey);
        // The key is captured before the request because setHomeCourt(Venue) may replace
        // homeCourtKey while the fetch is in flight. Without the copy, the callback would remove
        // the new id from refCount and leave the old one counted.
        final String fetchedKey = this.homeCourtKey;
        this.getEntity(com.miletor.shared.model.firebase.Venue.class, this.homeCourtKey, false, refresh, venue -> {
            this.refCount.remove(fetchedKey);
            this.getTag();
            new StringBuilder("Updated homeCourt ").append(this.homeCourtKey).append(", refs left: ").append(this.refCount);
            callback.updated(venue);
        });
    }

    /**
     * Same load pattern as setSessions, applied to the keys of the serviceTokens map.
     */
    private void setServiceTokens(boolean refresh, EntityBase.MultiEntityCallback<com.miletor.shared.model.firebase.ServiceToken> callback) {
        if (this.serviceTokens != null) {
            if (!this.serviceTokens.isEmpty()) {
                List<String> ids = this.serviceTokens.keySet().stream().filter(Objects::nonNull).filter(key -> this.shouldFetch(key)).collect(Collectors.toList());
                if (ids.isEmpty()) {
                    this.getTag();
                    callback.updated(Collections.emptyList());
                    return;
                }
                List pathArgs = ids.stream().map(key -> EntityBase.getPathArgs(this, com.miletor.shared.model.firebase.ServiceToken.class, key)).collect(Collectors.toList());
                ids.stream().forEach(this::addDependencyRequest);
                this.refCount.addAll(ids);
                this.getTag();
                new StringBuilder("Getting servicetokens ").append(ids).toString();
                this.getEntities(com.miletor.shared.model.firebase.ServiceToken.class, ids, pathArgs, false, refresh, entities -> {
                    this.refCount.removeAll(ids);
                    this.getTag();
                    new StringBuilder("Updated servicetokens ").append(ids).append(", refs left: ").append(this.refCount);
                    callback.updated(entities);
                });
                return;
            }
        }
        callback.updated(Collections.emptyList());
    }

    private void setCalibrations(boolean refresh, EntityBase.MultiEntityCallback<com.miletor.shared.model.firebase.Calibration> callback) {
        if (this.calibrations != null) {
            if (!this.calibrations.isEmpty()) {
                // Ids come straight from the list rather than from map keys, so there is no keySet
                // step; the shouldFetch filter and the empty-result handling match the other
                // loaders.
                List<String> ids = this.calibrations.stream().filter(key -> this.shouldFetch(key)).collect(Collectors.toList());
                if (ids.isEmpty()) {
                    this.getTag();
                    callback.updated(Collections.emptyList());
                    return;
                }
                List pathArgs = ids.stream().map(key -> EntityBase.getPathArgs(this, com.miletor.shared.model.firebase.Calibration.class, key)).collect(Collectors.toList());
                ids.stream().forEach(this::addDependencyRequest);
                this.refCount.addAll(ids);
                this.getTag();
                new StringBuilder("Getting calibrations ").append(ids).toString();
                this.getEntities(com.miletor.shared.model.firebase.Calibration.class, ids, pathArgs, false, refresh, entities -> {
                    this.refCount.removeAll(ids);
                    this.getTag();
                    new StringBuilder("Updated calibrations ").append(ids).append(", refs left: ").append(this.refCount);
                    callback.updated(entities);
                });
                return;
            }
        }
        callback.updated(Collections.emptyList());
    }

    /**
     * Same load pattern as setSessions, applied to the keys of the achievements map.
     */
    private void setAchievements(boolean refresh, EntityBase.MultiEntityCallback<com.miletor.shared.model.firebase.Achievement> callback) {
        if (this.achievements != null) {
            if (!this.achievements.isEmpty()) {
                List<String> ids = this.achievements.keySet().stream().filter(Objects::nonNull).filter(key -> this.shouldFetch(key)).collect(Collectors.toList());
                if (ids.isEmpty()) {
                    this.getTag();
                    callback.updated(Collections.emptyList());
                    return;
                }
                List pathArgs = ids.stream().map(key -> EntityBase.getPathArgs(this, com.miletor.shared.model.firebase.Achievement.class, key)).collect(Collectors.toList());
                ids.stream().forEach(this::addDependencyRequest);
                this.refCount.addAll(ids);
                this.getTag();
                new StringBuilder("Getting achievements ").append(ids).toString();
                this.getEntities(com.miletor.shared.model.firebase.Achievement.class, ids, pathArgs, false, refresh, entities -> {
                    this.refCount.removeAll(ids);
                    this.getTag();
                    new StringBuilder("Updated achievements ").append(ids).append(", refs left: ").append(this.refCount);
                    callback.updated(entities);
                });
                return;
            }
        }
        callback.updated(Collections.emptyList());
    }

    @Override
    public void addAchievement(com.miletor.shared.model.Achievement achievement) {
        if (achievement == null) {
            return;
        }
        // Putting an id that is already present just overwrites the marker value 1, so adding the
        // same achievement twice leaves one entry.
        this.achievements.put(achievement.getIdentifier(), 1);
        // Relationship mutators mark changes through addUpdatedField, while the scalar setters
        // below add to updatedFields directly.
        this.addUpdatedField("achievements");
    }

    @Override
    public void addCalibration(com.miletor.shared.model.Calibration calibration) {
        if (calibration == null) {
            return;
        }
        // Checks the list first so that the list stays free of duplicates; the field is still
        // marked updated even when the id was already present.
        if (!this.calibrations.contains(calibration.getIdentifier())) {
            this.calibrations.add(calibration.getIdentifier());
        }
        this.addUpdatedField("calibrations");
    }

    @Override
    public void addServiceToken(com.miletor.shared.model.ServiceToken serviceToken) {
        if (serviceToken == null) {
            return;
        }
        // Same marker-value scheme as addAchievement; a null identifier would become a null key,
        // which the loaders filter out.
        this.serviceTokens.put(serviceToken.getIdentifier(), 1);
        this.addUpdatedField("serviceTokens");
    }

    @Override
    public void addSession(com.miletor.shared.model.Session session) {
        if (session == null) {
            return;
        }
        // Session ids are stored as map keys with marker 1; setSessions and getSessions read only
        // the keys.
        this.sessions.put(session.getIdentifier(), 1);
        this.addUpdatedField("sessions");
    }

    @Override
    public void addTeam(com.miletor.shared.model.Team team) {
        if (team == null) {
            return;
        }
        // Team ids are stored the same way; re-adding an existing team does not create a second
        // entry.
        this.teams.put(team.getIdentifier(), 1);
        this.addUpdatedField("teams");
    }

    @Override
    @Exclude
    public Date getCreated() {
        // Returns null when created is unset; otherwise it builds a Date from the stored
        // milliseconds. Example: created = 0 yields the Unix epoch instant.
        Date date = null;
        if (this.created != null) {
            Date date2 = new Date(this.created);
            date = null;
            if (this.created != null) {
                date = new Date(this.created);
            }
        }
        return date;
    }

    @Override
    @PropertyName(value="created")
    public Long getCreatedFS() {
        return this.created;
    }

    @Override
    @Exclude
    public Date getDateOfBirth() {
        // Same conversion as getCreated, applied to dateOfBirth; a null value stays null.
        Date date = null;
        if (this.dateOfBirth != null) {
            Date date2 = new Date(this.dateOfBirth);
            date = null;
            if (this.dateOfBirth != null) {
                date = new Date(this.dateOfBirth);
            }
        }
        return date;
    }

    @PropertyName(value="dateOfBirth")
    public Long getDateOfBirthFS() {
        return this.dateOfBirth;
    }

    @Override
    public Long getDeleteReason() {
        if (this.deleteReason == null) {
            return null;
        }
        return this.deleteReason;
    }

    @Override
    public String getEmail() {
        if (this.email == null) {
            return null;
        }
        return this.email;
    }

    @Override
    public String getGender() {
        if (this.gender == null) {
            return null;
        }
        return this.gender;
    }

    @Override
    public Boolean getGuest() {
        if (this.guest == null) {
            // Defaults to false, so callers never receive a null guest flag.
            return false;
        }
        return this.guest;
    }

    @Override
    public Integer getHeight() {
        if (this.height == null) {
            // An unset height is reported as 190 rather than null; setHeight(null) cannot clear a
            // stored height because the setter ignores null.
            return 190;
        }
        return this.height;
    }

    @Override
    @Exclude
    public com.miletor.shared.model.Venue getHomeCourt() {
        // Synchronous lookup that passes refresh false and no callback, and returns getEntity's
        // result directly. setHomeCourt(refresh, callback) is the asynchronous path that tracks
        // refCount.
        return this.getEntity(com.miletor.shared.model.firebase.Venue.class, this.homeCourtKey, false, false, null);
    }

    @PropertyName(value="homeCourtKey")
    public String getHomeCourtFS() {
        return this.homeCourtKey;
    }

    @Override
    public String getJerseyNumber() {
        if (this.jerseyNumber == null) {
            return null;
        }
        return this.jerseyNumber;
    }

    @Override
    public String getName() {
        if (this.name == null) {
            return null;
        }
        return this.name;
    }

    @Override
    public String getPassword() {
        if (this.password == null) {
            return null;
        }
        return this.password;
    }

    @Override
    public com.miletor.shared.model.PdmData getPdmData() {
        if (this.pdmData == null) {
            return null;
        }
        return this.pdmData;
    }

    @Override
    public List<com.miletor.shared.model.Practice> getPractices() {
        if (this.practices == null) {
            return null;
        }
        return this.practices;
    }

    @Override
    public Long getQuestionaire() {
        if (this.questionaire == null) {
            return null;
        }
        return this.questionaire;
    }

    @Override
    public String getShortIdentifier() {
        if (this.shortIdentifier == null) {
            return null;
        }
        return this.shortIdentifier;
    }

    @Override
    public Boolean getShowInPublicLeaderboards() {
        if (this.showInPublicLeaderboards == null) {
            // Defaults to true, so a player without the field is treated as shown.
            return true;
        }
        return this.showInPublicLeaderboards;
    }

    @Override
    public String getSku() {
        if (this.sku == null) {
            return null;
        }
        return this.sku;
    }

    @Override
    public Long getSubscription() {
        if (this.subscription == null) {
            return null;
        }
        return this.subscription;
    }

    @Override
    public Map<String, Object> getConfig() {
        if (this.config == null) {
            return null;
        }
        return this.config;
    }

    @Override
    public Object getConfig(String key) {
        // computeIfAbsent with a function that returns null stores nothing and returns null for a
        // missing key, so this behaves like get. Example: with config {a: 1}, key "a" yields 1,
        // key "b" yields null, and the map keeps one entry.
        return this.config.computeIfAbsent(key, k -> null);
    }

    @Override
    public Map<String, Long> getFriends() {
        if (this.friends == null) {
            return null;
        }
        return this.friends;
    }

    @Override
    public Long getFriends(String key) {
        // Same read-only lookup as getConfig(key); it returns null for an unknown friend id and
        // does not insert it.
        return this.friends.computeIfAbsent(key, k -> null);
    }

    @Override
    public Map<String, Long> getInvites() {
        if (this.invites == null) {
            return null;
        }
        return this.invites;
    }

    @Override
    public Long getInvites(String key) {
        return this.invites.computeIfAbsent(key, k -> null);
    }

    @Override
    public Map<String, Long> getLastResetTimestamp() {
        if (this.lastResetTimestamp == null) {
            return null;
        }
        return this.lastResetTimestamp;
    }

    @Override
    public Long getLastResetTimestamp(String key) {
        return this.lastResetTimestamp.computeIfAbsent(key, k -> null);
    }

    @Override
    public Map<String, Long> getPending() {
        if (this.pending == null) {
            return null;
        }
        return this.pending;
    }

    @Override
    public Long getPending(String key) {
        return this.pending.computeIfAbsent(key, k -> null);
    }

    @Override
    public Map<String, Object> getStatistics() {
        if (this.statistics == null) {
            return null;
        }
        return this.statistics;
    }

    @Override
    public Object getStatistics(String key) {
        return this.statistics.computeIfAbsent(key, k -> null);
    }

    @Override
    public boolean isFriend(com.miletor.shared.model.Player player) {
        if (player == null) {
            return false;
        }
        // Requires a stored value greater than zero. Example: a value of 1 means a friend, while
        // 0, a negative value or a missing entry returns false.
        Long friendValue = this.getFriends(player.getIdentifier());
        return friendValue != null && friendValue > 0L;
    }

    @Override
    public void removeAchievement(com.miletor.shared.model.Achievement achievement) {
        if (achievement == null) {
            return;
        }
        // Removing an id that is not present still marks the field updated.
        this.achievements.remove(achievement.getIdentifier());
        this.addUpdatedField("achievements");
    }

    @Override
    public void removeCalibration(com.miletor.shared.model.Calibration calibration) {
        if (calibration == null) {
            return;
        }
        // List.remove(Object) removes only the first matching entry; addCalibration keeps entries
        // unique, so that entry is the only one.
        this.calibrations.remove(calibration.getIdentifier());
        this.addUpdatedField("calibrations");
    }

    @Override
    public void removeServiceToken(com.miletor.shared.model.ServiceToken serviceToken) {
        if (serviceToken == null) {
            return;
        }
        this.serviceTokens.remove(serviceToken.getIdentifier());
        this.addUpdatedField("serviceTokens");
    }

    @Override
    public void removeSession(com.miletor.shared.model.Session session) {
        if (session == null) {
            return;
        }
        this.sessions.remove(session.getIdentifier());
        this.addUpdatedField("sessions");
    }

    @Override
    public void removeTeam(com.miletor.shared.model.Team team) {
        if (team == null) {
            return;
        }
        this.teams.remove(team.getIdentifier());
        this.addUpdatedField("teams");
    }

    @Override
    public void setCreated(Date date) {
        // A null argument is ignored, so this setter can never clear created; a non-null Date is
        // stored as milliseconds. Example: new Date(1000) stores 1000.
        if (date == null) {
            return;
        }
        this.created = date.getTime();
        this.updatedFields.add("created");
    }

    @Override
    public void setDateOfBirth(Date date) {
        if (date == null) {
            return;
        }
        this.dateOfBirth = date.getTime();
        this.updatedFields.add("dateOfBirth");
    }

    @Override
    public void setDeleteReason(Long deleteReason) {
        if (deleteReason == null) {
            return;
        }
        this.deleteReason = deleteReason;
        this.updatedFields.add("deleteReason");
    }

    @Override
    public void setEmail(String email) {
        if (email == null) {
            return;
        }
        this.email = email;
        this.updatedFields.add("email");
    }

    @Override
    public void setFriends(Map<String, Long> friends) {
        if (friends == null) {
            return;
        }
        // The caller's map becomes the field itself, so later changes the caller makes to that map
        // are visible here without another set call.
        this.friends = friends;
        this.updatedFields.add("friends");
    }

    @Override
    public void setGender(String gender) {
        if (gender == null) {
            return;
        }
        this.gender = gender;
        this.updatedFields.add("gender");
    }

    @Override
    public void setHeight(Integer height) {
        if (height == null) {
            return;
        }
        this.height = height;
        this.updatedFields.add("height");
    }

    @Override
    public void setHomeCourt(com.miletor.shared.model.Venue venue) {
        // Unlike the other setters, null is accepted here: it clears the key and still marks
        // homeCourtKey as updated.
        this.homeCourtKey = venue == null ? null : venue.getIdentifier();
        this.addUpdatedField("homeCourtKey");
    }

    @Override
    public void setInvites(Map<String, Long> invites) {
        if (invites == null) {
            return;
        }
        this.invites = invites;
        this.updatedFields.add("invites");
    }

    @Override
    public void setJerseyNumber(String jerseyNumber) {
        if (jerseyNumber == null) {
            return;
        }
        this.jerseyNumber = jerseyNumber;
        this.updatedFields.add("jerseyNumber");
    }

    @Override
    public void setLastResetTimestamp(Map<String, Long> lastResetTimestamp) {
        if (lastResetTimestamp == null) {
            return;
        }
        this.lastResetTimestamp = lastResetTimestamp;
        this.updatedFields.add("lastResetTimestamp");
    }

    @Override
    public void setName(String name) {
        if (name == null) {
            return;
        }
        this.name = name;
        this.updatedFields.add("name");
    }

    @Override
    public void setPassword(String password) {
        if (password == null) {
            return;
        }
        this.password = password;
        this.updatedFields.add("password");
    }

    @Override
    public void setPdmData(com.miletor.shared.model.PdmData pdmData) {
        if (pdmData == null) {
            return;
        }
        this.pdmData = pdmData;
        this.updatedFields.add("pdmData");
    }

    @Override
    public void setPending(Map<String, Long> pending) {
        if (pending == null) {
            return;
        }
        this.pending = pending;
        this.updatedFields.add("pending");
    }

    /**
     * Replaces the whole list by reference; no ids are resolved and nothing is merged with the
     * previous list.
     */
    @Override
    public void setPractices(List<com.miletor.shared.model.Practice> practices) {
        if (practices == null) {
            return;
        }
        this.practices = practices;
        this.updatedFields.add("practices");
    }

    @Override
    public void setQuestionaire(Long questionaire) {
        if (questionaire == null) {
            return;
        }
        this.questionaire = questionaire;
        this.updatedFields.add("questionaire");
    }

    @Override
    public void setShortIdentifier(String shortIdentifier) {
        if (shortIdentifier == null) {
            return;
        }
        this.shortIdentifier = shortIdentifier;
        this.updatedFields.add("shortIdentifier");
    }

    @Override
    public void setShowInPublicLeaderboards(Boolean showInPublicLeaderboards) {
        if (showInPublicLeaderboards == null) {
            return;
        }
        this.showInPublicLeaderboards = showInPublicLeaderboards;
        this.updatedFields.add("showInPublicLeaderboards");
    }

    @Override
    public void setSku(String sku) {
        if (sku == null) {
            return;
        }
        this.sku = sku;
        this.updatedFields.add("sku");
    }

    @Override
    public void setStatistics(Map<String, Object> statistics) {
        if (statistics == null) {
            return;
        }
        this.statistics = statistics;
        this.updatedFields.add("statistics");
    }

    @Override
    public void setSubscription(Long subscription) {
        if (subscription == null) {
            return;
        }
        this.subscription = subscription;
        this.updatedFields.add("subscription");
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Achievement> getAchievements() {
        // Resolves every non-null key synchronously without the shouldFetch filter, passing false
        // for both flags to getEntities.
        List<String> ids = this.achievements.keySet().stream().filter(Objects::nonNull).collect(Collectors.toList());
        List<com.miletor.shared.model.firebase.Achievement> entities = this.getEntities(com.miletor.shared.model.firebase.Achievement.class, ids, ids.stream().map(key -> EntityBase.getPathArgs(this, com.miletor.shared.model.firebase.Achievement.class, key)).collect(Collectors.toList()), false, false);
        // The identity map only widens the element type to the shared Achievement interface,
        // because a List of the Firestore subclass is not a List of the interface.
        return entities.stream().<com.miletor.shared.model.Achievement>map(achievement -> achievement).collect(Collectors.toList());
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Calibration> getCalibrations() {
        // The stored list is passed as the id list directly, so entities are requested in list
        // order.
        List<String> ids = this.calibrations;
        List<com.miletor.shared.model.firebase.Calibration> entities = this.getEntities(com.miletor.shared.model.firebase.Calibration.class, ids, ids.stream().map(key -> EntityBase.getPathArgs(this, com.miletor.shared.model.firebase.Calibration.class, key)).collect(Collectors.toList()), false, false);
        return entities.stream().<com.miletor.shared.model.Calibration>map(calibration -> calibration).collect(Collectors.toList());
    }

    @PropertyName(value="achievements")
    public Object getAchievementsFS() {
        return this.achievements;
    }

    @PropertyName(value="calibrations")
    public Object getCalibrationsFS() {
        return this.calibrations;
    }

    @Override
    protected List<String> getRelationShipKeys() {
        // Names the fields that refer to other entities; each name matches a switch case in
        // updated, and a new list is built on every call.
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("homeCourtKey");
        keys.add("calibrations");
        keys.add("achievements");
        keys.add("serviceTokens");
        keys.add("teams");
        keys.add("sessions");
        return keys;
    }

    @PropertyName(value="serviceTokens")
    public Object getServiceTokensFS() {
        return this.serviceTokens;
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.ServiceToken> getServiceTokens() {
        // Synchronous resolution over all non-null service-token keys, in the same form as
        // getAchievements.
        List<String> ids = this.serviceTokens.keySet().stream().filter(Objects::nonNull).collect(Collectors.toList());
        List<com.miletor.shared.model.firebase.ServiceToken> entities = this.getEntities(com.miletor.shared.model.firebase.ServiceToken.class, ids, ids.stream().map(key -> EntityBase.getPathArgs(this, com.miletor.shared.model.firebase.ServiceToken.class, key)).collect(Collectors.toList()), false, false);
        return entities.stream().<com.miletor.shared.model.ServiceToken>map(serviceToken -> serviceToken).collect(Collectors.toList());
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Session> getSessions() {
        // Resolves every session key through getEntities and widens the result to the shared
        // Session type.
        List<String> ids = this.sessions.keySet().stream().filter(Objects::nonNull).collect(Collectors.toList());
        List<com.miletor.shared.model.firebase.Session> entities = this.getEntities(com.miletor.shared.model.firebase.Session.class, ids, ids.stream().map(key -> EntityBase.getPathArgs(this, com.miletor.shared.model.firebase.Session.class, key)).collect(Collectors.toList()), false, false);
        return entities.stream().<com.miletor.shared.model.Session>map(session -> session).collect(Collectors.toList());
    }

    @PropertyName(value="sessions")
    public Object getSessionsFS() {
        return this.sessions;
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Team> getTeams() {
        // Resolves every team key synchronously and returns the teams typed as the shared Team
        // interface.
        List<String> ids = this.teams.keySet().stream().filter(Objects::nonNull).collect(Collectors.toList());
        List<com.miletor.shared.model.firebase.Team> entities = this.getEntities(com.miletor.shared.model.firebase.Team.class, ids, ids.stream().map(key -> EntityBase.getPathArgs(this, com.miletor.shared.model.firebase.Team.class, key)).collect(Collectors.toList()), false, false);
        return entities.stream().<com.miletor.shared.model.Team>map(team -> team).collect(Collectors.toList());
    }

    @PropertyName(value="teams")
    public Object getTeamsFS() {
        return this.teams;
    }
}
