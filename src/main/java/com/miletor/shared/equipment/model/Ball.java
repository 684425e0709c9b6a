/*
 * Equipment extended with hardware and firmware versions and a SensorTracker shot recognizer that
 * can be replaced.
 */
package com.miletor.shared.equipment.model;

import recognition.SensorTracker;

public interface Ball extends Equipment {

    int getHardwareVersion();
    int getFirmwareVersion();

    SensorTracker getShotRecognizer();

    void setShotRecognizer(SensorTracker shotRecognizer);

}
