/*
 * Access to location providers: the last known fix, the best provider for given criteria, and
 * updates delivered on a given Looper.
 */
package location;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

public interface LocationProviderAccess {
   Location getLastLocation(String provider);

   String getBestProvider(Criteria criteria, boolean enabledOnly);

   void requestUpdates(String provider, LocationListener listener, Looper looper);
}
