// Stand-in for GeoFire common's GeoFireUtils (com.firebase.geofire), which no registry serves.
package com.firebase.geofire;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Geohashes (base32, longitude bit first), the geohash ranges covering a circle, and great-circle
 * distances in meters.
 */
public final class GeoFireUtils {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    /** Characters of a stored geohash; a query range never needs more bits than this holds. */
    private static final int DEFAULT_PRECISION = 10;

    private static final double EARTH_MEAN_RADIUS_METERS = 6371008.8;

    private static final double METERS_PER_DEGREE_LATITUDE = Math.PI * EARTH_MEAN_RADIUS_METERS / 180;

    private GeoFireUtils() {
    }

    public static String getGeoHashForLocation(GeoLocation location) {
        return getGeoHashForLocation(location, DEFAULT_PRECISION);
    }

    public static String getGeoHashForLocation(GeoLocation location, int precision) {
        if (precision < 1 || precision > 22) {
            throw new IllegalArgumentException("Precision of a geohash must be 1 to 22: " + precision);
        }
        return encode(location.latitude, location.longitude, precision * 5);
    }

    /**
     * Haversine distance in meters on a sphere of the earth's mean radius.
     */
    public static double getDistanceBetween(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_MEAN_RADIUS_METERS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * Ranges of geohashes whose cells together cover the circle. The cells are chosen at least as
     * tall and wide as the radius, so the cells holding the center and the eight points radius
     * away (north, south, east, west and the corners) are all the cells the circle's box touches.
     * Documents in the ranges may still lie outside the circle; callers filter by distance.
     */
    public static List<GeoQueryBounds> getGeoHashQueryBounds(GeoLocation center, double radius) {
        double latDelta = radius / METERS_PER_DEGREE_LATITUDE;
        double north = Math.min(90, center.latitude + latDelta);
        double south = Math.max(-90, center.latitude - latDelta);
        // Meridians are closest together at the box's latitude nearest a pole.
        double cos = Math.cos(Math.toRadians(Math.max(Math.abs(north), Math.abs(south))));
        double lonDelta = cos > 0 ? Math.min(180, latDelta / cos) : 180;

        int bits = Math.min(Math.min(2 * bitsFor(180, latDelta) + 1, 2 * bitsFor(360, lonDelta)),
                DEFAULT_PRECISION * 5);
        Set<GeoQueryBounds> bounds = new LinkedHashSet<>();
        for (double lat : new double[]{south, center.latitude, north}) {
            for (double lon : new double[]{center.longitude - lonDelta, center.longitude, center.longitude + lonDelta}) {
                bounds.add(boundsOfCell(encode(lat, wrapLongitude(lon), bits), bits));
            }
        }
        return new ArrayList<>(bounds);
    }

    /** Halvings of range that keep a cell at least delta degrees across. */
    private static int bitsFor(double range, double delta) {
        int bits = 0;
        while (bits < DEFAULT_PRECISION * 5 && range / (1L << (bits + 1)) >= delta) {
            bits++;
        }
        return bits;
    }

    private static double wrapLongitude(double longitude) {
        if (longitude > 180) {
            return longitude - 360;
        }
        if (longitude < -180) {
            return longitude + 360;
        }
        return longitude;
    }

    /**
     * Geohash of the given number of bits; a last, partial character has its unused low bits 0.
     */
    private static String encode(double latitude, double longitude, int bits) {
        double latMin = -90, latMax = 90, lonMin = -180, lonMax = 180;
        StringBuilder hash = new StringBuilder();
        int value = 0;
        for (int i = 0; i < bits; i++) {
            value <<= 1;
            if (i % 2 == 0) {
                double mid = (lonMin + lonMax) / 2;
                if (longitude >= mid) {
                    value |= 1;
                    lonMin = mid;
                } else {
                    lonMax = mid;
                }
            } else {
                double mid = (latMin + latMax) / 2;
                if (latitude >= mid) {
                    value |= 1;
                    latMin = mid;
                } else {
                    latMax = mid;
                }
            }
            if (i % 5 == 4) {
                hash.append(BASE32.charAt(value));
                value = 0;
            }
        }
        if (bits % 5 != 0) {
            hash.append(BASE32.charAt(value << (5 - bits % 5)));
        }
        return hash.toString();
    }

    /** The range of every longer geohash inside the cell that hash (of bits bits) names. */
    private static GeoQueryBounds boundsOfCell(String hash, int bits) {
        int rest = bits % 5;
        if (rest == 0) {
            return new GeoQueryBounds(hash, hash + "~");
        }
        String prefix = hash.substring(0, bits / 5);
        int last = BASE32.indexOf(hash.charAt(bits / 5)) | ((1 << (5 - rest)) - 1);
        return new GeoQueryBounds(hash, prefix + BASE32.charAt(last) + "~");
    }
}
