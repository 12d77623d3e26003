// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback: receives the map from
// SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
