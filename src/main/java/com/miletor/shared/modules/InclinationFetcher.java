/*
 * Routes the public fetchNameAndAddress to the package-private doFetchNameAndAddress that
 * subclasses implement, passing all three arguments unchanged.
 */
package com.miletor.shared.modules;

public abstract class InclinationFetcher extends EventListenerModule implements LocationInclinationSource {
    abstract void doFetchNameAndAddress(double latitude, double longitude, InclinationCallback callback);

    @Override
    public void fetchNameAndAddress(double latitude, double longitude, InclinationCallback callback) {
        doFetchNameAndAddress(latitude, longitude, callback);
    }
}
