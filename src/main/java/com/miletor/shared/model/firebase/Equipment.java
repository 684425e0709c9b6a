/*
 * Firestore-backed equipment entity holding device readings, calibration lists and a map of linked
 * session ids. Setters ignore null and record each changed field name, while addSession and
 * removeSession edit the sessions map and mark "sessions" updated. When updated is called for
 * "sessions", the linked sessions are fetched, with their ids counted in refCount until the fetch
 * callback runs, and only then is the field acknowledged through onUpdatedSuccess; any other field
 * is acknowledged at once. Getters substitute defaults for unset numeric and text values.
 */
package com.miletor.shared.model.firebase;

import android.util.Log;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;


public class Equipment extends EntityBase implements com.miletor.shared.model.Equipment {

    List accelerometerCalibrationParameters
            = new ArrayList();

    String address   ;

    Integer batteryLevel;

    Integer firmwareVersion ;

    Integer hardwareVersion ;

    List magnetometerCalibrationParameters = new ArrayList();

    String model ;

    String name  ;

    Integer selfTest ;

    /**
     * Keyed by session id. The values are only placeholders, since addSession always stores 1, so
     * the key set works as a set of ids; getSessionsFS writes the whole map to Firestore.
     */
    Map<String, Object> sessions
            = new HashMap<>();
    String type;

    Integer usage;

    /**
     * Ids come from the map's keys, with null keys dropped before shouldFetch is applied. consumer
     * gets an empty list directly when the map is empty or every key is filtered out; otherwise it
     * is called from the getEntities callback after the fetched ids are taken out of refCount.
     */
    private void setSessions(boolean isOffline, MultiEntityCallback<Session> consumer) {
        if (sessions != null && !sessions.isEmpty()) {
            final List<String> objects = sessions.keySet().stream().filter(Objects::nonNull)
                    .filter(f -> shouldFetch(f))
                    .collect(Collectors.toList());
            if (objects.isEmpty()) {
                Log.d(getTag(), "No Sessions to update");
                consumer.updated(Collections.<Session>emptyList());
                return;
            }
            final List<Map> paths = objects.stream().map(m -> getPathArgs(this, Session.class, m))
                    .collect(Collectors.toList());
            // Update dependencies so there is no need to refetch.
            objects.stream().forEach(id -> addDependencyRequest(id));
            // Ids are counted before the request and removed in the callback, so refCount lists
            // sessions still being loaded.
            refCount.addAll(objects);
            Log.d(getTag(), "Getting sessions " + objects);
            final List<String> local = objects;
            getEntities(Session.class, objects, paths, false, isOffline, (entities -> {
                refCount.removeAll(local);
                Log.d(getTag(), "Updated sessions " + local + ", refs left: " + refCount);
                consumer.updated(entities);
            }));

        } else {
            consumer.updated(Collections.emptyList());
        }
    }

    @Override
    public void addSession(com.miletor.shared.model.Session value) {
        if (value == null) {
            return;
        }
        // Re-adding an existing session overwrites its entry with the same value, leaving the map
        // unchanged, yet "sessions" is still marked updated.
        sessions.put(value.getIdentifier(), 1);
        addUpdatedField("sessions");
    }

    @Override
    protected List<String> getRelationShipKeys() {
        final ArrayList<String> keys = new ArrayList<>();
        keys.add("sessions");
        return keys;
    }

    @Override
    @Exclude
    public List<com.miletor.shared.model.Session> getSessions() {
        // Resolves every non-null key, without the shouldFetch filter, through the getEntities
        // overload that returns a list, and casts each result; @Exclude keeps this resolved list
        // out of Firestore serialization.
        final List<String> ids = sessions.keySet().stream().filter(Objects::nonNull).collect(Collectors.toList());
         final List<Map> paths = ids.stream().map(i -> getPathArgs(this, Session.class, i))
                .collect(Collectors.toList());
         return getEntities(Session.class, ids, paths, false, false).stream().map(s -> (com.miletor.shared.model.Session)s).collect(Collectors.toList());
    }

    @Override
    public void removeSession(com.miletor.shared.model.Session value) {
        if (value == null) {
            return;
        }
        // Removing an id that is not present leaves the map as it is but still marks the field
        // updated.
        sessions.remove(value.getIdentifier());
        addUpdatedField("sessions");
    }

    @Override
    public void setAccelerometerCalibrationParameters(List value) {
        if (value == null) {
            return;
        }
        // The caller's list is stored by reference, not copied, so later edits to that list change
        // this entity.
        this.accelerometerCalibrationParameters = value;
        updatedFields.add("accelerometerCalibrationParameters");
    }

    @Override
    public void setAddress(String value) {
        if (value == null) {
            return;
        }
        this.address = value;
        updatedFields.add("address");
    }

    @Override
    public void setBatteryLevel(Integer value) {
        if (value == null) {
            return;
        }
        this.batteryLevel = value;
        updatedFields.add("batteryLevel");
    }

    @Override
    public void setFirmwareVersion(Integer value) {
        if (value == null) {
            return;
        }
        this.firmwareVersion = value;
        updatedFields.add("firmwareVersion");
    }

    @Override
    public void setHardwareVersion(Integer value) {
        if (value == null) {
            return;
        }
        this.hardwareVersion = value;
        updatedFields.add("hardwareVersion");
    }

    @Override
    public void setMagnetometerCalibrationParameters(List value) {
        if (value == null) {
            return;
        }
        this.magnetometerCalibrationParameters = value;
        updatedFields.add("magnetometerCalibrationParameters");
    }

    @Override
    public void setModel(String value) {
        if (value == null) {
            return;
        }
        this.model = value;
        updatedFields.add("model");
    }

    @Override
    public void setName(String value) {
        if (value == null) {
            return;
        }
        this.name = value;
        updatedFields.add("name");
    }

    @Override
    public void setSelfTest(Integer value) {
        if (value == null) {
            return;
        }
        this.selfTest = value;
        updatedFields.add("selfTest");
    }

    @Override
    public void setType(String type) {
        if (type == null) {
            return;
        }
        this.type = type;
        updatedFields.add("type");
    }

    @Override
    public void setUsage(Integer value) {
        if (value == null) {
            return;
        }
        this.usage = value;
        updatedFields.add("usage");
    }

    /**
     * Only "sessions" waits for a fetch before onUpdatedSuccess; every other field name is
     * acknowledged immediately.
     */
    @Override
    void updated(String field, boolean isOffline) {
        switch (field) {
            case "sessions": {
                setSessions(isOffline, v -> onUpdatedSuccess(field));
                break;
            }
            default: {
                onUpdatedSuccess(field);
            }
        }
    }

    // public getters.
    @Override
    public List getAccelerometerCalibrationParameters() {
        // The calibration lists start out empty and the setters never store null.
        return this.accelerometerCalibrationParameters == null ? null : this.accelerometerCalibrationParameters;
    }

    @Override
    public String getAddress() {
        return this.address == null ? null : this.address;
    }

    @Override
    public Integer getBatteryLevel() {
        // An unset battery level, firmware version, hardware version or usage reads as 0.
        return this.batteryLevel == null ? 0 : this.batteryLevel;
    }

    @Override
    public Integer getFirmwareVersion() {
        return this.firmwareVersion == null ? 0 : this.firmwareVersion;
    }

    @Override
    public Integer getHardwareVersion() {
        return this.hardwareVersion == null ? 0 : this.hardwareVersion;
    }


    @Override
    public List getMagnetometerCalibrationParameters() {
        return this.magnetometerCalibrationParameters == null ? null : this.magnetometerCalibrationParameters;
    }

    @Override
    public String getModel() {
        // An unset model reads as "unnamed".
        return this.model == null ? "unnamed" : this.model;
    }

    @Override
    public String getName() {
        // Without a stored name, the first five characters of the identifier are used; for
        // example, identifier "a1b2c3d4" gives "a1b2c".
        return this.name == null ? this.getIdentifier().substring(0, 5) : this.name;
    }

    @Override
    public Integer getSelfTest() {
        // An unset self-test value reads as 0x8000 rather than 0.
        return this.selfTest == null ? 0x8000 : this.selfTest;
    }

    /**
     * This method is called on the FireStore Serializer to save this result to FireStore.
     */
    @PropertyName("sessions")
    public Object getSessionsFS() {
        return sessions;
    }

    @Override
    public String getType() {
        return this.type == null ? null : this.type;
    }

    @Override
    public Integer getUsage() {
        // The cast unboxes to int and the result is boxed back to Integer, so the value is
        // unchanged.
        return this.usage == null ? 0 : (int)this.usage;
    }

    @Override
    public String serializedJSON() {
        return null;
    }

    @Override
    public void setIdentifier(String key) {

    }
}
