/*
 * Lets the user pick a check-in destination from address predictions and hands its details back to
 * the screen that started it. The list first shows places chosen before, read from the Place pool;
 * each change in the action-bar search text goes to PlaceFilter, which starts at most one GApiTask
 * at a time, and that task swaps the adapter's list and switches between the list and the empty
 * panel. Tapping a row stores that place in the pool, fetches its details off the UI thread and,
 * if they arrive, returns them with DESTINATION_CHOSEN and closes. mLoading and mLastInput are
 * shared between the filter's worker thread and the UI thread, while mPredictions is what a tapped
 * position indexes into.
 */
package com.rentetia.app.activities.checkIn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.GUIUtils;
import com.solberia.google.apis.G;
import com.solberia.google.apis.commons.models.Term;
import com.solberia.google.apis.places.models.Place;
import com.solberia.google.apis.places.models.PlaceDetails;
import com.solberia.google.apis.places.query.AutoCompleteSearchQuery;
import com.solberia.google.apis.widget.PlaceAutoCompleteAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DestinationActivity extends GlanceActionBarFragmentActivity {
    private RelativeLayout mRelativeEmptyContainer;
    private RelativeLayout mMainContainer;
    private ListView mListView;
    private List<Place> mPredictions;
    /**
     * True while a GApiTask is in flight; volatile because performFiltering runs on the Filter's
     * worker thread and onPostExecute on the UI thread.
     */
    private volatile boolean mLoading = false;
    /**
     * Latest text given to the filter, kept even when no task starts so it can be searched once
     * the running request answers.
     */
    private volatile String mLastInput;
    /**
     * Set once a destination has been returned, so onBackPressed finishes instead of only closing
     * the search bar.
     */
    private boolean mChosenClicked = false;

    @Override
    public String TAG() {
        return "DestinationActivity";
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // Slides this screen in from the right on each resume; onBackPressed plays the reverse
        // slide when it finishes.
        super.onResume();
        //Animation
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);

        //Action bar relatedStuff
        mActionBarDriver.getLogoImageView().setVisibility(View.GONE);
        // Upper-cases the first letter of the label and lower-cases the rest, e.g. "DESTINATION"
        // becomes "Destination".
        mActionBarDriver.getTitleTextView().setText(getString(R.string.CHECK_IN_LABEL_USER_DESTINATION).substring(0, 1).toUpperCase() + getString(R.string.CHECK_IN_LABEL_USER_DESTINATION).substring(1).toLowerCase());

        //View related stuff


        View root = new FrameLayout(this);

        // Panel shown instead of the list whenever there are no places to show; it sits above
        // mMainContainer in the same FrameLayout.
        mRelativeEmptyContainer = (RelativeLayout) GUIUtils.createEmptyResultPanel(this, R.string.CHECK_IN_ALERT_NO_DESTINATION_TITLE, R.drawable.img_nodata_friends);
        mMainContainer = new RelativeLayout(this);

        FrameLayout.LayoutParams rlParam = null;

        // Fills the parent; it is applied to the ListView.
        rlParam = new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        FrameLayout.LayoutParams rlParamList = new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlParamList.gravity = Gravity.CENTER;
        mListView = new ListView(this);
        G.api(this);
        // Snapshot of previously chosen places in the pool; it is the list shown before any typing
        // and decides the empty panel below.
        ArrayList<Place> lastPredictionsSelected = new ArrayList<Place>(ApplicationContext.cgpool().find(Place.class).values());
        // The adapter's constructor also points the activity's mPredictions at this same list, so
        // taps on the initial rows resolve.
        final PlaceAutoCompleteAdapterCG adpt = new PlaceAutoCompleteAdapterCG(this, R.layout.activity_checkin_destionation_row,
                 new AutoCompleteSearchQuery(), lastPredictionsSelected);
        mListView.setAdapter(adpt);
        mListView.setLayoutParams(rlParam);
        mMainContainer.addView(mListView);
        ((FrameLayout)root).addView(mMainContainer);
        ((FrameLayout)root).addView(mRelativeEmptyContainer);
        //Showing search bar
        mActionBarDriver.showSearchBar(false, new String[]{getString(R.string.CHECK_IN_ALERT_NO_DESTINATION_TEXT)});
        // Each text change hands the whole current text to the adapter's single filter; without a
        // search field no searching happens.
        if(mActionBarDriver.getTextQuery()!=null){
            mActionBarDriver.getTextQuery().addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    adpt.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mPredictions, which holds the same list as the adapter
                // whenever the list is visible.
                final Place prediction = mPredictions.get(position);
                // Stored under prediction.id and persisted, so the place is part of the initial
                // list on a later visit.
                ApplicationContext.cgpool().find(Place.class).put(prediction.id, prediction);
                ApplicationContext.cgpool().persist(Place.class);
                (new AsyncTask<Void, Void, PlaceDetails>() {
                    @Override
                    protected PlaceDetails doInBackground(Void... params) {
                        try {
                            // Details are looked up by placeId on a background thread; a JSON or
                            // IO failure only logs a warning and returns null.
                            PlaceDetails result = G.api(DestinationActivity.this).places().getDetails(prediction.placeId);
                            return result;
                        } catch (JSONException e) {
                            Log.w(TAG(), "json warning");
                        } catch (IOException e) {
                            Log.w(TAG(), "io warning");
                        }
                        return null;

                    }

                    @Override
                    protected void onPostExecute(PlaceDetails placeDetails) {
                        super.onPostExecute(placeDetails);
                        // With null details nothing happens and the screen stays open, so the user
                        // can tap again.
                        if (placeDetails != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(getResources().getString(R.string.input_object), placeDetails);
                            // mChosenClicked must be set before onBackPressed, otherwise an open
                            // search bar would only collapse and the screen would not close.
                            setResult(CheckInActivity.DESTINATION_CHOSEN,resultIntent);
                            mChosenClicked = true;
                            onBackPressed();

                        }
                    }
                }).execute();

            }
        });
        // An empty pool shows the empty panel in place of the list until a search returns places.
        if(lastPredictionsSelected.isEmpty()){
            mRelativeEmptyContainer.setVisibility(View.VISIBLE);
            mMainContainer.setVisibility(View.GONE);
        }
        setContentView(root);

    }


    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first whichever branch runs.
        imm.hideSoftInputFromWindow(mActionBarDriver.getTextQuery().getWindowToken(), 0);
        // While searching, the first back press only leaves search mode; after a choice, or with
        // no search open, the screen finishes with a reverse slide.
        if (mActionBarDriver.searchActive && !mChosenClicked) {
            mActionBarDriver.toggleSearchBarMode(-1, false, true);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Adapter holding the address predictions; it shares mPredictions, mLoading and mLastInput
     * with the enclosing activity.
     */
    class PlaceAutoCompleteAdapterCG extends PlaceAutoCompleteAdapter {


        public PlaceAutoCompleteAdapterCG(Context context, int textViewResourceId,
                                          AutoCompleteSearchQuery placeQuery,ArrayList<Place> predictions) {
            super(context, textViewResourceId, placeQuery);
            // Radius, location, type and language are set once on the shared query; each GApiTask
            // only changes its input.
            placeQuery.setRadius(500);
            placeQuery.setLocation(Me.getInstance().lastLocation());
            placeQuery.setTypes(new String[]{"address"});
            placeQuery.setLanguage(Me.getInstance().getLocale().getLanguage());
            // mPlaces and the activity's mPredictions start as the same list of stored places.
            mPlaces = predictions;
            mPredictions = predictions;
        }

        /**
         * One filter instance for this adapter, so every getFilter call feeds the same mLoading
         * and mLastInput logic.
         */
        final Filter mFilter = new PlaceFilter();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createRowView(position, convertView, parent);
        }

        public View createRowView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row and its PlaceHolder; the holder is built and tagged only for
            // a newly inflated row.
            final View view = convertView != null ? convertView :
                    mInflater.inflate(R.layout.activity_checkin_destionation_row, parent, false);
            final PlaceHolder tag = view.getTag() != null ? (PlaceHolder) view.getTag() : new PlaceHolder();
            if (view.getTag() == null) {
                tag.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
                tag.subTitleTextView = (TextView) view.findViewById(R.id.subTitleTextView);
                view.setTag(tag);
            }


            Place item = getItem(position);

            // A row needs at least four terms: term 0 is the title and terms 1 and 3 form the
            // subtitle, e.g. terms [A, B, C, D] give title "A" and subtitle "B,D".
            final Term address = item.terms.get(0);
            final Term city = item.terms.get(1);
            final Term country = item.terms.get(3);

            tag.titleTextView.setText(address.value);
            tag.subTitleTextView.setText(city.value + "," + country.value);


            return view;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Background task which fetches place predictions for the typed input and
         * keeps only those in the user's current city with at least four terms.
         */
        private class GApiTask extends AsyncTask<String, Void, List<Place>> {
            private String mInput;

            @Override
            protected List<Place> doInBackground(String... constraints) {
                // mLoading is set by PlaceFilter before this task starts and cleared in
                // onPostExecute. While it is true PlaceFilter starts no new task; text typed
                // meanwhile is searched once this request has answered.
                mInput = constraints[0];
                try {
                    List<Place> filteredPlaces = new ArrayList<Place>();
                    // Only the input changes on the shared query, so the settings made in the
                    // adapter constructor apply to every request.
                    mQuery.setInput(constraints[0]);
                    List<Place> places = G.api(getContext()).places().getPredictions(mQuery);
                    for(Place place:places) {
                        if (place.containTerm(Me.getInstance().city().getName())&&place.terms.size()>=4) {
                            filteredPlaces.add(place);
                        }
                    }
                    return filteredPlaces;
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(final List<Place> places) {
                // With no answer only mLoading is cleared; the rows already shown stay.
                if (places == null) {
                    mLoading = false;
                }else {
                    // mPlaces is replaced on the UI thread, right before the list is notified.
                    mPlaces = places;
                    notifyDataSetChanged();
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // runOnUiThread runs this at once, since onPostExecute is already on
                            // the UI thread; an empty result shows the empty panel and leaves
                            // mPredictions unchanged.
                            if (places.size() == 0) {
                                mRelativeEmptyContainer.setVisibility(View.VISIBLE);
                                mMainContainer.setVisibility(View.GONE);

                            }else {
                                mMainContainer.setVisibility(View.VISIBLE);
                                mRelativeEmptyContainer.setVisibility(View.GONE);
                                // mPredictions is pointed at the same list as mPlaces, so a tapped
                                // position finds the row it shows.
                                mPredictions = places;
                            }
                        }
                    });

                    mLoading = false;

                }
                // Text typed while this request ran is searched now; e.g. a task for "Ma" answers
                // after "Mai" was typed, so "Ma" differs from "Mai" and the filter runs again with
                // "Mai".
                if (!mInput.equals(mLastInput)) {
                    getFilter().filter(mLastInput);
                }


            }
        }

        /**
         * Subclass of Filter to get place predictions.
         */
        private class PlaceFilter extends Filter {
            /**
             * Left empty because GApiTask updates the list itself when its request answers.
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The text is always recorded, but a task starts only when none is running;
                // returning null leaves publishing to GApiTask.
                mLastInput = constraint.toString();
                if(!mLoading) {
                    mLoading = true;
                    new GApiTask().execute(mLastInput);
                }
                return null;

            }
        }

        /**
         * Row view cache stored as the row's tag, so findViewById runs once per inflated row.
         */
        private class PlaceHolder {
            public TextView titleTextView;
            public TextView subTitleTextView;

        }
    }
}
