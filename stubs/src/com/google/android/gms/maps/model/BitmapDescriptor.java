// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor), not
// served in the version the app uses: names the image of a marker.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
