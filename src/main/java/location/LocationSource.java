/*
 * Reports whether location is enabled and supplies a PlaceLookup for finding nearby places.
 */
package location;

public interface LocationSource {
   PlaceLookup getLookup();

   boolean isEnabled();
}
