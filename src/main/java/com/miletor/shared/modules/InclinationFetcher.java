package com.miletor.shared.modules;

public abstract class InclinationFetcher extends EventListenerModule implements LocationInclinationSource {
    /**
     * Package-private, so implementing subclasses must live in this package.
     */
    abstract void doFetchInclination(double d, double d2, InclinationCallback inclinationCallback);

    @Override
    public void fetchInclination(double d, double d2, InclinationCallback iCallback) {
        doFetchInclination(d, d2, iCallback);
    }
}
