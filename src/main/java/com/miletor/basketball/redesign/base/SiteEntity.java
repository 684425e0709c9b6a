package com.miletor.basketball.redesign.base;

import com.miletor.shared.model.Identifiable;
import com.miletor.shared.model.Location;
import com.miletor.shared.model.Venue;

/**
 * The members a Site shares with Court and Venue, declared as the Java accessors those interfaces
 * use, so that CourtSite and VenueSite take them from the model they delegate to.
 */
public interface SiteEntity extends Identifiable {
    String getCreator();

    Location getLocation();

    void setLocation(Location location);

    Boolean getPrivate();

    void setPrivate(Boolean privateFlag);

    Venue getVenue();
}
