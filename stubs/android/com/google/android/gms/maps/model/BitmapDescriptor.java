// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: records which
// drawable resource a marker icon was made from, so tests can check a marker's icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
