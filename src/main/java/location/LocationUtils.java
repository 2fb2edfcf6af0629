/*
 * Decides whether two Location fixes count as the same place.
 */
package location;

import android.location.Location;

public abstract class LocationUtils {
   public static final boolean isSameLocation(Location first, Location second) {
      return isWithinAccuracy(first, second);
   }

   /**
    * Uses the tighter of the two accuracies: fixes 8 m apart with accuracies of 5 m and 20 m are
    * different places, since 8 > 5.
    */
   private static final boolean isWithinAccuracy(Location first, Location second) {
      return first.distanceTo(second) <= Math.min(first.getAccuracy(), second.getAccuracy());
   }
}
