// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap), not served in the
// version the app uses. It keeps the markers and the camera, and its fragment's view shows them as
// text (no tiles are drawn).
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Differs from the Maps API, whose addMarker returns the added Marker: here addMarker returns
 * nothing, and moveCamera just replaces the stored position.
 */
public class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private TextView view;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        updateView();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        updateView();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    void setView(TextView view) {
        this.view = view;
        updateView();
    }

    private void updateView() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : markers) {
            text.append(marker.getTitle() == null ? "" : marker.getTitle()).append(" @ ")
                    .append(format(marker.getPosition())).append('\n');
        }
        text.append("centre ").append(format(cameraPosition.target))
                .append(", zoom ").append((int) cameraPosition.zoom);
        view.setText(text);
    }

    private static String format(LatLng p) {
        return p == null ? "?" : String.format(Locale.US, "%.5f, %.5f", p.latitude, p.longitude);
    }
}
