/*
 * Event kinds passed to ShotPrefilterFloat.Callback.processEvent by the native prefilter.
 */
package com.miletor.shared.shotclassifier;

public enum PrefilterEvent {
    SHOT_FOUND,
    FLAT,
    SHOT_COMPLETE,
    ;
}
