/*
 * Lists the cities in the City pool at start-up, each with a select button, above an image that
 * cross-fades between two drawables. Picking a city keeps only that one in the pool, makes it the
 * user's cityId, sets GO_TO_DASHBOARD_RESULT and finishes. Back presses are ignored, so a city
 * must be chosen to leave. The list is read once in onCreate and not refreshed.
 */
package com.rentetia.app.activities.city;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.authentication.AuthenticationActivity;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.City;
import com.rentetia.app.utils.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @view activity
 * @template FragmentActivity
 *
 */
public class CitySelectionActivity extends FragmentActivity{
    private ListView mCityList;
    private ImageView mMonkey;

    private CitySelectionAdapter mAdpt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_selection);
        mCityList = (ListView)findViewById(R.id.cityList);
        mMonkey = (ImageView)findViewById(R.id.monkey);

        // A copy of the pool's cities as they stand now; later changes to the pool do not reach
        // this list.
        ArrayList<City> cities = new ArrayList<City>(ApplicationContext.cgpool().find(City.class).values());
        mAdpt = new CitySelectionAdapter(cities, this);
        mCityList.setAdapter(mAdpt);
        // Two layers, index 0 the sad image and index 1 the happy image; cross-fade makes the
        // first fade out while the second fades in.
        Drawable[] array= new Drawable[2];
        array[0]=getResources().getDrawable(R.drawable.monkey_sad);
        array[1]=getResources().getDrawable(R.drawable.monkey_happy);
        TransitionDrawable transitionDrawable = new TransitionDrawable(array);
        mMonkey.setImageDrawable(transitionDrawable);
        transitionDrawable.setCrossFadeEnabled(true);
        // Resets the drawable so it shows layer 0, the sad image.
        transitionDrawable.resetTransition();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    private class CitySelectionAdapter extends ArrayAdapter<City>  implements View.OnClickListener{

        private List<City> mCityList;
        private Context mContext;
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
            holder.cityNameView.setText(city.getName());
            // The button's tag is the row position, which onClick uses to find the city.
            holder.citySelectionBtn.setTag(position);
            holder.citySelectionBtn.setOnClickListener(this);
            return v;
        }

        @Override
        public void onClick(View v) {
            // The pool keeps only the chosen city, which becomes the user's; the start screen then
            // goes on to the main screen.
            City selectedCity = mCityList.get((Integer)v.getTag());
            ApplicationContext.cgpool().find(City.class).clear();
            // The chosen city is stored under its id as a string, e.g. id 7 goes under "7".
            ApplicationContext.cgpool().find(City.class).put(selectedCity.getId() + "", selectedCity);
            Me.getInstance().current().cityId = selectedCity.getId().intValue();
            setResult(AuthenticationActivity.GO_TO_DASHBOARD_RESULT);
            // finish is called on the enclosing activity, which returns the result set just
            // before.
            finish();
        }

        private class CityHolder{

            public TextView cityNameView;
            public Button citySelectionBtn;

        }
    }





}
