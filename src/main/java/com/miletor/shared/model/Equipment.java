/*
 * Describes a device: address, model, name, type, firmware and hardware versions, battery level,
 * self-test result, usage value, and calibration parameter lists for the accelerometer and
 * magnetometer. Sessions linked to it change through addSession and removeSession, and the session
 * list is marked @JsonIgnore.
 */
package com.miletor.shared.model;

import java.util.List;

import app.json.JsonIgnore;

public interface Equipment extends Identifiable {
    final static String PATH = ("equipments");

    public void addSession(Session session);

    /**
     * Raw List with no element type, so callers must cast each element, and the matching setter
     * accepts any List.
     */
    public List getAccelerometerCalibrationParameters();

    public String getAddress();

    public Integer getBatteryLevel();

    public Integer getFirmwareVersion();

    public Integer getHardwareVersion();

    @Override
    public String getIdentifier();

    /**
     * Raw List, handled the same way as the accelerometer parameters.
     */
    public List getMagnetometerCalibrationParameters();

    public String getModel();

    public String getName();

    public Integer getSelfTest();

    @JsonIgnore
    public List<Session> getSessions();

    public String getType();

    public Integer getUsage();

    public void removeSession(Session session);

    public String serializedJSON();

    public void setAccelerometerCalibrationParameters(List accelerometerCalibrationParameters);

    public void setAddress(String address);

    public void setBatteryLevel(Integer batteryLevel);

    public void setFirmwareVersion(Integer firmwareVersion);

    public void setHardwareVersion(Integer hardwareVersion);

    @Override
    public void setIdentifier(String identifier);

    public void setMagnetometerCalibrationParameters(List magnetometerCalibrationParameters);

    public void setModel(String model);

    public void setName(String name);

    public void setSelfTest(Integer selfTest);

    public void setType(String type);

    public void setUsage(Integer usage);

}
