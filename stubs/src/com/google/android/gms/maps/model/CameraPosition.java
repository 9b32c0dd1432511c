// Stand-in for Google Play services maps (com.google.android.gms.maps.model.CameraPosition), not
// served in the version the app uses: the point the map is centred on, and the zoom.
package com.google.android.gms.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
