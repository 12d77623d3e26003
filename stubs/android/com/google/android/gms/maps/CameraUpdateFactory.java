// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory: makes the CameraUpdates
// the app uses (new target, target and zoom, zoom to/by, whole position, bounds fitted to a size).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN, 0, null);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, 0, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom, 0, null);
    }

    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate(null, Float.NaN, amount, null);
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(null, Float.NaN, 0, cameraPosition);
    }

    /**
     * Centres on the bounds with the largest zoom at which they fit in width x height pixels less
     * padding on each side (a 256-pixel world at zoom 0, no Mercator stretch).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double w = Math.max(1, width - 2 * padding);
        double h = Math.max(1, height - 2 * padding);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double zoom = GoogleMap.MAX_ZOOM;
        if (lngSpan > 0) {
            zoom = Math.min(zoom, Math.log(w * 360 / (lngSpan * 256)) / Math.log(2));
        }
        if (latSpan > 0) {
            zoom = Math.min(zoom, Math.log(h * 180 / (latSpan * 256)) / Math.log(2));
        }
        return new CameraUpdate(bounds.getCenter(), (float) zoom, 0, null);
    }
}
