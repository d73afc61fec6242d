// Stand-in for Google Maps (com.google.android.gms.maps): the served library is built on androidx
// and draws nothing without Google Play services. It draws no map: a text placeholder shows what the map was told.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView placeholder = new TextView(inflater.getContext());
        placeholder.setPadding(32, 32, 32, 32);
        map = new GoogleMap(placeholder);
        return placeholder;
    }

    /**
     * Called before onCreateView, the callback gets null here, unlike Google Maps, which waits
     * until the map exists.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
