// Stand-in for GeoFire common's GeoQueryBounds (com.firebase.geofire), which no registry serves.
package com.firebase.geofire;

/**
 * One startAt/endAt pair of geohashes for a range query on a "geohash" field; equal pairs are
 * equal so that the bounds of a query can be deduplicated.
 */
public final class GeoQueryBounds {

    public final String startHash;
    public final String endHash;

    public GeoQueryBounds(String startHash, String endHash) {
        this.startHash = startHash;
        this.endHash = endHash;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoQueryBounds)) {
            return false;
        }
        GeoQueryBounds other = (GeoQueryBounds) o;
        return startHash.equals(other.startHash) && endHash.equals(other.endHash);
    }

    @Override
    public int hashCode() {
        return 31 * startHash.hashCode() + endHash.hashCode();
    }

    @Override
    public String toString() {
        return "GeoQueryBounds{" + startHash + ", " + endHash + "}";
    }
}
