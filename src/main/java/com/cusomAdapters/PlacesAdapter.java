package com.cusomAdapters;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallebex.R;

import java.util.ArrayList;

import vv.ddcc.Place;

/**
 * A list of places with their coordinates.
 */
public class PlacesAdapter extends RowAdapter<Place> {

    public PlacesAdapter(Activity activity, ArrayList<Place> places) {
        super(activity, places);
    }

    @Override
    protected void bind(Place place, ImageView picture, TextView title, TextView subtitle) {
        picture.setImageResource(R.drawable.place);
        title.setText(place.getName());
        subtitle.setText(place.getLocation().getLat() + ", " + place.getLocation().getLng());
    }
}
