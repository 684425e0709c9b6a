/*
 * Reverse-geocodes a coordinate into a display name and a single address line for an
 * `InclinationCallback`. On API 33 and above the lookup is asynchronous through a listener. Below
 * that it is a blocking call on the caller's thread. In both paths the result goes through
 * `notifyFirstAddress`. A missing geocoder, a missing geocoding backend, an error or an
 * `IOException` is answered with two empty strings.
 */
package com.miletor.shared.modules;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.miletor.shared.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Looks up a name and an address for a point using the Android Geocoder.
 */
public abstract class GeocoderReverseLookup extends InclinationFetcher{
    private static final String TAG = "l2";

    /**
     * Stays null until `setGeocoder` is called, and while it is null every lookup answers with
     * empty strings.
     */
    Geocoder geocoder;

    /**
     * Takes the first result only. The address is its first address line. The name is the feature
     * name unless that is null or only digits, in which case the locality is used, or an empty
     * string if the locality is null. Example: feature "12" with locality "Lyon" gives name
     * "Lyon", while feature "Central Park" is used as is.
     */
    private void notifyFirstAddress(List addresses, LocationInclinationSource.InclinationCallback callback) {
        final Optional<Address> firstAddress = addresses.stream().findFirst();
        String name = "";
        String address = "";
        if (firstAddress.isPresent()) {
            address = firstAddress.get().getAddressLine(0);
            // The feature name is trimmed before the digits test, so " 42 " counts as a house
            // number and falls back to the locality.
            if (firstAddress.get().getFeatureName() == null || firstAddress.get().getFeatureName().trim().matches("[0-9]+")) {
                if (firstAddress.get().getLocality() != null) {
                    name = firstAddress.get().getLocality();
                }
            } else {
                name = firstAddress.get().getFeatureName();
            }
        } else {
            // An empty result still reaches the callback, with both values empty.
            Log.debug(TAG, "Did not get name nor address");
        }

        callback.onNameAndAddress(name, address);
    }

    @Override
    public void doFetchNameAndAddress(double latitude, double longitude, LocationInclinationSource.InclinationCallback callback) {
        // `Geocoder.isPresent()` reports whether a geocoding backend exists on the device. Without
        // one, or without a geocoder, the caller gets empty strings at once.
        if (geocoder == null || !Geocoder.isPresent()) {
            callback.onNameAndAddress("", "");
            return;
        }
        Log.debug(TAG, "Reverse geocoding latitude: " + latitude + ", longitude " + longitude);
        // On Tiramisu and later the listener form is used, so the callback may run later on
        // another thread. Older versions take the blocking overload below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    onGeocodeResult(callback, addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    Log.debug(TAG, "Got error: " + errorMessage);
                    callback.onNameAndAddress("", "");
                }
            });
        } else {
            try {
                // At most one result is requested, matching `notifyFirstAddress`, which reads only
                // the first.
                final List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                notifyFirstAddress(addresses, callback);
            } catch (IOException e) {
                Log.debug(TAG, "Got exception: " + e);
                callback.onNameAndAddress("", "");
            }
        }
    }

    private void onGeocodeResult(LocationInclinationSource.InclinationCallback callback, List addresses) {
        notifyFirstAddress(addresses, callback);
    }

    public void setGeocoder(Geocoder geocoder) {
        this.geocoder = geocoder;
    }
}
