/*
 * Loads the locations for the stored customer id and shows them in a two-line list. The callback
 * handles three outcomes in order: a forced update, a failed or empty result, and the list itself.
 * The first two end with a message and leave the list empty. A tapped location is written to the
 * preferences before finish, so it is already stored when the screen below resumes.
 */
package com.drasavel.storage.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Location;
import com.drasavel.storage.services.ApiService;
import com.drasavel.storage.utils.FragmentLogicHelper;
import com.drasavel.storage.utils.PrefsHelper;

import java.util.ArrayList;

/**
 * Lists the customer's locations. A tap stores one and closes the screen, so the login screen
 * takes its branding when it resumes.
 */
public class SelectLocationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.signin_select_location);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView listView = new ListView(this);
        setContentView(listView);

        // The request and the click handler share this one helper.
        PrefsHelper prefsHelper = new PrefsHelper(getApplication());
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        // The customer id is sent as a string, and the two middle arguments are null.
        ApiService.getLocations(String.valueOf(prefsHelper.getCustomerId()), null, null, (locations, error, forceUpdate) -> {
            dialog.dismiss();
            if (isFinishing()) return;
            // Checked before the result, so a required update hides any list that came back with
            // it.
            if (forceUpdate) {
                FragmentLogicHelper.showMessage(this, R.string.update_required);
                return;
            }
            if (locations == null || locations.isEmpty()) {
                FragmentLogicHelper.showMessage(this, locations == null ? R.string.signin_locations_load_failed : R.string.signin_no_locations);
                return;
            }

            listView.setAdapter(new LocationAdapter(locations));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // position indexes the same list that the adapter shows.
                prefsHelper.setLocation(locations.get(position));
                finish();
            });
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Two lines a row: the site name, then "city, state".
     */
    private class LocationAdapter extends ArrayAdapter<Location> {
        LocationAdapter(ArrayList<Location> locations) {
            // text1 is the view the base adapter fills with each item's toString, and getView then
            // overwrites it with the site name.
            super(SelectLocationActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, locations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Both text views are set on every call, so a recycled row never keeps another
            // location's text.
            Location location = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(location.siteName);
            ((TextView) view.findViewById(android.R.id.text2)).setText(location.city + ", " + location.state);
            return view;
        }
    }
}
