/*
 * Firestore-mapped record of one shot: measurement fields, sensor-data lists, and string keys
 * linking it to a player, a session and an equipment item. Scalar setters ignore null; otherwise
 * they store the value and add its property name to updatedFields. The three relationship setters
 * keep only the related object's identifier and mark that key changed even for null, which clears
 * the link. updated() sends those three keys through a fetch of the related entity, counted in
 * refCount, before calling onUpdatedSuccess; any other key succeeds at once. Relationship getters
 * look the entity up by key on each call.
 */
package com.miletor.shared.model.firebase;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Shot extends EntityBase implements com.miletor.shared.model.Shot {
    /**
     * Identifiers of the related entities. The objects themselves are never held in a field; they
     * are fetched again from these keys.
     */
    String sessionKey;
    String playerKey;
    String equipmentKey;

    @Override
    protected List<String> getRelationShipKeys() {
        // Names the fields that link to other entities. Each string must match a case in updated()
        // and the name the matching setter records, or the related entity would not be resolved
        // for that change.
        List<String> relationShipKeys = new ArrayList<>();
        relationShipKeys.add("playerKey");
        relationShipKeys.add("sessionKey");
        relationShipKeys.add("equipmentKey");
        return relationShipKeys;
    }
    @Override
    public void setAccelerationData(List accelerationData) {
        // Null means "no change": the field keeps its value and is not marked, so this setter
        // cannot clear a list. Every scalar setter below follows the same rule.
        if(accelerationData == null){
            return;
        }
        // The caller's list is stored by reference, so later edits to that list show through this
        // shot.
        this.accelerationData = accelerationData;
        // The property name in updatedFields marks the field as changed; each scalar setter
        // records its own name this way.
        updatedFields.add("accelerationData");
    }

    @Override
    public void setAngle(Double angle) {
        if(angle == null){
            return;
        }
        this.angle = angle;
        updatedFields.add("angle");
    }

    @Override
    public void setBank(Boolean bank) {
        if(bank == null){
            return;
        }
        this.bank = bank;
        updatedFields.add("bank");
    }

    @Override
    public void setConsistency(Double consistency) {
        if(consistency == null){
            return;
        }
        this.consistency = consistency;
        updatedFields.add("consistency");
    }

    @Override
    public void setConsistencyData(List consistencyData) {
        if(consistencyData == null){
            return;
        }
        this.consistencyData = consistencyData;
        updatedFields.add("consistencyData");
    }

    @Override
    public void setConsistencyVersion(String consistencyVersion) {
        if(consistencyVersion == null){
            return;
        }
        this.consistencyVersion = consistencyVersion;
        updatedFields.add("consistencyVersion");
    }

    @Override
    public void setDate(Date date) {
        if(date == null){
            return;
        }
        // Kept as epoch milliseconds. For example, a Date 1.5 s after the epoch is stored as
        // 1500L, and getDate later rebuilds it.
        this.date = date.getTime();
        updatedFields.add("date");
    }

    @Override
    public void setDirection(Double direction) {
        if(direction == null){
            return;
        }
        this.direction = direction;
        updatedFields.add("direction");
    }

    @Override
    public void setDistance(Double distance) {
        if(distance == null){
            return;
        }
        this.distance = distance;
        updatedFields.add("distance");
    }

    @Override
    public void setDribbleTime(Double dribbleTime) {
        if(dribbleTime == null){
            return;
        }
        this.dribbleTime = dribbleTime;
        updatedFields.add("dribbleTime");
    }

    @Override
    public void setEfficiency(Double efficiency) {
        if(efficiency == null){
            return;
        }
        this.efficiency = efficiency;
        updatedFields.add("efficiency");
    }

    @Override
    public void setEntryAngle(Double entryAngle) {
        if(entryAngle == null){
            return;
        }
        this.entryAngle = entryAngle;
        updatedFields.add("entryAngle");
    }

    @Override
    public void setEquipment(com.miletor.shared.model.Equipment equipment) {
        // Unlike the scalar setters, this accepts null and clears equipmentKey. Only the
        // identifier survives; getEquipment looks the object up again.
        equipmentKey = equipment  == null ? null : equipment.getIdentifier();
        // Marked as changed in every case, including a cleared or unchanged key.
        addUpdatedField("equipmentKey");
    }

    @Override
    public void setFeedback(List feedback) {
        if(feedback == null){
            return;
        }
        this.feedback = feedback;
        updatedFields.add("feedback");
    }

    @Override
    public void setFlightTime(Double flightTime) {
        if(flightTime == null){
            return;
        }
        this.flightTime = flightTime;
        updatedFields.add("flightTime");
    }

    @Override
    public void setHeartRate(Integer heartRate) {
        if(heartRate == null){
            return;
        }
        this.heartRate = heartRate;
        updatedFields.add("heartRate");
    }

    @Override
    public void setHeight(Integer height) {
        if(height == null){
            return;
        }
        this.height = height;
        updatedFields.add("height");
    }

    @Override
    public void setIgnored(Boolean ignored) {
        if(ignored == null){
            return;
        }
        this.ignored = ignored;
        updatedFields.add("ignored");
    }

    @Override
    public void setMagDelay(Double magDelay) {
        if(magDelay == null){
            return;
        }
        this.magDelay = magDelay;
        updatedFields.add("magDelay");
    }

    @Override
    public void setMagTimeData(List magTimeData) {
        if(magTimeData == null){
            return;
        }
        this.magTimeData = magTimeData;
        updatedFields.add("magTimeData");
    }

    @Override
    public void setMagnetometerData(List magnetometerData) {
        if(magnetometerData == null){
            return;
        }
        this.magnetometerData = magnetometerData;
        updatedFields.add("magnetometerData");
    }

    @Override
    public void setMake(Boolean make) {
        if(make == null){
            return;
        }
        this.make = make;
        updatedFields.add("make");
    }

    @Override
    public void setPerfect(Double perfect) {
        if(perfect == null){
            return;
        }
        this.perfect = perfect;
        updatedFields.add("perfect");
    }

    @Override
    public void setPlayer(com.miletor.shared.model.Player player) {
        // Same rule as setEquipment: null clears playerKey, and any other player contributes only
        // its identifier.
        playerKey = player  == null ? null : player.getIdentifier();
        addUpdatedField("playerKey");
    }

    @Override
    public void setPoints(Integer points) {
        if(points == null){
            return;
        }
        this.points = points;
        updatedFields.add("points");
    }

    @Override
    public void setReleaseTime(Double releaseTime) {
        if(releaseTime == null){
            return;
        }
        this.releaseTime = releaseTime;
        updatedFields.add("releaseTime");
    }

    @Override
    public void setSession(com.miletor.shared.model.Session session) {
        // Same rule as setEquipment: null clears sessionKey, and any other session contributes
        // only its identifier.
        sessionKey = session  == null ? null : session.getIdentifier();
        addUpdatedField("sessionKey");
    }

    @Override
    public void setSessionTime(Integer sessionTime) {
        if(sessionTime == null){
            return;
        }
        this.sessionTime = sessionTime;
        updatedFields.add("sessionTime");
    }

    @Override
    public void setSpinRate(Double spinRate) {
        if(spinRate == null){
            return;
        }
        this.spinRate = spinRate;
        updatedFields.add("spinRate");
    }

    @Override
    public void setStaticValue(Double staticValue) {
        if(staticValue == null){
            return;
        }
        this.staticValue = staticValue;
        updatedFields.add("staticValue");
    }

    @Override
    public void setTiltAngle(Double tiltAngle) {
        if(tiltAngle == null){
            return;
        }
        this.tiltAngle = tiltAngle;
        updatedFields.add("tiltAngle");
    }

    @Override
    public void setType(Double type) {
        if(type == null){
            return;
        }
        this.type = type;
        updatedFields.add("type");
    }

    @Override
    public void setVelocity(Double velocity) {
        if(velocity == null){
            return;
        }
        this.velocity = velocity;
        updatedFields.add("velocity");
    }

    @Override
    public void setX(Double x) {
        if(x == null){
            return;
        }
        this.x = x;
        updatedFields.add("x");
    }

    @Override
    public void setY(Double y) {
        if(y == null){
            return;
        }
        this.y = y;
        updatedFields.add("y");
    }

    /**
     * Measurement fields stay null until set. The four List fields start as empty ArrayLists, so a
     * new shot's list getters return an empty list rather than null.
     */
    Double angle;
    Boolean bank;
    Double consistency;
    List consistencyData = new ArrayList();
    String consistencyVersion;
    /**
     * Epoch milliseconds; getDateFS writes this Long to Firestore, and getDate converts it to a
     * Date.
     */
    Long date;
    Double direction;
    Double distance;
    Double dribbleTime;
    Double efficiency;
    Double entryAngle;
    List feedback = new ArrayList();
    Double flightTime;
    Integer heartRate;
    Integer height;
    Boolean ignored;
    Integer index;
    Double magDelay;
    List magTimeData = new ArrayList();
    Boolean make;
    Double perfect;
    Integer points;
    Double releaseTime;
    Integer sessionTime;
    Double spinRate;
    Double staticValue;
    Double tiltAngle;
    Double type;
    Double velocity;
    Double x;
    Double y;
    List accelerationData = new ArrayList();
    List magnetometerData = new ArrayList();

    // Relationship keys resolve their related entity before the update is reported as successful.
    @Override
    void updated(String key, boolean saved) {
        switch (key){
            case "equipmentKey":
                // The fetched Equipment is ignored. Only the callback's timing matters, because it
                // delays onUpdatedSuccess until the fetch ends.
                setEquipment(saved, obj -> onUpdatedSuccess(key));
                break;
            case "playerKey":
                setPlayer(saved, obj -> onUpdatedSuccess(key));
                break;
            case "sessionKey":
                setSession(saved, obj -> onUpdatedSuccess(key));
                break;
            default:
                // Keys outside the relationship list, such as "angle" or "date", need no lookup
                // and complete immediately.
                onUpdatedSuccess(key);
                break;
        }
    }

    /**
     * Resolves the equipment named by equipmentKey and passes it, or null, to the callback. If
     * there is no key, or shouldFetch rejects it, the callback runs with null and nothing is
     * fetched. Otherwise the key is registered as a dependency request and kept in refCount while
     * getEntity runs.
     */
    private void setEquipment(boolean saved, EntityBase.Callback<Equipment> callback) {
        if(equipmentKey == null){
            getTag();
            // A cleared link still completes the update, so the pending onUpdatedSuccess in
            // updated() is not left waiting.
            callback.updated(null);
            return;
        }
        // A key that shouldFetch rejects is skipped, yet the callback still fires so the update
        // finishes.
        if(!shouldFetch(equipmentKey)){
            getTag();
            new StringBuilder().append("Equipment ").append(equipmentKey).append(" depends on this item, no need to fetch");
            callback.updated(null);
        } else {
            getTag();
            new StringBuilder().append("Fetching Equipment ").append(equipmentKey);
            addDependencyRequest(equipmentKey);
            // Listed in refCount before the request starts and removed inside its callback, so
            // refCount shows the fetches still outstanding.
            refCount.add(equipmentKey);
            // The saved flag from updated() is passed to getEntity unchanged. The lambda runs with
            // the fetched Equipment when the lookup completes.
            getEntity(Equipment.class, equipmentKey, false, saved, equipment -> {
                // Removed before the callback runs, so onUpdatedSuccess already sees refCount
                // without this key.
                refCount.remove(equipmentKey);
                getTag();
                new StringBuilder().append("Updated equipment ").append(equipmentKey).append(", refs left: ").append(refCount);
                callback.updated(equipment);
            });
        }
    }

    /**
     * Same steps as setEquipment, applied to playerKey and a Player fetch. A null or rejected key
     * answers null at once.
     */
    private void setPlayer(boolean saved, EntityBase.Callback<Player> callback) {
        if(playerKey == null){
            getTag();
            callback.updated(null);
            return;
        }
        if(!shouldFetch(playerKey)){
            getTag();
            new StringBuilder().append("Player ").append(playerKey).append(" depends on this item, no need to fetch");
            callback.updated(null);
        } else {
            getTag();
            new StringBuilder().append("Fetching Player ").append(playerKey);
            addDependencyRequest(playerKey);
            refCount.add(playerKey);
            getEntity(Player.class, playerKey, false, saved, player -> {
                refCount.remove(playerKey);
                getTag();
                new StringBuilder().append("Updated player ").append(playerKey).append(", refs left: ").append(refCount);
                callback.updated(player);
            });
        }
    }

    /**
     * Same steps as setEquipment, applied to sessionKey and a Session fetch. A null or rejected
     * key answers null at once.
     */
    private void setSession(boolean saved, EntityBase.Callback<Session> callback) {
        if(sessionKey == null){
            getTag();
            callback.updated(null);
            return;
        }
        if(!shouldFetch(sessionKey)){
            getTag();
            new StringBuilder().append("Session ").append(sessionKey).append(" depends on this item, no need to fetch");
            callback.updated(null);
        } else {
            getTag();
            new StringBuilder().append("Fetching Session ").append(sessionKey);
            addDependencyRequest(sessionKey);
            refCount.add(sessionKey);
            getEntity(Session.class, sessionKey, false, saved, session -> {
                refCount.remove(sessionKey);
                getTag();
                new StringBuilder().append("Updated session ").append(sessionKey).append(", refs left: ").append(refCount);
                callback.updated(session);
            });
        }
    }

    @Override
    public List getAccelerationData() {
        // Returns the field itself. A new shot yields its initial empty list; null appears only if
        // the field was set to null.
        return accelerationData == null ? null : accelerationData;
    }

    @Override
    public Double getAngle() {
        // Returns null when never set. All numeric, Boolean and list getters here share this
        // behaviour except getEntryAngle and getIgnored.
        return angle == null ? null : angle;
    }

    @Override
    public Boolean getBank() {
        return bank == null ? null : bank;
    }

    @Override
    public Double getConsistency() {
        return consistency == null ? null : consistency;
    }

    @Override
    public List getConsistencyData() {
        return consistencyData == null ? null : consistencyData;
    }

    @Override
    public String getConsistencyVersion() {
        return consistencyVersion == null ? null : consistencyVersion;
    }

    @Override
    @Exclude
    public Date getDate() {
        // Builds a new Date from the stored milliseconds on each call, or returns null if no date
        // was set. @Exclude leaves the "date" property to getDateFS.
        return date == null  ? null : new Date(date) == null ? null : new Date(date);
    }

    // Stored in Firestore as epoch milliseconds.
    @PropertyName("date")
    public Long getDateFS() {
        return date;
    }



    @Override
    public Double getDirection() {
        return direction == null ? null : direction;
    }

    @Override
    public Double getDistance() {
        return distance == null ? null : distance;
    }

    @Override
    public Double getDribbleTime() {
        return dribbleTime == null ? null : dribbleTime;
    }

    @Override
    public Double getEfficiency() {
        return efficiency == null ? null : efficiency;
    }

    @Override
    public Double getEntryAngle() {
        // Unlike the other Double getters, a missing entry angle comes back as Double.NaN, not
        // null. Callers must test it with Double.isNaN, since NaN fails every comparison.
        return entryAngle == null ? Double.NaN : entryAngle;
    }

    @Exclude
    @Override
    public com.miletor.shared.model.Equipment getEquipment() {
        // Looks the equipment up by equipmentKey on every call, with no callback and the saved
        // flag false. @Exclude keeps the object out of Firestore.
        return getEntity(Equipment.class, equipmentKey, false, false, null);
    }

    @PropertyName("equipmentKey")
    public String getEquipmentFS() {
        return equipmentKey;
    }



    @Override
    public List getFeedback() {
        return feedback == null ? null : feedback;
    }

    @Override
    public String serializedJSON() {
        return null;
    }

    @Override
    public void setIdentifier(String identifier) {

    }

    @Override
    public Double getFlightTime() {
        return flightTime == null ? null : flightTime;
    }

    @Override
    public Integer getHeartRate() {
        return heartRate == null ? null : heartRate;
    }

    @Override
    public Integer getHeight() {
        return height == null ? null : height;
    }

    @Override
    public Boolean getIgnored() {
        // A flag that was never set reads as false, so the shot counts as not ignored by default.
        return ignored == null ? false : ignored;
    }

    @Override
    public Integer getIndex() {
        return index == null ? null : index;
    }

    @Override
    public Double getMagDelay() {
        return magDelay == null ? null : magDelay;
    }

    @Override
    public List getMagTimeData() {
        return magTimeData == null ? null : magTimeData;
    }

    @Override
    public List getMagnetometerData() {
        return magnetometerData == null ? null : magnetometerData;
    }

    @Override
    public Boolean getMake() {
        return make == null ? null : make;
    }

    @Override
    public Double getPerfect() {
        return perfect == null ? null : perfect;
    }

    @Exclude
    @Override
    public com.miletor.shared.model.Player getPlayer() {
        // Same on-demand lookup as getEquipment, keyed by playerKey.
        return getEntity(Player.class, playerKey, false, false, null);
    }

    @PropertyName("playerKey")
    public String getPlayerFS() {
        return playerKey;
    }



    @Override
    public Integer getPoints() {
        return points == null ? null : points;
    }

    @Override
    public Double getReleaseTime() {
        return releaseTime == null ? null : releaseTime;
    }

    @Exclude
    @Override
    public com.miletor.shared.model.Session getSession() {
        // Same on-demand lookup as getEquipment, keyed by sessionKey.
        return getEntity(Session.class, sessionKey, false, false, null);
    }

    @PropertyName("sessionKey")
    public String getSessionFS() {
        return sessionKey;
    }



    @Override
    public Integer getSessionTime() {
        return sessionTime == null ? null : sessionTime;
    }

    @Override
    public Double getSpinRate() {
        return spinRate == null ? null : spinRate;
    }

    @Override
    public Double getStaticValue() {
        return staticValue == null ? null : staticValue;
    }

    @Override
    public Double getTiltAngle() {
        return tiltAngle == null ? null : tiltAngle;
    }

    @Override
    public Double getType() {
        return type == null ? null : type;
    }

    @Override
    public Double getVelocity() {
        return velocity == null ? null : velocity;
    }

    @Override
    public Double getX() {
        return x == null ? null : x;
    }

    @Override
    public Double getY() {
        return y == null ? null : y;
    }
}
