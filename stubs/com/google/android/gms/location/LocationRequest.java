// Stand-in for Google Play services' location client: how often updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * The library class exposes this through getInterval(), which is missing here;
     * LocationServices reads the field directly.
     */
    long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** The GPS provider that serves the updates here has no fastest interval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Updates come from the GPS provider alone, which is high accuracy. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
