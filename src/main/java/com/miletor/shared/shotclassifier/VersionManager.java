/*
 * Supplies the velocity model's version string; AbstractVersionManager defaults it to "1".
 */
package com.miletor.shared.shotclassifier;

interface VersionManager {
    String getVelocityModelVersion();
}
