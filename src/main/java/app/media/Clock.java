package app.media;

/**
 * Source of time; WallClock returns wall-clock milliseconds since the epoch.
 */
public interface Clock {
    long now();
}
