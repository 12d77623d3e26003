// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: a change of the camera that the
// stand-in GoogleMap applies to its current CameraPosition.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;     // null = keep the current target
    private final float zoom;        // NaN = keep the current zoom
    private final float zoomDelta;
    private final CameraPosition position; // non-null = replace the whole position

    CameraUpdate(LatLng target, float zoom, float zoomDelta, CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.zoomDelta = zoomDelta;
        this.position = position;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return new CameraPosition(position.target == null ? current.target : position.target,
                    GoogleMap.clampZoom(position.zoom), position.tilt, position.bearing);
        }
        float z = Float.isNaN(zoom) ? current.zoom : zoom;
        return new CameraPosition(target == null ? current.target : target,
                GoogleMap.clampZoom(z + zoomDelta), current.tilt, current.bearing);
    }
}
