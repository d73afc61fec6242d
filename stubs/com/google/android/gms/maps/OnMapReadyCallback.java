// Stand-in for Google Maps (com.google.android.gms.maps): the served library is built on androidx
// and draws nothing without Google Play services. It draws no map: a text placeholder shows what the map was told.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
