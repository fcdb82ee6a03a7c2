// Stand-in for Google Play services location (its device services can't run here): hears the fixes
// asked for with FusedLocationApi.requestLocationUpdates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
