// Stand-in for GeoFire common's GeoLocation (com.firebase.geofire), which no registry serves.
package com.firebase.geofire;

/**
 * A point on the earth in degrees; coordinates out of range are refused, as geohashes can't
 * encode them.
 */
public final class GeoLocation {

    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180
                || Double.isNaN(latitude) || Double.isNaN(longitude)) {
            throw new IllegalArgumentException("Not a valid geo location: " + latitude + ", " + longitude);
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
