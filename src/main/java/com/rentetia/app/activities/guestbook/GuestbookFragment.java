/*
 * Shows the guestbook posts for the user's current city in a pull-to-refresh list that loads older
 * posts as the user scrolls. Every load goes through apiCallPostList. A forced load (first
 * display, pull to refresh, resume with no adapter) sends no last_timestamp, and its callback
 * replaces the adapter's rows with the posts parsed from the reply. A scroll load sends the last
 * post's timestamp and refills from every post in the pool. A static instance set when the view is
 * created lets other screens reach the adapter, and onClick tells its sources apart by a view tag.
 */
package com.rentetia.app.activities.guestbook;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cg.AutoMap;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.checkIn.CheckInActivity;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.ActiveRouteHolderBuilder;
import com.rentetia.app.activities.guestbook.adapters.EndlessScrollListener;
import com.rentetia.app.activities.guestbook.adapters.GuestbookAdapter;
import com.rentetia.app.activities.guestbook.interfaces.Postable;
import com.rentetia.app.dto.IGuestbookObj;
import com.rentetia.app.managers.Me;
import com.rentetia.app.managers.PostLikesManager;
import com.rentetia.app.models.Post;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class GuestbookFragment extends Fragment implements Postable, View.OnClickListener {
    public static final int CHECKIN = 0;
    public static final int CHECKIN_BOTTOM_BAR_PK = 102;
    public static final int CHECKIN_TOP_BAR_PK = 103;
    private static final String SCREEN_NAME = "TAB_GUESTBOOK";
    private static final String sTAG = "GuestbookFragment";

    /**
     * Tag values that onClick switches on, alongside CHECKIN.
     */
    private static final int sNewPost = 1;
    private static final int sNewSearch = 2;
    final int downMovement = -1;
    final int upMovement = 1;
    final int noMovement = 0;
    /**
     * Set in onCreateView and not cleared in this class, so getInstance returns the last fragment
     * whose view was created, or null before that.
     */
    private static GuestbookFragment instance;
    /**
     * True while this tab is shown: setMenuVisibility sets it and onStop clears it.
     */
    public boolean isVisible = false;
    public GuestbookAdapter guestbookAdpt;
    public ListView guestbookListView;
    public SwipeRefreshLayout swipeLayout;
    public LinearLayout mBottomBar;
    Animation mAnimationFadeIn;
    Button mBtnNewPost;
    int mScrollStatus;
    int mPositionIndicatorMovementStart;
    int mMarginIndicatorMovementStart;
    int mLastScrollingPosition;
    private View mCurrentView;
    private AlertDialog.Builder mDialogBuilder;
    private int mAnimationStep = 0;
    private int mOffScreenY = 0;
    private int mBottomBarStartTop = 0;
    int mCurrentBottomBarTop = 0;

    public GuestbookFragment() {
        super();
        mPositionIndicatorMovementStart = 0;
        mMarginIndicatorMovementStart = 0;
        mLastScrollingPosition = 0;
    }

    public static GuestbookFragment getInstance() {
        return instance;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // Menu visibility serves as the tab-shown signal, and each time the tab becomes visible
        // the analytics event is logged again.
        if (visible) {
            ApplicationContext.logEvent("SHOW_TAB_Guestbook");
            isVisible = true;
        } else {
            isVisible = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCurrentView = inflater.inflate(R.layout.fragment_guestbook, container, false);
        mDialogBuilder = new AlertDialog.Builder(getActivity());
        setHasOptionsMenu(true);
        guestbookAdpt = new GuestbookAdapter(getActivity(), GuestbookFragment.this);
        guestbookListView = (ListView) mCurrentView.findViewById(R.id.guestbookListView);
        swipeLayout = (SwipeRefreshLayout) mCurrentView.findViewById(R.id.swipe_container);
        swipeLayout.setColorScheme(R.color.cg_complementary1, R.color.cg_complementary2, R.color.cg_complementary3,
                R.color.cg_complementary4);
        mBtnNewPost = (Button) mCurrentView.findViewById(R.id.barBtnButtonNewPost);
        // Keeps the soft keyboard hidden when this screen's window gets focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        instance = this;
        // The refresh spinner shows until the first forced load's callback stops it, on success or
        // on failure.
        swipeLayout.setRefreshing(true);
        apiCallPostList(true);
        return mCurrentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // A pull to refresh is a forced load, which replaces the list instead of adding to
                // it.
                swipeLayout.setRefreshing(true);
                boolean forceUpdate = true;
                apiCallPostList(forceUpdate);
            }
        });

        // Endless scrolling: onLoadMore requests the next page, which the non-forced path keys on
        // the timestamp of the last post shown.
        guestbookListView.setOnScrollListener(new EndlessScrollListener(3) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                apiCallPostList();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                GuestbookFragment.this.mScrollStatus = scrollState;
                // When scrolling stops, this records the first visible position and how far that
                // row is scrolled off the top.
                if (GuestbookFragment.this.mScrollStatus == SCROLL_STATE_IDLE) {
                    mPositionIndicatorMovementStart = view.getFirstVisiblePosition();
                    // Needs at least one visible row; the offset is the absolute top of that row,
                    // e.g. a row scrolled 40 px above the list gives 40.
                    mMarginIndicatorMovementStart = Math.abs(view.getChildAt(0).getTop());
                }
            }
        });

        mBtnNewPost.setOnClickListener(this);

        // The sNewPost tag sends this button's clicks to the new-post branch of onClick.
        mBtnNewPost.setTag(R.string.onclick_key_tag, sNewPost);

        guestbookListView.setAdapter(guestbookAdpt);
    }

    public List<IGuestbookObj> posts() {
        // Builds a new list from every Post held in the pool, in the pool map's iteration order.
        return new ArrayList<IGuestbookObj>(ApplicationContext.cgpool().find(Post.class, true).values());
    }

    public void apiCallPostList(boolean... forceUpdate) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Any argument counts as forced, even false, because only whether something was passed is
        // checked.
        boolean isForced = forceUpdate.length > 0;
        params.clear();
        params.put("city_id", "" + Me.getInstance().current().cityId);
        // For a non-forced load with posts already shown, the last adapter item (cast to Post)
        // gives the timestamp to continue from; on an empty adapter only the city is sent.
        if ((isForced == false) && (guestbookAdpt.getCount() != 0)) {
            params.put("last_timestamp", "" + ((Post) guestbookAdpt.getItem(guestbookAdpt.getCount() - 1)).timestamp);
        }
        // Forced loads use the manually mapping callback, and all other loads use the AutoMap
        // callback.
        ApplicationContext.api().requestAction("post.list", params, (isForced ? mForceUpdateCB : mPostListCB), isForced);
    }

    /**
     * Both callbacks are created once per fragment and reused for every request.
     */
    PostListCB mForceUpdateCB = new PostListCB(true);
    PostListCB mPostListCB = new PostListCB();

    class PostListCB extends RentetiaCallBack {
        boolean manualMapping = false;

        public PostListCB() {
            // Paged callback: the AutoMap for Post goes to the base callback and manualMapping
            // stays false, so success refills from the pool.
            super(GuestbookFragment.this.getActivity(), true, false, new AutoMap(Post.class));
        }

        public PostListCB(boolean manualMapping) {
            super(GuestbookFragment.this.getActivity(), true, false);
            // Always turns on manual mapping and passes no AutoMap, so success parses the posts
            // itself.
            this.manualMapping = true;
        }

        @Override
        public void success(GlanceResponse response) {
            // By default every post in the pool is used; a forced load replaces that only when the
            // reply held at least one post.
            List<IGuestbookObj> newPosts = posts();
            if (manualMapping) {
                // On a forced load the adapter's list and discriminator set are emptied first, so
                // the refill starts from nothing.
                guestbookAdpt.mObjectList.clear();
                guestbookAdpt.mDiscriminatorSet.clear();

                LinkedHashMap<String, Post> postsRetrieved = ApplicationContext
                        .cgpool().extractElementsFrom(
                                response, Post.class);
                if (postsRetrieved.size() > 0) {
                    // Retrieved posts are put in the pool, become the likes manager's map and the
                    // adapter's rows, and are then persisted.
                    ApplicationContext.cgpool().put(postsRetrieved, Post.class);
                    PostLikesManager.Instance(getActivity()).setPostMap(postsRetrieved);
                    newPosts = new ArrayList<IGuestbookObj>(postsRetrieved.values());
                    ApplicationContext.cgpool().persist(Post.class);
                }
            }

            // For the paged callback newPosts is everything in the pool, not only the page just
            // received.
            guestbookAdpt.refill(newPosts);
            swipeLayout.setRefreshing(false);
        }

        @Override
        public void failure(GlanceResponse response) {
            // On failure only the spinner stops, and the list keeps its rows.
            swipeLayout.setRefreshing(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A list with no adapter gets a new adapter and a forced load.
        if (guestbookListView.getAdapter() == null) {
            guestbookAdpt = new GuestbookAdapter(getActivity(), GuestbookFragment.this);
            apiCallPostList(true);
        }

        // Clears the likes manager's post map on every resume; a forced load's success sets it
        // again.
        PostLikesManager.Instance(getActivity()).setPostMap(null);
    }


    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
    }

    /**
     * The active route badge's builder is shared: if it still draws on this screen it is dropped
     * with it, and a new screen that builds its badge gets a new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ActiveRouteHolderBuilder.release(getActivity());
    }

    @Override
    public void postLike(String postToLikePk) {
        PostLikesManager.Instance(getActivity()).apiPostLike(postToLikePk);
    }

    @Override
    public void postReport(String postPk) {
    }

    @Override
    public void onClick(View v) {
        // The switch unboxes this value, so every view using this listener needs an
        // onclick_key_tag.
        Integer clickSource = (Integer) v.getTag(R.string.onclick_key_tag);

        switch (clickSource) {
            case sNewPost:
                Intent i = new Intent(getActivity(), NewPostActivity.class);
                // Started from the activity, so the result goes to the activity's onActivityResult
                // rather than this fragment's.
                getActivity().startActivityForResult(i, NewPostActivity.POST_INSERTED);
                break;
            case CHECKIN:
                // The check-in screen opens only when the current mode is non-zero.
                if (Me.getInstance().current().mMode != 0) {
                    i = new Intent(getActivity(), CheckInActivity.class);
                    startActivity(i);
                }
                break;//chiamare la schermata di checkin
            default:
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
