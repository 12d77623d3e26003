// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker kept in memory by the
// stand-in GoogleMap; remove() takes it off that map's marker list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; owner is the map's live marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** Test-facing: the icon last given (null = default marker). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Markers are not dragged on this stand-in's map. */
    public void setDraggable(boolean draggable) {
    }

    public void remove() {
        owner.remove(this);
    }
}
