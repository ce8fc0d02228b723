/*
 * Shows the stored notifications in a list, or an empty-state text and image when the pool holds
 * none. Each time the view is created or the tab becomes visible, autoManageNoResult first chooses
 * which of the two to show, then either refreshes the list's existing adapter or builds a new one.
 * The adapter copies the pool's StaticNotification map into its own list and binds each entry to a
 * reused StaticNotificationView. The most recently built adapter is also kept in the static
 * mNotificationsAdapter field.
 */
package com.rentetia.app.activities.notifications;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.gui.components.StaticNotificationView;
import com.rentetia.app.models.StaticNotification;
import com.rentetia.app.utils.ApplicationContext;

import java.util.ArrayList;
import java.util.Map;

public class NotificationsFragment extends Fragment {

    /**
     * Set whenever autoManageNoResult has to create an adapter, so it holds the adapter of the
     * latest fragment view that needed one.
     */
    public static NotificationsAdapter mNotificationsAdapter;
    private TextView mNotificationCounterTextView;
    private View mCurrentView;
    private ListView notificationListView;
    private TextView txtNoResult;
    private ImageView mNoDataIV;

    private static final String SCREEN_NAME = "TAB_ACTIVITIES";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mCurrentView = inflater.inflate(R.layout.activity_notifications, container, false);

        notificationListView = (ListView) mCurrentView.findViewById(R.id.notificationsListView);
        txtNoResult = (TextView) mCurrentView.findViewById(R.id.noResultNotifications);
        mNoDataIV = (ImageView) mCurrentView.findViewById(R.id.noDataImage);
        // Needs an action bar with at least three tabs, where the third (index 2) has a custom
        // view containing tv_tab_title. The counter is hidden when the tab is selected.
        mNotificationCounterTextView = (TextView) getActivity().getActionBar().getTabAt(MainHostActivity.TAB_ACTIVITIES).getCustomView().findViewById(R.id.tv_tab_title);

        // Runs before the view is returned, so the list or the empty state already matches the
        // stored data when the fragment first appears.
        autoManageNoResult();
        return mCurrentView;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Only the showing transition does work here: it logs the tab view and reloads the data,
        // while hiding does nothing beyond the superclass call.
        if (menuVisible) {
            ApplicationContext.logEvent("SHOW_TAB_Activities");
            autoManageNoResult();
        }
    }

    public void autoManageNoResult() {
        setNotificationListVisibility();
        // A list that already has an adapter is refreshed in place rather than given a new one.
        if (notificationListView.getAdapter() != null) {
            ((NotificationsAdapter) notificationListView.getAdapter()).rinfrescaZio();
        } else {
            mNotificationsAdapter = new NotificationsAdapter(getActivity());
            notificationListView.setAdapter(mNotificationsAdapter);
        }

    }

    private void setNotificationListVisibility() {

        // runOnUiThread runs the block at once when called on the UI thread and otherwise posts
        // it, so from another thread the visibility switch can land after the adapter refresh that
        // follows.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ApplicationContext.cgpool().find(StaticNotification.class).size() == 0) {
                    notificationListView.setVisibility(View.GONE);
                    txtNoResult.setVisibility(View.VISIBLE);
                    mNoDataIV.setVisibility(View.VISIBLE);

                } else {
                    notificationListView.setVisibility(View.VISIBLE);
                    txtNoResult.setVisibility(View.GONE);
                    mNoDataIV.setVisibility(View.GONE);

                }
            }
        });

    }


    public static class NotificationsAdapter extends BaseAdapter {


        public ArrayList<StaticNotification> mData = new ArrayList<>();
        private Context mContext;


        public NotificationsAdapter(Context context) {
            mContext = context;
            rinfrescaZio();
        }

        /**
         * Replaces mData with a fresh copy of the pool's values rather than editing the old list,
         * then notifies the list view so it queries getCount and getView again; rows appear in
         * whatever order that map iterates.
         */
        public void rinfrescaZio() {
            Map<String, StaticNotification> notificationMap = ApplicationContext.cgpool().find(StaticNotification.class);
            mData = new ArrayList<StaticNotification>(notificationMap.values());
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public StaticNotification getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so an id stays tied to an item only until the next refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are cast to StaticNotificationView because this adapter creates no
            // other row type; each reused row is rebound to the item at its new position.
            if (convertView == null) {
                convertView = new StaticNotificationView(mContext);
            }


            ((StaticNotificationView) convertView).mapNotificationOnGUI(getItem(position));
            return convertView;
        }
    }

}
