// Stand-in for Google Maps (com.google.android.gms.maps): the served library is built on androidx
// and draws nothing without Google Play services. It draws no map: a text placeholder shows what the map was told.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final TextView placeholder;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng camera;

    GoogleMap(TextView placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * A MarkerOptions without a position is accepted here and shown as null, unlike Google Maps,
     * which throws when no position is set.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getTitle(), options.getPosition());
        markers.add(marker);
        show();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.target;
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) {
            text.append("Marker: ").append(marker.getTitle()).append(" at ").append(marker.getPosition()).append('\n');
        }
        if (camera != null) {
            text.append("Camera: ").append(camera);
        }
        placeholder.setText(text);
    }
}
