/*
 * Holds one player data record: integer fields (attempts, makes, feedback, dribbles), measured
 * values such as accuracy, consistency, quickness and several angles, a position, venue,
 * calibration and device owner references, and a timezone. toMap and fromMap convert between this
 * record and a plain Map under keys equal to the property names. toMap skips nulls and fromMap
 * turns missing keys into nulls, so the two round-trip.
 */
package com.miletor.shared.model;

import java.util.HashMap;
import java.util.Map;

public interface PlayerData extends Identifiable {
    final static String PATH = ("");

    /**
     * Writes each of the nineteen properties under its own name, and only when it is non-null.
     * Example: identifier p1, makes 7 and attempts 10, with everything else null, give a map of
     * three entries (identifier, makes and attempts). A key absent from the map therefore means
     * null; the map never holds a stored null.
     */
    public default Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        // identifier is included, so the map carries the record's id along with its data.
        if (getIdentifier() != null) {
            map.put("identifier", getIdentifier());
        }
        // accuracy is copied as stored; it is not recomputed from makes and attempts.
        if (getAccuracy() != null) {
            map.put("accuracy", getAccuracy());
        }
        if (getAttempts() != null) {
            map.put("attempts", getAttempts());
        }
        if (getConsistency() != null) {
            map.put("consistency", getConsistency());
        }
        if (getMakes() != null) {
            map.put("makes", getMakes());
        }
        if (getQuickness() != null) {
            map.put("quickness", getQuickness());
        }
        if (getAngle() != null) {
            map.put("angle", getAngle());
        }
        if (getEntryAngle() != null) {
            map.put("entryAngle", getEntryAngle());
        }
        if (getTiltAngle() != null) {
            map.put("tiltAngle", getTiltAngle());
        }
        if (getTiltAngleVar() != null) {
            map.put("tiltAngleVar", getTiltAngleVar());
        }
        if (getFeedback() != null) {
            map.put("feedback", getFeedback());
        }
        if (getLatitude() != null) {
            map.put("latitude", getLatitude());
        }
        if (getLongitude() != null) {
            map.put("longitude", getLongitude());
        }
        if (getInclination() != null) {
            map.put("inclination", getInclination());
        }
        if (getVenueId() != null) {
            map.put("venueId", getVenueId());
        }
        if (getCalibrationId() != null) {
            map.put("calibrationId", getCalibrationId());
        }
        // timezone is the only Long property and is copied as it is.
        if (getTimezone() != null) {
            map.put("timezone", getTimezone());
        }
        if (getDeviceOwner() != null) {
            map.put("deviceOwner", getDeviceOwner());
        }
        // dribbles is written last, but the order has no effect because HashMap keeps no order.
        if (getDribbles() != null) {
            map.put("dribbles", getDribbles());
        }
        return map;
    }

    /**
     * Builds an anonymous implementation whose field initializers read every key once, at
     * construction, so later changes to the map are not seen. Each value is cast to the exact
     * boxed type its getter returns, which is stricter than numeric compatibility: a map holding
     * attempts as Long 10 or accuracy as Integer 1 throws ClassCastException here. Values produced
     * by toMap already have the right types, so toMap followed by fromMap restores every property.
     */
    public static PlayerData fromMap(Map<String, Object> map) {
        return new PlayerData() {
            // A missing key yields null through Map.get, which matches toMap leaving out null
            // properties.
            String identifier = (String) map.get("identifier");
            Double accuracy = (Double) map.get("accuracy");
            // Integer cast, so a count held as any other Number type must be converted to Integer
            // before calling fromMap.
            Integer attempts = (Integer) map.get("attempts");
            Double consistency = (Double) map.get("consistency");
            Integer makes = (Integer) map.get("makes");
            Double quickness = (Double) map.get("quickness");
            Double angle = (Double) map.get("angle");
            Double entryAngle = (Double) map.get("entryAngle");
            Double tiltAngle = (Double) map.get("tiltAngle");
            Double tiltAngleVar = (Double) map.get("tiltAngleVar");
            Integer feedback = (Integer) map.get("feedback");
            Double latitude = (Double) map.get("latitude");
            Double longitude = (Double) map.get("longitude");
            // inclination is held here on its own, apart from any Calibration's inclination.
            Double inclination = (Double) map.get("inclination");
            String venueId = (String) map.get("venueId");
            String calibrationId = (String) map.get("calibrationId");
            // Long cast, so an Integer timezone value in the map throws ClassCastException.
            Long timezone = (Long) map.get("timezone");
            String deviceOwner = (String) map.get("deviceOwner");
            // dribbles is an Integer, like attempts and makes.
            Integer dribbles = (Integer) map.get("dribbles");

            // Getters return the fields as set by fromMap or by the setters, with no default
            // substituted for null.
            @Override
            public Double getAccuracy() {
                return accuracy;
            }

            @Override
            public Double getAngle() {
                return angle;
            }

            @Override
            public Integer getAttempts() {
                return attempts;
            }

            @Override
            public String getCalibrationId() {
                return calibrationId;
            }

            @Override
            public Double getConsistency() {
                return consistency;
            }

            @Override
            public String getDeviceOwner() {
                return deviceOwner;
            }

            @Override
            public Integer getDribbles() {
                return dribbles;
            }

            @Override
            public Double getEntryAngle() {
                return entryAngle;
            }

            @Override
            public Integer getFeedback() {
                return feedback;
            }

            @Override
            public String getIdentifier() {
                return identifier;
            }

            @Override
            public Double getInclination() {
                return inclination;
            }

            @Override
            public Double getLatitude() {
                return latitude;
            }

            @Override
            public Double getLongitude() {
                return longitude;
            }

            @Override
            public Integer getMakes() {
                return makes;
            }

            @Override
            public Double getQuickness() {
                return quickness;
            }

            @Override
            public Double getTiltAngle() {
                return tiltAngle;
            }

            @Override
            public Double getTiltAngleVar() {
                return tiltAngleVar;
            }

            @Override
            public Long getTimezone() {
                return timezone;
            }

            @Override
            public String getVenueId() {
                return venueId;
            }

            // Instances built by fromMap give no JSON string; toMap is the way to get their
            // contents.
            @Override
            public String serializedJSON() {
                return null;
            }

            // Setters only assign the field. The Entity listener methods are not overridden, so no
            // UpdateListener hears of changes.
            @Override
            public void setAccuracy(Double accuracy) {
                this.accuracy = accuracy;
            }

            @Override
            public void setAngle(Double angle) {
                this.angle = angle;
            }

            @Override
            public void setAttempts(Integer attempts) {
                this.attempts = attempts;
            }

            @Override
            public void setCalibrationId(String calibrationId) {
                this.calibrationId = calibrationId;
            }

            @Override
            public void setConsistency(Double consistency) {
                this.consistency = consistency;
            }

            @Override
            public void setDeviceOwner(String deviceOwner) {
                this.deviceOwner = deviceOwner;
            }

            @Override
            public void setDribbles(Integer dribbles) {
                this.dribbles = dribbles;
            }

            @Override
            public void setEntryAngle(Double entryAngle) {
                this.entryAngle = entryAngle;
            }

            @Override
            public void setFeedback(Integer feedback) {
                this.feedback = feedback;
            }

            // Changing the identifier here changes only what toMap writes under the identifier
            // key.
            @Override
            public void setIdentifier(String identifier) {
                this.identifier = identifier;
            }

            @Override
            public void setInclination(Double inclination) {
                this.inclination = inclination;
            }

            @Override
            public void setLatitude(Double latitude) {
                this.latitude = latitude;
            }

            @Override
            public void setLongitude(Double longitude) {
                this.longitude = longitude;
            }

            @Override
            public void setMakes(Integer makes) {
                this.makes = makes;
            }

            @Override
            public void setQuickness(Double quickness) {
                this.quickness = quickness;
            }

            @Override
            public void setTiltAngle(Double tiltAngle) {
                this.tiltAngle = tiltAngle;
            }

            @Override
            public void setTiltAngleVar(Double tiltAngleVar) {
                this.tiltAngleVar = tiltAngleVar;
            }

            @Override
            public void setTimezone(Long timezone) {
                this.timezone = timezone;
            }

            @Override
            public void setVenueId(String venueId) {
                this.venueId = venueId;
            }
        };
    }

    /**
     * Accessors use boxed types, and toMap treats a null return as an unset property and leaves
     * out its key.
     */
    public Double getAccuracy();

    public Double getAngle();

    public Integer getAttempts();

    public String getCalibrationId();

    public Double getConsistency();

    public String getDeviceOwner();

    public Integer getDribbles();

    public Double getEntryAngle();

    public Integer getFeedback();

    /**
     * Redeclared from Identifiable with the same signature.
     */
    @Override
    public String getIdentifier();

    public Double getInclination();

    public Double getLatitude();

    public Double getLongitude();

    public Integer getMakes();

    public Double getQuickness();

    public Double getTiltAngle();

    public Double getTiltAngleVar();

    /**
     * Whole-number properties other than timezone are Integer; putting the wrong type in a map
     * makes fromMap's casts throw.
     */
    public Long getTimezone();

    public String getVenueId();

    /**
     * Implementations supply the JSON form; the fromMap instance returns null.
     */
    public String serializedJSON();

    /**
     * Setter parameter types mirror the getters exactly, so values placed with these setters
     * survive a toMap and fromMap round trip.
     */
    public void setAccuracy(Double accuracy);

    public void setAngle(Double angle);

    public void setAttempts(Integer attempts);

    public void setCalibrationId(String calibrationId);

    public void setConsistency(Double consistency);

    public void setDeviceOwner(String deviceOwner);

    public void setDribbles(Integer dribbles);

    public void setEntryAngle(Double entryAngle);

    public void setFeedback(Integer feedback);

    @Override
    public void setIdentifier(String identifier);

    public void setInclination(Double inclination);

    public void setLatitude(Double latitude);

    public void setLongitude(Double longitude);

    public void setMakes(Integer makes);

    public void setQuickness(Double quickness);

    public void setTiltAngle(Double tiltAngle);

    public void setTiltAngleVar(Double tiltAngleVar);

    /**
     * Takes a Long, to match getTimezone and the cast in fromMap.
     */
    public void setTimezone(Long timezone);

    public void setVenueId(String venueId);

}
