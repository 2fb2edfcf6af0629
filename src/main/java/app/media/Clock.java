package app.media;

/**
 * Source of time; SystemClock2 returns wall-clock milliseconds since the epoch.
 */
public interface Clock {
    long now();
}
