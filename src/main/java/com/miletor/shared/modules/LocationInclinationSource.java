package com.miletor.shared.modules;

import com.miletor.shared.model.Location;

public interface LocationInclinationSource {
   /**
    * Convenience overload that unwraps latitude and longitude and calls fetchInclination.
    */
   default void fetchInclinationAt(Location location, InclinationCallback callback) {
      this.fetchInclination(location.getLatitude(), location.getLongitude(), callback);
   }

   void fetchInclination(double latitude, double longitude, InclinationCallback callback);

   public interface InclinationCallback {
      void onInclinationResult(String first, String second);
   }
}
