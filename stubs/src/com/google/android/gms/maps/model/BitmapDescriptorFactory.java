// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptorFactory),
// not served in the version the app uses.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
