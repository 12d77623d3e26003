// Stand-in for the Smart Location library's io.nlopez.smartlocation.OnLocationUpdatedListener:
// receives the fix found by SmartLocation.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
