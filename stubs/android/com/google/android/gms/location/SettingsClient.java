// Stand-in for Google Play services' com.google.android.gms.location.SettingsClient: the app starts
// a settings check and ignores the answer, so the check only records that it was asked for.
package com.google.android.gms.location;

import android.content.Context;

public final class SettingsClient {
    private LocationSettingsRequest lastRequest;

    SettingsClient(Context context) {
    }

    public void checkLocationSettings(LocationSettingsRequest request) {
        lastRequest = request;
    }

    /** Test-facing: the request last passed to checkLocationSettings, or null. */
    public LocationSettingsRequest getLastRequest() {
        return lastRequest;
    }
}
