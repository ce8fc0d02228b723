/*
 * Lists cities so the user can pick one: the adapter starts with the cities already in the City
 * pool, and a "city.index" request, when it succeeds, reloads the list from the pool. Each row's
 * button makes that city the only one in the pool and the user's cityId, clears and persists the
 * Post pool, sets mMode to 0, sets GO_TO_DASHBOARD_RESULT and finishes. Back presses are ignored,
 * so the screen is left only by choosing a city. The adapter is built in onCreate but bound to the
 * ListView in onAttachedToWindow.
 */
package com.rentetia.app.activities.city;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cg.AutoMap;
import com.cg.CGClient;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.authentication.AuthenticationActivity;
import com.rentetia.app.activities.generic.GlanceFragmentActivityBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.City;
import com.rentetia.app.models.Post;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @view activity
 * @template GlanceFragmentActivity
 *
 */
public class CityNotCoveredSelectionActivity extends GlanceFragmentActivity{
    private ListView mCityList;

    private CitySelectionAdapter mAdpt;

    private final String sTag = "CityNotCoveredSelectionActivity";

    public static final int CITY_SELECTED =5000;



    @Override
    public String TAG() {
        return "CityNotCoveredSelectionActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_not_covered_selection);
        mCityList = (ListView)findViewById(R.id.cityList);
        mDriver = new GlanceFragmentActivityBehaviourAttacher(this);
        // The adapter gets a copy of the pool's cities, so the screen has rows before the request
        // answers.
        mAdpt = new CitySelectionAdapter(new ArrayList<City>(ApplicationContext.cgpool().find(City.class).values()), this);

        // The request is sent after mAdpt exists, since its callback replaces the adapter's list.
        callApiCityIndex();
        setTitle(R.string.CITY_NOT_COVERED_LABEL_TITLE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binds the adapter made in onCreate once the window is attached.
        mCityList.setAdapter(mAdpt);
    }

    /**
     * Left empty so back does nothing; the screen closes only through a city choice.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Calling city.index requestAction.
     */
    public void callApiCityIndex() {
        ApplicationContext.api().requestAction("city.index",
                CGClient.NO_PARAMETERS
                ,new CityIndexCallback(this));
    }

    private class CityIndexCallback extends RentetiaCallBack {
        public CityIndexCallback(Context context) {
            // Passes an AutoMap for City to the base callback; success then reads the cities from
            // the pool.
            super(context, false, false, new AutoMap[]{new AutoMap(City.class)});
        }
        @Override
        public void success(GlanceResponse response) {

            // Replaces the adapter's own list with a fresh copy of the pool; getCount and getItem
            // read mCityList, so the notify shows the new cities.
            mAdpt.mCityList = new ArrayList<City>(ApplicationContext.cgpool().find(City.class).values());
            mAdpt.notifyDataSetChanged();

        }

        @Override
        public void failure(GlanceResponse caught) {
        }


    }


    private class CitySelectionAdapter extends ArrayAdapter<City>  implements View.OnClickListener{

        private List<City> mCityList;
        private Context mContext;
        /**
         * Holds the city of the row bound last.
         */
        private City city;

        public CitySelectionAdapter(List<City> cityList, Context ctx) {

            super(ctx, R.layout.row_select_city, cityList);
            mCityList=cityList;
            mContext=ctx;

        }

        /**
         * Swaps the list without notifying, so the caller must call notifyDataSetChanged.
         */
        public void setList(List<City> mCityList) {
            this.mCityList = mCityList;
        }

        @Override
        public int getCount() {
            return mCityList.size();
        }

        @Override
        public City getItem(int pos) {
            return mCityList.get(pos);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // This holder is only used for a new row; a recycled row brings its own from the tag.
            CityHolder holder = new CityHolder();

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_select_city, parent, false);


                TextView cityNameTv = (TextView) v.findViewById(R.id.cityName);
                Button selectCityBtn = (Button)v.findViewById(R.id.selectCityBtn);

                holder.cityNameView = cityNameTv;
                holder.citySelectionBtn = selectCityBtn;

                v.setTag(holder);
            } else {
                holder = (CityHolder) v.getTag();
            }

            city = mCityList.get(position);
            // Upper-cases only the first letter and leaves the rest, e.g. "paris" shows as
            // "Paris".
            holder.cityNameView.setText(city.getName().substring(0,1).toUpperCase() + city.getName().substring(1));
            // The button's tag is the row position, which onClick uses to find the city.
            holder.citySelectionBtn.setTag(position);
            holder.citySelectionBtn.setOnClickListener(this);
            return v;
        }

        @Override
        public void onClick(View v) {
            City selectedCity = mCityList.get((Integer)v.getTag());
            // The pool is cleared before the chosen city is put back under its id as a string,
            // e.g. id 12 goes under "12", so only that city remains.
            ApplicationContext.cgpool().find(City.class).clear();
            ApplicationContext.cgpool().find(City.class).put(selectedCity.getId() + "", selectedCity);
            Me.getInstance().current().cityId=(selectedCity.getId().intValue());
            // Posts are cleared from the pool and the empty pool is persisted before the result is
            // set.
            ApplicationContext.cgpool().find(Post.class).clear();
            ApplicationContext.cgpool().persist(Post.class);
            Me.getInstance().current().mMode=0;
            // The result is set before finish, and mContext is this activity, so the cast finishes
            // this screen.
            setResult(AuthenticationActivity.GO_TO_DASHBOARD_RESULT);
            ((Activity)mContext).finish();

        }

        private class CityHolder{

            public TextView cityNameView;
            public Button citySelectionBtn;

        }
    }

}
