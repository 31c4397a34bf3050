// Stand-in for Google Play services' location client: receives the fixes of requested updates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
