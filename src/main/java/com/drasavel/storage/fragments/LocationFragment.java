/*
 * Reads the stored location once, when the view is built, and copies its fields into the layout's
 * text views. It registers no listeners, so the screen does not follow later changes to the stored
 * location.
 */
package com.drasavel.storage.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavel.storage.R;
import com.drasavel.storage.models.Location;

/**
 * The stored location's details.
 */
public class LocationFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_fragment, container, false);
        // A location must already be stored, since its fields are read without a null check.
        Location location = prefsHelper.getLocation();
        ((TextView) view.findViewById(R.id.site_name)).setText(location.siteName);
        ((TextView) view.findViewById(R.id.address)).setText(location.address);
        ((TextView) view.findViewById(R.id.city)).setText(location.city);
        ((TextView) view.findViewById(R.id.state)).setText(location.state);
        ((TextView) view.findViewById(R.id.zip)).setText(location.zip);
        ((TextView) view.findViewById(R.id.phone)).setText(location.phone);
        ((TextView) view.findViewById(R.id.email)).setText(location.email);
        ((TextView) view.findViewById(R.id.website)).setText(location.website);
        return view;
    }
}
