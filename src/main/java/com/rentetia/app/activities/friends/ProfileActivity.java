package com.rentetia.app.activities.friends;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cg.AutoMap;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.guestbook.GuestbookFragment;
import com.rentetia.app.activities.guestbook.adapters.EndlessScrollListener;
import com.rentetia.app.activities.guestbook.adapters.GuestbookAdapter;
import com.rentetia.app.activities.guestbook.interfaces.Postable;
import com.rentetia.app.gui.components.ProfileImagePicker;
import com.rentetia.app.managers.Me;
import com.rentetia.app.managers.PostLikesManager;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Post;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * This activity shows the profile of a user together with the posts of that user.
 *
 */
public class ProfileActivity extends GlanceActionBarFragmentActivity implements Postable {

	private static final String sTag = "FriendDetailActivity";

	/** Reference to the listview that will be populated with the posts of the currently shown user. */
	private ListView mListView;

	public GlanceUser mUserTarget;

	public GuestbookAdapter mGuestbookAdpt;

	private RelativeLayout mEmptyRelativeWrapper;


	public ProfileImagePicker profilePicker;

	/**
	 * Map containing the currently displayed posts. It is handed to PostLikesManager so it can update their likes.
	 */
	private LinkedHashMap<String, Post> trackedPostsMap = new LinkedHashMap<String, Post>();

	/**
	 * MINE is the current user, FRIEND is found in the stored pool, and UKNOWN is not stored and
	 * is fetched with user.index.
	 */
	public enum WHOSE {
		MINE, FRIEND, UKNOWN;
	}

	private WHOSE mWhose;


	@Override
	public String TAG() {
		return "FriendDetailActivity";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is required for the action bar
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		// The intent must carry a GlanceUser under the input_object key, as FriendsFragment's
		// profile path does.
		mUserTarget = (GlanceUser) getIntent().getExtras().get(getResources().getString(R.string.input_object));

		// Checking whether the shown profile is the current user's one
		if (Me.getInstance() != null && TextUtils.equals(Me.getInstance().current().userId, mUserTarget.userId)) {
			mWhose = WHOSE.MINE;
		}
		// We try to retrieve any stored user, and override mUserTarget with the stored one in ApplicationContext
		else {
			if (ApplicationContext.cgpool().find(GlanceUser.class).get(mUserTarget.userId) == null) {
				mWhose = WHOSE.UKNOWN;
				// The user is not stored, so it is requested from the server
				apiCallUserIndex();
			} else {
				mWhose = WHOSE.FRIEND;
				// The stored copy replaces the one taken from the intent.
				mUserTarget = ApplicationContext.cgpool().find(GlanceUser.class).get(mUserTarget.userId);
			}
		}

		mListView = (ListView) findViewById(R.id.postListView);

		mEmptyRelativeWrapper = (RelativeLayout) findViewById(R.id.relativeEmptyWrapper);

		// Handling the Action Bar
		mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
		mActionBarDriver.getLogoImageView().setVisibility(View.GONE);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mActionBarDriver.getActionButton().setVisibility(View.GONE);

		// The activity serves both as context and as the Postable that receives like and report
		// actions.
		mListView.setAdapter(mGuestbookAdpt = new GuestbookAdapter(this, this));

		// Handling guestbook
		mListView = (ListView) findViewById(R.id.postListView);

		// Stopped in PostListCB.success.
		mActionBarDriver.startSpinnigProgress();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Loads more posts while scrolling and shows the user name in the action bar once the top is scrolled away.
		mListView.setOnScrollListener(new EndlessScrollListener(7) {
			// Called without arguments, so it pages on from the oldest post shown.
			public void onLoadMore(int page, int totalItemsCount) {
				apiCallPostsList();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// The user name fades in over 200 ms once the first row scrolls away, and fades
				// out again at the top.
				if (firstVisibleItem != 0) {

					mActionBarDriver.getTitleTextView().setText(mUserTarget.getCompleteName());
					mActionBarDriver.getTitleTextView().animate().alpha(1.0f).setDuration(200);

				} else {
					mActionBarDriver.getTitleTextView().animate().alpha(0.0f).setDuration(200);
				}
			}
		});
		// Passing any argument makes the first request fresh, without last_timestamp.
		apiCallPostsList(true);
	}

	@Override
	public void postLike(String postToLikePk) {
		PostLikesManager.Instance(this).apiPostLike(postToLikePk);
	}

	@Override
	public void postReport(String postID) {
	}

	/**
	 * forceUpdate only counts arguments: apiCallPostsList(false) is still fresh, because length is
	 * 1. When not fresh and the adapter is non-empty, the last item's timestamp is sent as a
	 * string.
	 */
	public void apiCallPostsList(boolean... forceUpdate) {
		final HashMap<String, String> mParameters = new HashMap<String, String>();

		boolean fresh = forceUpdate.length > 0 ? true : false;

		mParameters.clear();
		mParameters.put("user_id", mUserTarget.userId);

		// Paging from the oldest post already shown
		if (!(fresh || mGuestbookAdpt.getCount() == 0))
			mParameters.put("last_timestamp", ((Post) mGuestbookAdpt.getItem(mGuestbookAdpt.getCount() - 1)).timestamp
					+ "");
		ApplicationContext.api().requestAction("post.list", mParameters,
				new PostListCB());
	}

	public void apiCallUserIndex() {
		final HashMap<String, String> mParameters = new HashMap<String, String>();
		mParameters.clear();
		mParameters.put("user_id", mUserTarget.userId);
		ApplicationContext.api().requestAction("user.index", mParameters,
				new UserIndexCB());
	}

	class PostListCB extends RentetiaCallBack {

		public PostListCB() {
			super(ProfileActivity.this, true, false, new AutoMap[0]);
		}

		@Override
		public void success(GlanceResponse response) {
			LinkedHashMap<String, Post> newDatas = new LinkedHashMap<String, Post>();
			ApplicationContext.cgpool().extractElementsFromIn(response, newDatas, Post.class);
			// The empty view is shown when the adapter holds at most its first row and no new posts came.
			mEmptyRelativeWrapper.setVisibility(mGuestbookAdpt.mObjectList.size() <= 1 && newDatas.size() == 0 ? View.VISIBLE
					: View.GONE);

			// trackedPostsMap keeps growing across pages, so PostLikesManager sees every post
			// loaded so far.
			mGuestbookAdpt.refill(new ArrayList<Post>(newDatas.values()));

			trackedPostsMap.putAll(newDatas);

			PostLikesManager.Instance(ProfileActivity.this).setPostMap(trackedPostsMap);

			mActionBarDriver.stopSpinningProgress();
		}

		@Override
		public void failure(GlanceResponse response) {
			Log.e(sTag, "error in retrieving post");
		}
	}

	class UserIndexCB extends RentetiaCallBack {

		public UserIndexCB() {
			super(ProfileActivity.this, true, false, new AutoMap[0]);
		}

		@Override
		public void success(GlanceResponse response) {
			LinkedHashMap<String, GlanceUser> newDatas = new LinkedHashMap<String, GlanceUser>();
			ApplicationContext.cgpool().extractElementsFromIn(response, newDatas, GlanceUser.class);

			// Only the first user in the response is used.
			if (newDatas.size() > 0) {
				// Handing the retrieved user to the adapter
				mGuestbookAdpt.params.put(GuestbookAdapter.USER_SELECTED_MANAGER_KEY, newDatas.values().iterator().next());
				mGuestbookAdpt.notifyDataSetChanged();
			}
		}

		@Override
		public void failure(GlanceResponse response) {
			Log.e(sTag, "error in retrieving post");
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// Releasing the tracked posts and refreshing the guestbook
		PostLikesManager.Instance(this).setPostMap(null);
		if (GuestbookFragment.getInstance() != null) {
			GuestbookFragment.getInstance().guestbookAdpt.notifyDataSetChanged();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded only when a picker has been assigned.
		if (profilePicker != null)
			profilePicker.onPhotoActionResult(requestCode, resultCode, data);
	}
}
