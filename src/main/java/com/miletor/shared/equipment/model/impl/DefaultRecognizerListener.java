package com.miletor.shared.equipment.model.impl;

import recognition.Recognizer;

/**
 * Implements Recognizer.Flag and adds no members.
 */
public final class DefaultRecognizerListener implements Recognizer.Flag {
}
