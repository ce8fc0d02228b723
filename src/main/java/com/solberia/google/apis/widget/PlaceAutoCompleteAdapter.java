/*
 * Turns typed text into place predictions shown as adapter rows. The filter's performFiltering
 * runs on the filter's worker thread: it writes the text into the shared mQuery and asks the
 * places service for predictions. publishResults then runs on the UI thread, replaces mPlaces with
 * that answer and notifies observers. getCount and getItem read mPlaces, and the super constructor
 * gets no items, so the rows are always the last published answer. Each filtering run overwrites
 * the input of the query object the caller passed in.
 */
package com.solberia.google.apis.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.solberia.google.apis.G;
import com.solberia.google.apis.places.models.Place;
import com.solberia.google.apis.places.query.AutoCompleteSearchQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of place predictions for a typed text: its filter asks the places autocomplete service
 * (on the filter's worker thread) with mQuery, the typed text as input, and shows the answer.
 * The rows are mPlaces.
 */
public class PlaceAutoCompleteAdapter extends ArrayAdapter<Place> implements Filterable {

    private static final String TAG = "PlaceAutoCompleteAdapter";

    /**
     * Replaced as a whole on each publish rather than edited in place.
     */
    protected List<Place> mPlaces = new ArrayList<Place>();
    protected LayoutInflater mInflater;
    protected AutoCompleteSearchQuery mQuery;

    /**
     * One filter instance, handed out by every getFilter call.
     */
    private final Filter mPlacesFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<Place> places = new ArrayList<Place>();
            // Null or empty text sends no request, so an empty list is published and the rows are
            // cleared.
            if (constraint != null && constraint.length() > 0) {
                try {
                    mQuery.setInput(constraint.toString());
                    // Any exception from the request leaves places empty, so the failure is
                    // published as zero rows rather than thrown.
                    places = G.api(getContext()).places().getPredictions(mQuery);
                } catch (Exception e) {
                    Log.w(TAG, "predictions not loaded: " + e.getMessage());
                }
            }
            results.values = places;
            results.count = places.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mPlaces = (List<Place>) results.values;
            // A non-empty answer refreshes the rows; zero results invalidate the data set instead.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public PlaceAutoCompleteAdapter(Context context, int textViewResourceId, AutoCompleteSearchQuery query) {
        super(context, textViewResourceId);
        mInflater = LayoutInflater.from(context);
        mQuery = query;
    }

    @Override
    public int getCount() {
        // Null guard, so a missing list counts as zero rows.
        return mPlaces != null ? mPlaces.size() : 0;
    }

    @Override
    public Place getItem(int position) {
        // position must be below getCount().
        return mPlaces.get(position);
    }

    @Override
    public Filter getFilter() {
        return mPlacesFilter;
    }
}
