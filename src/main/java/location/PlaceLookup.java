/*
 * Finds places near a latitude and longitude, bounded by maxResults, and returns them as a raw
 * List.
 */
package location;

import java.util.List;

public interface PlaceLookup {
   List findNearby(double latitude, double longitude, int maxResults);
}
