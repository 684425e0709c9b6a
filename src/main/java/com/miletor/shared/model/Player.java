/*
 * Declares a player profile: personal and account details, PdmData, practices, configuration and
 * statistics maps, and the player's achievements, calibrations, service tokens, sessions and
 * teams. Those five collections change through paired add and remove methods and have no list
 * setter here, while practices is replaced whole through setPractices. Several map properties also
 * come with a single-key overload, such as getFriends(String) beside getFriends().
 */
package com.miletor.shared.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

import app.json.JsonIgnore;

/**
 * Also extends the Player interface from the extensions package, so an implementation must satisfy
 * both.
 */
public interface Player extends com.miletor.shared.model.extensions.Player {
    final static String PATH = ("players");

    public void addAchievement(Achievement achievement);

    public void addCalibration(Calibration calibration);

    public void addServiceToken(ServiceToken serviceToken);

    public void addSession(Session session);

    public void addTeam(Team team);

    @JsonIgnore
    public List<Achievement> getAchievements();

    @JsonIgnore
    public List<Calibration> getCalibrations();

    /**
     * Takes a path string and returns Object, separate from the whole-map getConfig() below.
     */
    public Object getConfig(String path);

    public Map<String, Object> getConfig();

    public Date getCreated();

    public Date getDateOfBirth();

    public Long getDeleteReason();

    public String getEmail();

    /**
     * The friends, invites, lastResetTimestamp and pending maps all map string keys to Long
     * values, each with a getter taking one key.
     */
    public Long getFriends(String friendsKey);

    public Map<String, Long> getFriends();

    public String getGender();

    public Boolean getGuest();

    public Integer getHeight();

    public Venue getHomeCourt();

    @Override
    public String getIdentifier();

    public Long getInvites(String inviteKey);

    public Map<String, Long> getInvites();

    public String getJerseyNumber();

    public Long getLastResetTimestamp(String intervalKey);

    public Map<String, Long> getLastResetTimestamp();

    public String getName();

    public String getPassword();

    public PdmData getPdmData();

    /**
     * Like invites, pending has a keyed getter and a setter that takes the whole map.
     */
    public Long getPending(String inviteKey);

    public Map<String, Long> getPending();

    public List<Practice> getPractices();

    public Long getQuestionaire();

    @JsonIgnore
    public List<ServiceToken> getServiceTokens();

    @JsonIgnore
    public List<Session> getSessions();

    public String getShortIdentifier();

    public Boolean getShowInPublicLeaderboards();

    public String getSku();

    /**
     * Statistics values are Object rather than Long, unlike the friends and invites maps.
     */
    public Object getStatistics(String statsKey);

    public Map<String, Object> getStatistics();

    public Long getSubscription();

    @JsonIgnore
    public List<Team> getTeams();

    public void removeAchievement(Achievement achievement);

    public void removeCalibration(Calibration calibration);

    public void removeServiceToken(ServiceToken serviceToken);

    public void removeSession(Session session);

    public void removeTeam(Team team);

    public String serializedJSON();

    public void setCreated(Date created);

    public void setDateOfBirth(Date dateOfBirth);

    public void setDeleteReason(Long deleteReason);

    public void setEmail(String email);

    public void setFriends(Map<String, Long> friends);

    public void setGender(String gender);

    public void setHeight(Integer height);

    public void setHomeCourt(Venue homeCourt);

    @Override
    public void setIdentifier(String identifier);

    public void setInvites(Map<String, Long> invites);

    public void setJerseyNumber(String jerseyNumber);

    public void setLastResetTimestamp(Map<String, Long> lastResetTimestamp);

    public void setName(String name);

    public void setPassword(String password);

    public void setPdmData(PdmData pdmData);

    public void setPending(Map<String, Long> pending);

    /**
     * Replaces the practices list whole; it is the only list property here that has a setter.
     */
    public void setPractices(List<Practice> practices);

    public void setQuestionaire(Long questionaire);

    public void setShortIdentifier(String shortIdentifier);

    public void setShowInPublicLeaderboards(Boolean showInPublicLeaderboards);

    public void setSku(String sku);

    public void setStatistics(Map<String, Object> statistics);

    public void setSubscription(Long subscription);

}
