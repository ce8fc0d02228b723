/*
 * Shows a scrolling list of nearby people and suggested users, each row with a button that sends a
 * glance request. onCreate builds the rows from the shared cgpool cache in this order: a
 * people-around title row, the cached PeopleAround entries, a discover title row, then the cached
 * DiscoveredUser entries. The adapter chooses a holder builder by each row's type. When the window
 * attaches, a "usersuggested.list" request asks for more suggested users, using the cached count
 * as the offset; a non-empty reply appends them and installs an endless-scroll listener that
 * repeats the request. Tapping a glance button sends "request.sendglance", spins the eye icon, and
 * on success marks the user glanced and refreshes the list.
 */
package com.rentetia.app.activities.guestbook;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.AutoMap;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.HolderBuilder;
import com.rentetia.app.activities.guestbook.adapters.EndlessScrollListener;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.DiscoveredUser;
import com.rentetia.app.models.GlancedUser;
import com.rentetia.app.models.PeopleAround;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PeopleAroundListActivity extends GlanceActionBarFragmentActivity {
    private ListView mListView;

    @Override
    public String TAG() {
        return sTag;
    }

    private static final String sTag = "PeopleAActivity";

    private List<PeopleAround> mPeopleAroundList;
    private PeopleAroundAdapter mPeopleAdapter;
    /**
     * The threshold of 5 is handed to EndlessScrollListener; the listener is attached only after
     * the first non-empty page of suggested users arrives.
     */
    private final DiscoverEndlessListener mScrollListener = new DiscoverEndlessListener(5);

    /**
     * Keeps a reference to the same list the activity appends to, so rows added later appear after
     * notifyDataSetChanged without building a new adapter.
     */
    public static class PeopleAroundAdapter extends ArrayAdapter<PeopleAround> {

        private List<PeopleAround> mPeopleAroundList;

        public PeopleAroundAdapter(List<PeopleAround> friendsList,
                                   Context ctx) {
            super(ctx, R.layout.row_channel_friend, friendsList);
            mPeopleAroundList = friendsList;
        }

        @Override
        public int getItemViewType(int position) {
            // rowType holds a rowTypes ordinal, and ListView needs it to lie between 0 and
            // getViewTypeCount() minus 1 so it can recycle views by type.
            return mPeopleAroundList.get(position).rowType;
        }

        @Override
        public int getViewTypeCount() {
            // One view type per enum constant, three in all.
            return rowTypes.values().length;
        }

        @Override
        public int getCount() {
            return mPeopleAroundList.size();
        }

        @Override
        public PeopleAround getItem(int position) {
            return mPeopleAroundList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            View v = null;
            if (type == rowTypes.PEOPLE_ROW.ordinal()) {
                v = PeopleAroundHolderBuilder
                        .instance(getContext()).build(parent, convertView,
                                mPeopleAroundList.get(position),
                                R.layout.row_channel_friend);
            } else if (type == rowTypes.TITLE_DISCOVER_PEOPLE.ordinal()
                    || type == rowTypes.TITLE_PEOPLE_AROUND.ordinal()) {
                v = TitleRowHolder.instance(getContext()).build(parent,
                        convertView, mPeopleAroundList.get(position), -1);
            }
            return v;
        }
    }

    /**
     * Rows store these constants as ordinals in rowType, so reordering the constants changes what
     * stored values mean.
     */
    public enum rowTypes {
        TITLE_PEOPLE_AROUND, TITLE_DISCOVER_PEOPLE, PEOPLE_ROW
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach; the offset comes from the cache size at that moment, so each run
        // asks for the page after what is already cached.
        apiCallUserDiscovered();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout rootLayout = new FrameLayout(this);

        RelativeLayout.LayoutParams lpList = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mListView = new ListView(this);
        mListView.setLayoutParams(lpList);
        rootLayout.addView(mListView);

        setContentView(rootLayout);

        mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);

        String title = getString(R.string.GLANCERS_AROUND_LABEL_TITLE);
        // Upper-cases only the first character and keeps the rest as is, for example "glancers
        // around" becomes "Glancers around".
        driver().getTitleTextView()
                .setText(title.substring(0, 1).toUpperCase() + title.substring(1));
        driver().getActionButton().setVisibility(View.GONE);
        driver().getLogoImageView().setVisibility(View.GONE);

        // The order of cached entries follows whatever order the pool's values() returns.
        mPeopleAroundList = new ArrayList<PeopleAround>(ApplicationContext
                .cgpool().find(PeopleAround.class).values());

        PeopleAround peopleAroundTitleBadge = new PeopleAround();
        peopleAroundTitleBadge.rowType = rowTypes.TITLE_PEOPLE_AROUND
                .ordinal();
        // Inserted at index 0 so the title comes before every cached PeopleAround entry.
        mPeopleAroundList.add(0, peopleAroundTitleBadge);

        PeopleAround discoveredPeopleTitleBadge = new PeopleAround();
        discoveredPeopleTitleBadge.rowType = rowTypes.TITLE_DISCOVER_PEOPLE
                .ordinal();
        // Appended after the people-around entries, so the discover title separates them from the
        // DiscoveredUser rows added next.
        mPeopleAroundList.add(discoveredPeopleTitleBadge);

        List<DiscoveredUser> discoveredUsers = new ArrayList<DiscoveredUser>(
                ApplicationContext.cgpool()
                        .find(DiscoveredUser.class, true).values());
		
		/*
         * Cache from discovered users
		 */
        for (final DiscoveredUser du : discoveredUsers) {
            // DiscoveredUser entries go into a List<PeopleAround>, so DiscoveredUser is a
            // PeopleAround subtype and uses the same PEOPLE_ROW rendering path.
            mPeopleAroundList.add(du);
        }

        mPeopleAdapter = new PeopleAroundAdapter(mPeopleAroundList, this);
        mListView.setAdapter(mPeopleAdapter);
    }

    private void apiCallUserDiscovered() {
        HashMap<String, String> params = new HashMap<String, String>();

        Me me = Me.getInstance();

        me.addLocationParameter(params);
        // The offset is the number of cached DiscoveredUser entries; for example, with 20 cached
        // the request sends "20" and asks for the entries after them.
        params.put("offset",
                "" + ApplicationContext.cgpool().find(DiscoveredUser.class).size());

        // The handleSpinning argument is true only when no discovered users are cached yet, as on
        // a first open with an empty cache.
        ApplicationContext.api().requestAction("usersuggested.list", params,
                new ApiCallbackUserDiscovered(this, ApplicationContext
                        .cgpool().find(DiscoveredUser.class).isEmpty()));
    }

    /**
     * A single static instance is shared by every list, and instance() replaces its context on
     * each call. The title strings and padding, however, are read only once, from the context that
     * was current when the instance was built.
     */
    private static class TitleRowHolder extends
            HolderBuilder<TitleRowHolder.RowHolder, PeopleAround> {

        public static class RowHolder {
            public TextView titleTextView;
        }

        private TextView mTextView;

        private static int sPadding;

        private static Context mCtx;
        private static TitleRowHolder sINSTANCE = null;
        private static String peopleAroundTitle;
        private static String peopleMayKnowTitle;

        private TitleRowHolder() {
            peopleAroundTitle = mCtx.getResources().getString(
                    R.string.PEOPLE_AROUND);
            peopleMayKnowTitle = mCtx.getResources().getString(
                    R.string.PEOPLE_YOU_MAY_KNOW);
            // Converts 5 dp to pixels for the current screen; on a density of 2.0 this gives 10 px
            // on every side.
            sPadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5, mCtx.getResources()
                            .getDisplayMetrics());
        }

        public static TitleRowHolder instance(Context ctx) {
            mCtx = ctx;
            if (null == sINSTANCE) {
                sINSTANCE = new TitleRowHolder();
            }
            return sINSTANCE;
        }

        @Override
        protected View createView(ViewGroup parent, int layoutResource) {
            RelativeLayout rl = new RelativeLayout(mCtx);

            rl.setBackgroundResource(R.color.cg_dark_red);

            TextView titleTextView = new TextView(mCtx);
            titleTextView.setTextAppearance(mCtx, R.style.textViewWhiteRegular);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCtx
                    .getResources().getDimensionPixelSize(R.dimen.h3_textsize));

            rl.setPadding(sPadding, sPadding, sPadding, sPadding);
            rl.addView(titleTextView);

            // The new TextView is parked in a field so inflateComponents can hand it to the
            // holder, so the two calls must run in sequence for the same row view.
            mTextView = titleTextView;

            return rl;
        }

        @Override
        protected void inflateComponents(RowHolder holder, View v) {
            holder.titleTextView = mTextView;
        }

        @Override
        protected void reset() {
        }

        @Override
        protected void init(PeopleAround model) {
            // A TITLE_DISCOVER_PEOPLE row shows the "people you may know" string; any other type
            // reaching this builder shows the people-around string.
            mHolder.titleTextView
                    .setText(model.rowType == rowTypes.TITLE_DISCOVER_PEOPLE
                            .ordinal() ? peopleMayKnowTitle : peopleAroundTitle);
        }

    }

    private static class PeopleAroundHolderBuilder extends
            HolderBuilder<PeopleAroundHolderBuilder.PeopleAroundRowHolder, PeopleAround>
            implements View.OnClickListener {

        /**
         * Same shared-singleton pattern as TitleRowHolder; mCtx is also the context that
         * SendGlanceCB casts back to the activity.
         */
        private static PeopleAroundHolderBuilder sINSTANCE = null;
        private static Context mCtx;

        public static PeopleAroundHolderBuilder instance(Context ctx) {
            mCtx = ctx;
            if (null == sINSTANCE) {
                sINSTANCE = new PeopleAroundHolderBuilder();
            }
            return sINSTANCE;
        }

        @Override
        protected void inflateComponents(PeopleAroundRowHolder holder, View v) {
            // These ids must exist in row_channel_friend, the layout the adapter passes for
            // PEOPLE_ROW rows.
            holder.channelFriendNameView = (TextView) v
                    .findViewById(R.id.channelFriendName);
            holder.eyesView = (ImageView) v.findViewById(R.id.eyeIconView);
            holder.channelFriendImageView = (ImageView) v.findViewById(R.id.channelFriendImg);
            holder.channelFriendGlanceButton = (Button) v.findViewById(R.id.friendGlanceButton);
        }

        public static class PeopleAroundRowHolder {
            public TextView channelFriendNameView;
            public ImageView eyesView;
            public ImageView channelFriendImageView;
            public Button channelFriendGlanceButton;
        }

        @Override
        protected void reset() {
            // Clearing the background and listener matters for recycled rows:
            // setEventsHandlersVolatile sets a listener only for users not yet glanced, so a row
            // reused for a glanced user would otherwise keep the previous user's click handler.
            mHolder.channelFriendGlanceButton.setBackgroundDrawable(null);
            mHolder.channelFriendGlanceButton.setOnClickListener(null);
        }

        @Override
        protected void init(PeopleAround model) {
            mHolder.channelFriendNameView.setText(mModel.name);

            /*
             * Setting the friends image
			 */
            mModel.glanced = ApplicationContext.cgpool().find(GlancedUser.class)
                    .get(mModel.userId) != null;
            ApplicationContext.imagesManager().injectProfilePicInImage(
                    mModel.userId, GlanceImagesManager.ImageSize.IMG_60x60,
                    mHolder.channelFriendImageView);
        }

        @Override
        protected void setEventsHandlersVolatile() {
            super.setEventsHandlersVolatile();
			
			/*
             * Display already glanced
			 */
            if (mModel.glanced) {
                mHolder.channelFriendGlanceButton
                        .setBackgroundResource(R.drawable.gray_button);
            } else {
                mHolder.channelFriendGlanceButton
                        .setBackgroundResource(R.drawable.white_border_button);

                mHolder.channelFriendGlanceButton.setOnClickListener(this);
                mHolder.channelFriendGlanceButton.setTag(R.string.pk_tag,
                        mModel.userId);
                mHolder.channelFriendGlanceButton.setTag(R.string.input_object,
                        mHolder.eyesView);
            }
        }

        /*
         * Triggers sendGlanceCB if sendGlance button has been tapped
		 */
        public void onClick(View v) {
            String userId = (String) v.getTag(R.string.pk_tag);
            final ImageView eyeView = (ImageView) v
                    .getTag(R.string.input_object);

            // Removing the listener before the request keeps repeated taps from sending duplicate
            // glances; the button becomes clickable again only when the row is rebound.
            v.setOnClickListener(null);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_id", userId);
            ApplicationContext.api().requestAction("request.sendglance", params,
                    new SendGlanceCB(mCtx, userId));
            // The eye icon turns one full turn around its Y axis over 500 ms as feedback while the
            // request is in flight.
            eyeView.animate().rotationYBy(360).setDuration(500)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animation.cancel();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
        }

        /**
         * Looks up the user in the PeopleAround cache first and falls back to the DiscoveredUser
         * cache, so buttons on both kinds of row resolve to a cached model.
         */
        private class SendGlanceCB extends RentetiaCallBack {
            private PeopleAround mUser;

            public SendGlanceCB(Context context, String userid) {
                super(context);
                mUser = (PeopleAround) (ApplicationContext.cgpool()
                        .find(PeopleAround.class).get(userid) != null ? ApplicationContext
                        .cgpool().find(PeopleAround.class).get(userid) : ApplicationContext
                        .cgpool().find(DiscoveredUser.class).get(userid));
            }

            @Override
            public void success(GlanceResponse glanceResponse) {
                // Sets both the persisted glanced state and the in-memory flag, then refreshes the
                // adapter so the row rebinds with the grey button. The cast works because the
                // adapter passes its context, which is this activity.
                mUser.saveAsGlanced();
                mUser.glanced = true;
                ((PeopleAroundListActivity) mCtx).mPeopleAdapter
                        .notifyDataSetChanged();
            }

            @Override
            public void failure(GlanceResponse glanceResponse) {
                // A failure only logs; the button keeps no listener until the row is rebound.
                Log.e(getContext().getClass().getSimpleName(),
                        "problem send glance");
            }
        }
    }

    /**
     * A non-static inner class, so success can reach the activity's list, adapter and ListView
     * directly.
     */
    private class ApiCallbackUserDiscovered extends RentetiaCallBack {

        public ApiCallbackUserDiscovered(Context context, boolean handleSpinning) {
            super(context, true, handleSpinning, new AutoMap[]{new AutoMap(
                    DiscoveredUser.class)});
        }

        @Override
        public void success(GlanceResponse glanceResponse) {
            // Only a non-empty JSON array leads to appending rows; a null, non-array or empty
            // reply leaves the list, and the presence or absence of the scroll listener,
            // unchanged.
            if (glanceResponse.getData() != null
                    && glanceResponse.getData().isJsonArray()
                    && glanceResponse.getData().getAsJsonArray().size() > 0) {
                // Rows are taken from the pool rather than from the response body, and every value
                // returned by find(DiscoveredUser.class, true) is appended to the end of the list.
                List<DiscoveredUser> discoveredUsers = new ArrayList<DiscoveredUser>(
                        ApplicationContext.cgpool()
                                .find(DiscoveredUser.class, true).values());

				/*
                 * Cache from discovered users
				 */
                for (final DiscoveredUser du : discoveredUsers) {
                    mPeopleAroundList.add(du);
                }

                mPeopleAdapter.notifyDataSetChanged();
                // Installing the listener only here means endless paging starts after the first
                // successful page, not while the first request is still pending.
                mListView.setOnScrollListener(mScrollListener);
            }
        };

        @Override
        public void failure(GlanceResponse glanceResponse) {
        }
    }

    private final class DiscoverEndlessListener extends EndlessScrollListener {

        public DiscoverEndlessListener(int visibleThreshold) {
            super(visibleThreshold);
        }

        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            // The page and totalItemsCount arguments are ignored; the next offset is worked out
            // from the DiscoveredUser cache size inside apiCallUserDiscovered.
            apiCallUserDiscovered();
        }

    }
}
