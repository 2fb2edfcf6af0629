/*
 * Clock implementation returning System.currentTimeMillis, that is milliseconds since the Unix
 * epoch.
 */
package app.media;

public final class WallClock implements Clock {
    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
