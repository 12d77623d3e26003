// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the my-location button, which
// the plain map area does not draw.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
