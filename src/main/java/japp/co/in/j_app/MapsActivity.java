/*
 * Shows a Google map with one marker for the place carried in the starting intent's extras.
 * onCreate inflates the layout and asks the map fragment for its map. The map arrives later
 * through onMapReady, which reads the extras, adds the titled marker and moves the camera onto it,
 * so every extra must be set before the activity starts.
 */
package japp.co.in.j_app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // The cast assumes the R.id.map fragment in activity_maps is a SupportMapFragment;
        // getMapAsync returns at once and calls onMapReady afterwards.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    //Marks the place sent by WebAppBridge.showMap and moves the camera there
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A missing coordinate extra reads as 0, and a missing title gives the marker a null
        // title.
        LatLng place = new LatLng(getIntent().getDoubleExtra("latitute", 0), getIntent().getDoubleExtra("longitude", 0));
        googleMap.addMarker(new MarkerOptions().position(place).title(getIntent().getStringExtra("title")));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(place));
    }
}
