// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest: the
// stand-in SettingsClient checks nothing, so the request keeps nothing.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
