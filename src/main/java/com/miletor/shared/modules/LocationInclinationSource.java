/*
 * Declares a coordinate-based lookup that answers through InclinationCallback with a name and an
 * address; the default method lets callers pass a Location instead of raw coordinates.
 */
package com.miletor.shared.modules;

import com.miletor.shared.model.Location;

public interface LocationInclinationSource {
   /**
    * Convenience overload that unwraps latitude and longitude and calls fetchNameAndAddress.
    */
   default void fetchNameAndAddressAt(Location location, InclinationCallback callback) {
      this.fetchNameAndAddress(location.getLatitude(), location.getLongitude(), callback);
   }

   void fetchNameAndAddress(double latitude, double longitude, InclinationCallback callback);

   public interface InclinationCallback {
      void onNameAndAddress(String name, String address);
   }
}
