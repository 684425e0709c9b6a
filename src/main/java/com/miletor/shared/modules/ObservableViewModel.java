/*
 * Republishes java.util.Observable notifications from the inherited venue tracker as two LiveData
 * values: each update recomputes the nearby and current venue and posts them for main-thread
 * delivery. Nothing arrives until init() registers this object as its own observer.
 */
package com.miletor.shared.modules;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Observable;
import java.util.Observer;

public abstract class ObservableViewModel extends VenueTracker implements Observer {
    private final MutableLiveData primaryData = new MutableLiveData(null);
    private final MutableLiveData secondaryData = new MutableLiveData(null);

    public final LiveData primary = primaryData;
    public final LiveData secondary = secondaryData;

    @Override
    public void update(Observable o, Object arg) {
        secondaryData.postValue(findNearbyVenue());
        primaryData.postValue(findCurrentVenue());
    }

    public void init() {
        addObserver(this);
    }

}
