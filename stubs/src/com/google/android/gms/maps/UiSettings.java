// Stand-in for Google Play services maps (com.google.android.gms.maps.UiSettings), not served in the
// version the app uses: the map's controls.
package com.google.android.gms.maps;

public class UiSettings {

    /** The stand-in map draws no zoom controls, so there is nothing to switch. */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
