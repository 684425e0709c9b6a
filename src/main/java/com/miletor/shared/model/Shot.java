/*
 * Contract for one recorded shot: its outcome, geometry, timing, raw sensor series and scoring
 * values, linked to a player, a session and equipment. PATH places shots under a player through a
 * literal $playerId segment. getSession links each shot back to its session separately.
 */
package com.miletor.shared.model;

import java.util.Date;
import java.util.List;

import app.json.JsonIgnore;

public interface Shot extends com.miletor.shared.model.extensions.Shot {
    String PATH = "players/$playerId/shots";

    @Override
    String getIdentifier();
    Date getDate();
    Boolean getBank();
    Boolean getMake();
    Double getX();
    Double getY();
    Double getAngle();
    Double getDistance();
    Double getEntryAngle();
    Double getDribbleTime();
    Double getReleaseTime();
    Double getVelocity();
    Double getEfficiency();
    Double getType();
    Double getSpinRate();
    Double getFlightTime();
    Double getDirection();
    Integer getSessionTime();
    /**
     * The sensor series and feedback use raw List types. This interface does not fix their element
     * type, so readers must cast each element.
     */
    List getAccelerationData();
    List getMagnetometerData();
    List getMagTimeData();
    List getFeedback();
    Double getTiltAngle();
    Equipment getEquipment();
    Integer getHeight();
    Player getPlayer();
    /**
     * getSession is the only link marked JsonIgnore here; getPlayer and getEquipment carry no such
     * mark.
     */
    @JsonIgnore
    Session getSession();
    Boolean getIgnored();
    Integer getHeartRate();
    Double getMagDelay();
    /**
     * Unlike the other values, getIndex has no matching setter in this interface.
     */
    Integer getIndex();
    Integer getPoints();
    Double getPerfect();
    /**
     * Consistency is kept as three parts, a version string, a value and a data list, each set
     * through its own setter.
     */
    String getConsistencyVersion();
    Double getConsistency();
    List getConsistencyData();
    Double getStaticValue();
    String serializedJSON();

    void setBank(Boolean bank);
    void setMake(Boolean make);
    void setX(Double x);
    void setY(Double y);
    void setAngle(Double angle);
    void setDistance(Double distance);
    void setEntryAngle(Double entryAngle);
    void setDribbleTime(Double dribbleTime);
    void setReleaseTime(Double value);
    void setVelocity(Double velocity);
    void setEfficiency(Double efficiency);
    void setType(Double type);
    void setSpinRate(Double spinRate);
    void setFlightTime(Double flightTime);
    void setDirection(Double direction);
    void setAccelerationData(List accelerationData);
    void setMagnetometerData(List magnetometerData);
    void setMagTimeData(List magTimeData);
    void setFeedback(List feedback);
    void setTiltAngle(Double tiltAngle);
    void setHeight(Integer height);
    void setPlayer(Player player);
    @Override
    void setIdentifier(String identifier);
    void setDate(Date date);
    void setSessionTime(Integer sessionTime);
    void setEquipment(Equipment equipment);
    void setSession(Session session);
    void setIgnored(Boolean ignored);
    void setHeartRate(Integer heartRate);
    void setMagDelay(Double magDelay);
    void setPoints(Integer value);
    void setPerfect(Double perfect);
    void setConsistencyVersion(String consistencyVersion);
    void setConsistency(Double consisntency);
    void setConsistencyData(List data);
    void setStaticValue(Double value);

}
