// Stand-in for Google Maps (com.google.android.gms.maps): the served library is built on androidx
// and draws nothing without Google Play services. It draws no map: a text placeholder shows what the map was told.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
