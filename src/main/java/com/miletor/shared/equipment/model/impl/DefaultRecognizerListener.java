package com.miletor.shared.equipment.model.impl;

import recognition.SensorTracker;

/**
 * Implements SensorTracker.Flag and adds no members.
 */
public final class DefaultRecognizerListener implements SensorTracker.Flag {
}
