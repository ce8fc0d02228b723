/*
 * Shows the friends kept in the shared GlanceUser pool as a list, narrows it by the action bar
 * search text, and lets the user open a profile, pick a friend for a new conversation, invite
 * friends or remove a friend. onCreateView builds the views and the adapter from the pool, and
 * onActivityCreated wires the listeners, then calls setMenuVisibility(true) to show the search bar
 * and fill the list. Typed text goes through FriendsFilter, whose results reach populateListView,
 * the one place that swaps the adapter's list and toggles the empty view. Pull to refresh sends
 * "friend.list", and a long press can send "friend.delete"; both callbacks refill the list from
 * the pool.
 */
package com.rentetia.app.activities.friends;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cg.AutoMap;
import com.cg.CGClient;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.conversations.ConversationDetailActivity;
import com.rentetia.app.activities.conversations.ConversationsFragment;
import com.rentetia.app.activities.friends.adapterHolders.FriendHolderBuilder;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.invite.InviteFriendsActivity;
import com.rentetia.app.managers.ConversationManager;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.GUIUtils;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.droidparts.widget.ClearableEditText;

public class FriendsFragment extends android.app.Fragment {

	public static final String FRIEND_SELECTED_KEY = "friend_selected_key";

	private static final String sTag = "FriendsActivity";

	/** This is the custom adapter that will be used to populate the friends list */
	private GlanceUserAdapter mFriendAdpt;

	/** The EditText is the one the user will insert the queries to filter the friends list */
	private ClearableEditText mEditTextQuery;

	/** This is the filter, which will actually filter the list of friends */
	private Filter mFilter;

	/** Reference to the listview that will be populated with the friend user details */
	private ListView mFriendsListView;

	/** Wrapper shown instead of the list when there are no friends to show */
	private RelativeLayout mNoResultWrapper;

	private Button mInviteFriendsButton;

	private View mCurrentView;

	/**
	 * Null for plain browsing. Any value hides the invite button, and NEW_CONVERSATION_KEY makes a
	 * row click start a conversation instead of opening a profile.
	 */
	private Integer mIsFriendForConversation;

	private ArrayAdapter<String> mAdapter;

	private AlertDialog.Builder mBuilder;

	/**
	 * Labels of the long press dialog; their order must match the indexes handled in
	 * RemoveFriendDialogListener.onClick (0 deletes, 1 only closes).
	 */
	private String[] items;

	private AlertDialog dialog = null;

	private SwipeRefreshLayout swipeLayout;

	private static final String SCREEN_NAME = "TAB_Friends";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null when the intent has no extras or no "requestForAction" key, otherwise its int
		// value; row clicks compare it with ConversationsFragment.NEW_CONVERSATION_KEY.
		mIsFriendForConversation = getActivity().getIntent().getExtras() == null ? null : getActivity()
				.getIntent().getExtras().containsKey("requestForAction") == false ? null : getActivity()
				.getIntent().getExtras().getInt("requestForAction");

		mCurrentView = inflater.inflate(R.layout.fragment_friends_list, container, false);

		mFriendsListView = (ListView) mCurrentView.findViewById(R.id.friendsListView);

		// The search field comes from the hosting activity's action bar.
		mEditTextQuery = ((GlanceActionBarFragmentActivity) getActivity()).mActionBarDriver
				.getTextQuery();

		mNoResultWrapper = (RelativeLayout) mCurrentView.findViewById(R.id.noresultWrapper);

		mInviteFriendsButton = (Button) mCurrentView.findViewById(R.id.btnInvite);

		// The button is hidden for any requestForAction value, not only NEW_CONVERSATION_KEY.
		if (mIsFriendForConversation != null) {
			mInviteFriendsButton.setVisibility(View.GONE);
		}

		swipeLayout = (SwipeRefreshLayout) mCurrentView.findViewById(R.id.swipe_container);

		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);

		// Setting the friend adapter filled with the stored friends
		mFriendAdpt = new GlanceUserAdapter(
				new ArrayList<GlanceUser>(ApplicationContext.cgpool().find(GlanceUser.class).values()),
				getActivity());
		// GlanceUserAdapter.getFilter only returns this field, so it must be set before the text
		// watcher added in onActivityCreated calls getFilter().filter.
		mFilter = new FriendsFilter(mFriendsListView);
		mFriendAdpt.mFilter = mFilter;
		mFriendsListView.setAdapter(mFriendAdpt);

		mFriendAdpt.notifyDataSetChanged();

		registerForContextMenu(mFriendsListView);

		items = new String[] { getResources().getString(R.string.FRIENDS_MENU_DELETE_FRIEND),
				getResources().getString(R.string.decline) };

		// The dialog shows the items through dialog_layout rows; the same adapter and builder are
		// reused by every long press.
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_layout, items);

		mBuilder = new AlertDialog.Builder(getActivity());

		return mCurrentView;
	}

	@Override
	public void setMenuVisibility(boolean visible) {

		super.setMenuVisibility(visible);


		// When the page becomes visible, the list is reloaded from the pool, so any earlier
		// filtered result is dropped. The null check covers calls made before onCreateView has
		// found the list view.
		if (visible) {

			ApplicationContext.logEvent("SHOW_TAB_Friends");

			if (getActivity() != null)
				((GlanceActionBarFragmentActivity) getActivity()).mActionBarDriver
						.showSearchBar(false, new String[] { getString(R.string.searchFriends) });
			
			if (mFriendsListView != null)
				populateListView(null);
		} else {
			if (getActivity() != null)
				((GlanceActionBarFragmentActivity) getActivity()).mActionBarDriver.toggleSearchBarMode(-1,
						true, true);

			// Leaving the page hides the soft keyboard that the search field may have opened.
			if (mEditTextQuery != null) { // Hiding the keyboard opened for the search query
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditTextQuery.getApplicationWindowToken(), 0);
			}
		}
	}

	class FriendsFilter extends Filter {

		private ListView mListViewReference;

		/** This is the reference to the listview that will have to be adapted with the appropriate filter results. */
		public FriendsFilter(ListView listviewReference) {
			// Initializing the members of the inline class.
			this.mListViewReference = listviewReference;
		}

		/**
		 * Matches the lowercased query as a substring of each lowercased complete name. For
		 * example "An" becomes "an", and "Anna Smith" becomes "anna smith", which contains it, so
		 * that friend is kept. An empty query has length 0 and is contained in every name, so all
		 * pooled friends come back. The length test only skips names shorter than the query, which
		 * could not contain it anyway.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// NOTE: this function is *always* called from a background thread,
			// and
			// not the UI thread.
			// We get the constraint string and transform it in lowcase
			constraint = constraint.toString().toLowerCase();
			int textLength = constraint.length();
			// The friends matching the query
			List<GlanceUser> filteredFriendList = new ArrayList<GlanceUser>();

			// Keeping the friends whose complete name contains the query
			for (GlanceUser friend : ApplicationContext.cgpool().find(GlanceUser.class).values()) {
				// We obtain the complete name string in lowercase
				String friendName = friend.getCompleteName().toLowerCase();
				if (textLength <= friendName.length()) {
					if (friendName.contains(constraint))
						filteredFriendList.add(friend);
				}
			}

			FilterResults newFilterResults = new FilterResults();

			{
				// The count is set from the same list as values, so publishResults can cast values
				// back to ArrayList.
				newFilterResults.count = filteredFriendList.size();
				newFilterResults.values = filteredFriendList;

				mListViewReference.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			}
			return newFilterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			@SuppressWarnings("unchecked")
			ArrayList<GlanceUser> resultData = (ArrayList<GlanceUser>) results.values;
			populateListView(resultData);
		}
	}

	/**
	 * With no results the whole swipe container is hidden, which hides the list and its pull to
	 * refresh, and the no result wrapper shows instead.
	 */
	private void emptyControlScrollable(SwipeRefreshLayout scrollableView, int resultCount) {
		if (resultCount == 0) {
			mNoResultWrapper.setVisibility(View.VISIBLE);
			scrollableView.setVisibility(View.GONE);
		} else {
			mNoResultWrapper.setVisibility(View.GONE);
			scrollableView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityCreated(Bundle saveStated) {
		super.onActivityCreated(saveStated);

		if ((mEditTextQuery) != null) {
			// Each text change starts a new filter run with the full current text; the action bar
			// field can be absent, in which case no filtering is wired.
			mEditTextQuery.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					mFriendAdpt.getFilter().filter(arg0);
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { // Not required
				}

				@Override
				public void afterTextChanged(Editable arg0) { // Not required
				}
			});
		}

		mFriendsListView.setOnItemClickListener(new FriendsRowClickHandler());

		mInviteFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent inviteFriends = new Intent(getActivity(), InviteFriendsActivity.class);
				startActivity(inviteFriends);
			}
		});

		// The shared builder gets a new listener bound to the pressed friend's userId each time,
		// so the dialog acts on that friend. Returning true consumes the press so the row click
		// handler does not also fire.
		mFriendsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mBuilder.setAdapter(mAdapter, new RemoveFriendDialogListener(
						((GlanceUser) mFriendsListView.getItemAtPosition(position)).userId));
				dialog = mBuilder.create();
				dialog.show();
				return true;
			}
		});

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Only the user pulling the list starts a forced request;
				// FriendListRetrieverCallback stops the spinner in both success and failure.
				swipeLayout.setRefreshing(true);
				// Passes true as forceupdate; the spinner is stopped by
				// FriendListRetrieverCallback.success or failure.
				callApiForFriends(true);
			}
		});

		// The fragment is shown as soon as its activity is: this shows the search bar and the list.
		setMenuVisibility(true);
	}

	class FriendsRowClickHandler implements android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows are read through the list view, which asks the adapter for its current
			// mFriendsList, so a filtered position maps to the filtered friend.
			GlanceUser friendselected = (GlanceUser) mFriendsListView.getItemAtPosition(position);

			// With NEW_CONVERSATION_KEY only the friend's userId is passed on, and this activity finishes. Any
			// other value opens the profile with the whole GlanceUser.
			if (mIsFriendForConversation != null
					&& mIsFriendForConversation.intValue() == ConversationsFragment.NEW_CONVERSATION_KEY) {
				Intent intent = new Intent(getActivity(), ConversationDetailActivity.class);
				intent.putExtra(getString(R.string.input_object), friendselected.userId);
				startActivity(intent);

				getActivity().finish();
			} else {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra(getString(R.string.input_object), friendselected);
				startActivity(intent);
			}
		}
	}

	/**
	 * A null list means reload every friend from the pool; otherwise the given list, such as
	 * filter results, is shown as is. The adapter fetched from the list view is mFriendAdpt, so
	 * the notify call refreshes the same adapter.
	 */
	public void populateListView(ArrayList<GlanceUser> list) {
		((GlanceUserAdapter) mFriendsListView.getAdapter()).mFriendsList = list == null ? new ArrayList<GlanceUser>(
				ApplicationContext.cgpool().find(GlanceUser.class).values()) : list;
		mFriendAdpt.notifyDataSetChanged();
		emptyControlScrollable(swipeLayout, ((GlanceUserAdapter) mFriendsListView.getAdapter()).mFriendsList
				.size());
	}

	/**
	 * Spinning is left off here because the swipe layout's own indicator marks the refresh.
	 */
	public void callApiForFriends(boolean forceupdate) {

		ApplicationContext.api().requestAction("friend.list",
				CGClient.NO_PARAMETERS, new FriendListRetrieverCallback(getActivity(), false), forceupdate);
	}

	public class FriendListRetrieverCallback extends RentetiaCallBack {

		public FriendListRetrieverCallback(Context context, boolean handleSpinning) {
			super(context, true, handleSpinning, new AutoMap[] { new AutoMap(GlanceUser.class) });
		}

		@Override
		public void success(GlanceResponse response) {

			try {
				// Update the screen
				FriendsFragment.this.populateListView(null);

				swipeLayout.setRefreshing(false);

			} catch (Exception e) {
				Log.e(sTag, "friend list behaviour error");
				e.printStackTrace();
			}
		}

		@Override
		public void failure(GlanceResponse caught) {
			Log.e(sTag, "friend list behaviour error");
			swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * getCount, getItem and getView all read mFriendsList, not the list given to the ArrayAdapter
	 * constructor, so assigning a new mFriendsList is enough to change what the list shows.
	 */
	private static class GlanceUserAdapter extends ArrayAdapter<GlanceUser> implements Filterable {

		public List<GlanceUser> mFriendsList;

		public Filter mFilter;

		private Context mContext;

		public GlanceUserAdapter(List<GlanceUser> friendsList, Context ctx) {
			// The rows are built by FriendHolderBuilder; the list initially holds friendsList
			super(ctx, R.layout.row_friend, friendsList);

			this.mFriendsList = friendsList;
			this.mContext = ctx;

		}

		@Override
		public Filter getFilter() {
			// Returns whatever filter the fragment assigned; it is null until onCreateView sets
			// it.
			return mFilter;
		}

		@Override
		public int getCount() {
			return mFriendsList.size();
		}

		@Override
		public GlanceUser getItem(int position) {
			return mFriendsList.get(position);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Row views are built and recycled through FriendHolderBuilder from convertView and
			// the friend at that position.
			return FriendHolderBuilder.instance(getContext()).build(parent, convertView, mFriendsList.get(position), R.layout.row_friend);
		}
	}

	/**
	 * Holds the userId of the long pressed friend so the dialog choice acts on that friend even if
	 * the list changes meanwhile.
	 */
	private class RemoveFriendDialogListener implements DialogInterface.OnClickListener {

		private String mUserId;

		public RemoveFriendDialogListener(String userId) {
			mUserId = userId;
		}

		@Override
		public void onClick(DialogInterface dialog, int item) {
			// The index is the position of the tapped entry in items: 0 removes the friendship and
			// closes the dialog, and 1 only closes it.
			switch (item) {
			case 0:
				removeFriendship(mUserId);
				dialog.dismiss();
				break;
			case 1:
				dialog.dismiss();
			default:
				break;
			}
		}
	}

	/**
	 * Sends the friend's userId as "friend_id"; the outcome is handled by RemoveFriendshipCallback
	 * with spinning turned on.
	 */
	public void removeFriendship(String userId) {
		final HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("friend_id", userId);

		ApplicationContext.api().requestAction("friend.delete", parameters,
				new RemoveFriendshipCallback(getActivity(), true, userId));
	}

	public class RemoveFriendshipCallback extends RentetiaCallBack {

		private String mFriendId;

		public RemoveFriendshipCallback(Context context, boolean handleSpinning, String friendId) {
			super(context, true, handleSpinning, new AutoMap[0]);
			this.mFriendId = friendId;
		}

		@Override
		public void success(GlanceResponse response) {
			try {
				// Only status 200 changes local state. Both the pooled friend and the conversation
				// stored under the same id are removed and written to disk before the list is
				// refilled, so the friend neither reappears on the next reload nor keeps a
				// conversation entry.
				if (response.getStatus() == 200) {
					ApplicationContext.cgpool().find(GlanceUser.class).remove(mFriendId);
					ApplicationContext.cgpool().persist(GlanceUser.class);

					ConversationManager.getInstance().collection().remove(mFriendId);
					ConversationManager.getInstance().saveMyCollectionToDisk();

					// Refilling from the pool also drops any filter shown at that moment.
					populateListView(null);
				} else {
					GUIUtils.showGlanceToast(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT, getActivity());
					Log.e(sTag, "friendship removal error");
				}

			} catch (Exception e) {
				GUIUtils.showGlanceToast(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT, getActivity());
				Log.e(sTag, "Error in friendship removal: " + e.getLocalizedMessage());
			}
		}

		@Override
		public void failure(GlanceResponse caught) {
			// A failed request leaves the pool and the list unchanged and only tells the user.
			GUIUtils.showGlanceToast(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT, getActivity());
			Log.e(sTag, "friendship removal error");
		}
	}
}
