/*
 * Shows the users held in BlockedUserManager's collection and lets any of them be unblocked
 * through the remote API. When the window attaches, the list is drawn at once from whatever the
 * collection already holds, and then a "blockeduser.list" request is sent with forceupdate true.
 * The success handler of that request only redraws from the collection, so new rows appear only
 * once the collection holds them. Unblocking sends "blockeduser.remove" with the user's key. A 200
 * reply drops that key from the collection before the same redraw.
 */
package com.rentetia.app.activities.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cg.AutoMap;
import com.cg.CGClient;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.settings.adapterHolders.BlockedUserHolderBuilder;
import com.rentetia.app.managers.BlockedUserManager;
import com.rentetia.app.models.BlockedUser;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BlockedUsersListActivity extends GlanceActionBarFragmentActivity {

	private static final String sTag = "BlockedUsersList";
	private ListView mBlockedUsersListView;
	private List<BlockedUser> mBlockedUsersList;
	private BlockedUsersAdapter mAdpt;
	private RelativeLayout mNoResultWrapper;

	@Override
	public String TAG() {
		return sTag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blocked_users_list);
		mBlockedUsersListView = (ListView) findViewById(R.id.blockedUsersListview);
		mNoResultWrapper = (RelativeLayout) findViewById(R.id.noresultWrapper);
		mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
		mActionBarDriver.getTitleTextView().setText(
				R.string.BLOCKED_USERS_LABEL_TITLE);
		mActionBarDriver.getActionButton().setVisibility(View.GONE);

		// Called with this activity before any request is made; every later request in this class
		// goes through the no-argument api().
		ApplicationContext.api(this);

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Draws the cached entries first, so the screen is not blank while the request below is
		// pending.
		updateBlockedList();

		// The true is passed on as the request's forceupdate flag.
		callApiForBlockedUsers(true);

	}

	/**
	 * Each call copies the collection's values into a new list, so row order follows the map's
	 * iteration order. When the copy is empty, the adapter is not replaced: the previous one stays
	 * attached to the hidden ListView and the no-result wrapper is shown instead.
	 */
	private void updateBlockedList() {

		mBlockedUsersList = new ArrayList<BlockedUser>(
				BlockedUserManager.getInstance().collection().values());

		if (mBlockedUsersList.size() > 0) {
			mAdpt = new BlockedUsersAdapter(mBlockedUsersList, this);
			mBlockedUsersListView.setAdapter(mAdpt);
			mNoResultWrapper.setVisibility(View.GONE);
			mBlockedUsersListView.setVisibility(View.VISIBLE);
		} else {
			mNoResultWrapper.setVisibility(View.VISIBLE);
			mBlockedUsersListView.setVisibility(View.GONE);
		}

	}

	/**
	 * Keeps its own reference to the list it was built with, and getCount and getItem read that
	 * list. Row views come from BlockedUserHolderBuilder, which receives convertView so it can
	 * reuse recycled rows.
	 */
	private static class BlockedUsersAdapter extends ArrayAdapter<BlockedUser> {
		private List<BlockedUser> mBlockedUsersList;
		private Context mContext;

		public BlockedUsersAdapter(List<BlockedUser> friendsList, Context ctx) {
			super(ctx, R.layout.row_blocked_user, friendsList);
			mBlockedUsersList = friendsList;
			mContext = ctx;
		}

		@Override
		public int getCount() {
			return mBlockedUsersList.size();
		}

		@Override
		public BlockedUser getItem(int position) {
			return mBlockedUsersList.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			return BlockedUserHolderBuilder.instance(mContext).build(parent,
						convertView, mBlockedUsersList.get(position),
						R.layout.row_blocked_user);

		}

	}

	/**
	 * The same key is sent as "user_id" and stored in the callback, so a successful reply removes
	 * exactly that entry from the collection.
	 */
	public void unblock(String blockedUserPK) {
		final HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("user_id", blockedUserPK);

		ApplicationContext
				.api()
				.requestAction(
						"blockeduser.remove",
						parameters,
						new UnblockUserCallback(BlockedUsersListActivity.this,
								true, blockedUserPK));
	}

	public class UnblockUserCallback extends RentetiaCallBack {
		private String mUserToUnblockId;

		public UnblockUserCallback(Context context, boolean handleSpinning,
				String userToUnblockId) {
			super(context, true, handleSpinning, new AutoMap[0]);
			mUserToUnblockId = userToUnblockId;
		}

		public void success(GlanceResponse glanceResponse) {

			// A 200 status drops the user from the collection; the list is then rebuilt from it.
			if (glanceResponse.getStatus() == 200) {
				// remove it only if I get response ok
				BlockedUserManager.getInstance().collection()
						.remove(mUserToUnblockId);
			}
			// Runs on every success call, including non-200 statuses; in that case the list is
			// rebuilt from an unchanged collection.
			updateBlockedList();

		}

		/**
		 * Only logs the error, so the collection and the visible list stay as they were.
		 */
		public void failure(GlanceResponse error) {

			Log.e(sTag, "user unblocking error");
		}

	}

	public void callApiForBlockedUsers(boolean forceupdate) {
		ApplicationContext
				.api()
				.requestAction(
						"blockeduser.list",
						CGClient.NO_PARAMETERS,
						new BlockedListRetrieverCallback(
								BlockedUsersListActivity.this, false),
						forceupdate);

	}

	public class BlockedListRetrieverCallback extends RentetiaCallBack {
		public BlockedListRetrieverCallback(Context context,
				boolean handleSpinning) {
			super(context, true, handleSpinning, new AutoMap(BlockedUser.class));
		}

		public void success(GlanceResponse glanceResponse) {
			updateBlockedList();

		}

		/**
		 * Left empty: on failure the screen keeps whatever updateBlockedList drew when the window
		 * attached.
		 */
		public void failure(GlanceResponse error) {
		}

	}

}
