/*
 * Holds one player measurement record as map entries keyed by property name. Numeric getters read
 * the stored value as any Number and convert it to the declared wrapper type, so a value stored as
 * a different numeric class still reads back. String getters cast directly. Null or absent keys
 * read back as null, and setters overwrite the previous entry.
 */
package com.miletor.shared.model.firebase;

public class PlayerData extends PojoBase implements com.miletor.shared.model.PlayerData {

    @Override
    public String serializedJSON() {
        return null;
    }


    /**
     * 
     * @return
     *     The accuracy
     */
    @Override
    public Double getAccuracy() {
        Object obj = get("accuracy");
        // Example: a stored Long 3 reads back as 3.0, while a non-Number value throws
        // ClassCastException.
        return obj == null ? null : ((Number) obj).doubleValue();
    }

    /**
     * 
     * @param accuracy
     *     The accuracy
     */
    @Override
    public void setAccuracy(Double accuracy) {
        // Storing null keeps the key with a null value, which every getter here treats like an
        // absent key.
        put("accuracy", accuracy);
    }

    /**
     * 
     * @return
     *     The angle
     */
    @Override
    public Double getAngle() {
        // Same Number conversion as getAccuracy, so an Integer 30 stored here reads back as 30.0.
        Object obj = get("angle");
        return obj == null ? null : ((Number)obj).doubleValue();
    }

    /**
     * 
     * @param angle
     *     The angle
     */
    @Override
    public void setAngle(Double angle) {
        put("angle", angle);
    }

    /**
     * 
     * @return
     *     The attempts
     */
    @Override
    public Integer getAttempts() {
        Object obj = get("attempts");
        // intValue drops any fraction, so a stored Double 2.7 reads back as 2.
        return obj == null ? null : ((Number) obj).intValue();
    }

    /**
     * 
     * @param attempts
     *     The attempts
     */
    @Override
    public void setAttempts(Integer attempts) {
        // The Integer is stored as given. The getter's Number conversion also accepts other
        // numeric types put under this key.
        put("attempts", attempts);
    }

    /**
     * 
     * @return
     *     The calibrationId
     */
    @Override
    public String getCalibrationId() {
        // Unlike the numeric getters there is no conversion here, so a non-String value throws
        // ClassCastException.
        return (String) get("calibrationId");
    }

    /**
     * 
     * @param calibrationId
     *     The calibrationId
     */
    @Override
    public void setCalibrationId(String calibrationId) {
        put("calibrationId", calibrationId);
    }

    /**
     * 
     * @return
     *     The consistency
     */
    @Override
    public Double getConsistency() {
        Object obj = get("consistency");
        return obj == null ? null : ((Number) obj).doubleValue();
    }

    /**
     * 
     * @param consistency
     *     The consistency
     */
    @Override
    public void setConsistency(Double consistency) {
        put("consistency", consistency);
    }

    /**
     * 
     * @return
     *     The deviceOwner
     */
    @Override
    public String getDeviceOwner() {
        // deviceOwner must be stored as a String, and any other type under this key makes the cast
        // fail.
        return (String) get("deviceOwner");
    }

    /**
     * 
     * @param deviceOwner
     *     The deviceOwner
     */
    @Override
    public void setDeviceOwner(String deviceOwner) {
        put("deviceOwner", deviceOwner);
    }

    /**
     * 
     * @return
     *     The dribbles
     */
    @Override
    public Integer getDribbles() {
        Object obj = get("dribbles");
        // Same conversion as getAttempts, so a stored Long outside int range does not keep its
        // value.
        return obj == null ? null : ((Number) obj).intValue();
    }

    /**
     * 
     * @param dribbles
     *     The dribbles
     */
    @Override
    public void setDribbles(Integer dribbles) {
        put("dribbles", dribbles);
    }

    /**
     * 
     * @return
     *     The entryAngle
     */
    @Override
    public Double getEntryAngle() {
        Object obj = get("entryAngle");
        return obj == null ? null : ((Number) obj).doubleValue();
    }

    /**
     * 
     * @param entryAngle
     *     The entryAngle
     */
    @Override
    public void setEntryAngle(Double entryAngle) {
        put("entryAngle", entryAngle);
    }

    /**
     * 
     * @return
     *     The feedback
     */
    @Override
    public Integer getFeedback() {
        Object obj = get("feedback");
        // A stored Double 1.0 reads back as Integer 1.
        return obj == null ? null : ((Number) obj).intValue();
    }

    /**
     * 
     * @param feedback
     *     The feedback
     */
    @Override
    public void setFeedback(Integer feedback) {
        put("feedback", feedback);
    }

    /**
     * 
     * @return
     *     The identifier
     */
    @Override
    public String getIdentifier() {
        // The identifier is just another map entry, read back with a plain String cast.
        return (String) get("identifier");
    }

    /**
     * 
     * @param identifier
     *     The identifier
     */
    @Override
    public void setIdentifier(String identifier) {
        // Replaces any identifier stored earlier, and no format is checked.
        put("identifier", identifier);
    }

    /**
     * 
     * @return
     *     The inclination
     */
    @Override
    public Double getInclination() {
        Object obj = get("inclination");
        return obj == null ? null : ((Number) obj).doubleValue();
    }

    /**
     * 
     * @param inclination
     *     The inclination
     */
    @Override
    public void setInclination(Double inclination) {
        put("inclination", inclination);
    }

    /**
     * 
     * @return
     *     The latitude
     */
    @Override
    public Double getLatitude() {
        Object obj = get("latitude");
        // The conversion only changes the boxed type: a stored Integer 45 reads back as 45.0.
        return obj == null ? null : ((Number) obj).doubleValue();
    }

    /**
     * 
     * @param latitude
     *     The latitude
     */
    @Override
    public void setLatitude(Double latitude) {
        put("latitude", latitude);
    }

    /**
     * 
     * @return
     *     The longitude
     */
    @Override
    public Double getLongitude() {
        Object obj = get("longitude");
        return obj == null ? null : ((Number) obj).doubleValue();
    }

    /**
     * 
     * @param longitude
     *     The longitude
     */
    @Override
    public void setLongitude(Double longitude) {
        put("longitude", longitude);
    }

    /**
     * 
     * @return
     *     The makes
     */
    @Override
    public Integer getMakes() {
        Object obj = get("makes");
        // Same conversion as the other counts, so a stored Long 5 reads back as Integer 5.
        return obj == null ? null : ((Number) obj).intValue();
    }

    /**
     * 
     * @param makes
     *     The makes
     */
    @Override
    public void setMakes(Integer makes) {
        put("makes", makes);
    }

    /**
     * 
     * @return
     *     The quickness
     */
    @Override
    public Double getQuickness() {
        Object obj = get("quickness");
        return obj == null ? null : ((Number) obj).doubleValue();
    }

    /**
     * 
     * @param quickness
     *     The quickness
     */
    @Override
    public void setQuickness(Double quickness) {
        put("quickness", quickness);
    }

    /**
     * 
     * @return
     *     The tiltAngle
     */
    @Override
    public Double getTiltAngle() {
        Object obj = get("tiltAngle");
        // Example: a stored Integer 0 reads back as 0.0 instead of failing the Double type.
        return obj == null ? null : ((Number) obj).doubleValue();
    }

    /**
     * 
     * @param tiltAngle
     *     The tiltAngle
     */
    @Override
    public void setTiltAngle(Double tiltAngle) {
        put("tiltAngle", tiltAngle);
    }

    /**
     * 
     * @return
     *     The tiltAngleVar
     */
    @Override
    public Double getTiltAngleVar() {
        Object obj = get("tiltAngleVar");
        // Converted through Number like the other angle values, and null stays null.
        return obj == null ? null : ((Number) obj).doubleValue();
    }

    /**
     * 
     * @param tiltAngleVar
     *     The tiltAngleVar
     */
    @Override
    public void setTiltAngleVar(Double tiltAngleVar) {
        put("tiltAngleVar", tiltAngleVar);
    }

    /**
     * 
     * @return
     *     The timezone
     */
    @Override
    public Long getTimezone() {
        Object obj = get("timezone");
        // longValue keeps whole numbers exactly, and a stored Double 3600.9 reads back as 3600.
        return obj == null ? null : ((Number) obj).longValue();
    }

    /**
     * 
     * @param timezone
     *     The timezone
     */
    @Override
    public void setTimezone(Long timezone) {
        // The Long is stored as given, and getTimezone converts any Number back to a Long.
        put("timezone", timezone);
    }

    /**
     * 
     * @return
     *     The venueId
     */
    @Override
    public String getVenueId() {
        // A plain cast like the other String getters, so an absent key gives null.
        return (String) get("venueId");
    }

    /**
     * 
     * @param venueId
     *     The venueId
     */
    @Override
    public void setVenueId(String venueId) {
        // Overwrites any venueId already stored under this key.
        put("venueId", venueId);
    }

}
