/*
 * Lets the user pick the location code that AppActivity puts in its home page URL, and opens
 * InfoActivity pages from its buttons. The spinner's positions index the location_codes array
 * directly, both when the saved code is shown and when a new one is stored, so the spinner's
 * entries and that array must stay in the same order.
 */
package japp.co.in.j_app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Arrays;

public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        //Location choice, read by AppActivity for the home page
        final String[] locationCodes = getResources().getStringArray(R.array.location_codes);
        final SharedPreferences locPref = getSharedPreferences("loc", Context.MODE_PRIVATE);
        Spinner location = findViewById(R.id.location);
        // The saved code, "al" when none is stored, is turned back into a position by its index in
        // the array; indexOf gives -1 for a code the array no longer holds.
        location.setSelection(Arrays.asList(locationCodes).indexOf(locPref.getString("loc", "al")));
        location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes the static AppActivity.locale as well as the "loc" preference, so the
                // choice reaches AppActivity in this process at once and is still stored for the
                // next start; apply saves in the background.
                AppActivity.locale = locationCodes[position];
                locPref.edit().putString("loc", AppActivity.locale).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    //Opens the InfoActivity page named by the tag of the clicked button
    public void openInfo(View button) {
        Intent intent = new Intent(this, InfoActivity.class);
        // The tag comes from the clicked button and reaches InfoActivity under the key
        // "INNFO_KEY", which picks the page it loads.
        intent.putExtra("INNFO_KEY", (String) button.getTag());
        startActivity(intent);
    }
}
