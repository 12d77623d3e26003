// Stand-in for Google Play services' com.google.android.gms.location.SettingsClient: the app starts
// a settings check and ignores the answer, so the check does nothing here.
package com.google.android.gms.location;

import android.content.Context;

public final class SettingsClient {
    SettingsClient(Context context) {
    }

    public void checkLocationSettings(LocationSettingsRequest request) {
    }
}
