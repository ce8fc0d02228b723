/*
 * Shows the user's conversations in a tab of the main pager. The whole view is built in code: a
 * pull-to-refresh list, a round "+" button that opens FriendsActivity, and an empty-result panel
 * that replaces the list when there are no conversations. onViewCreated attaches an adapter over
 * the ConversationManager collection and calls apiCallConversationHiddenAsync. That call shows the
 * cached data, attaches the conversation service and requests "conversation.list".
 * ConversationListRetrieverCallback merges the reply into the manager or the pool, has the service
 * sort and save it, then redraws. Tapping a row marks that user's notifications read locally and
 * on the server, then opens ConversationDetailActivity.
 */
package com.rentetia.app.activities.conversations;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.AutoMap;
import com.cg.utils.net.GlanceResponse;
import com.cg.utils.net.status.GlanceHttpResponces;
import com.rentetia.app.R;
import com.rentetia.app.activities.friends.FriendsActivity;
import com.rentetia.app.dto.Conversation;
import com.rentetia.app.managers.ConversationManager;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.StaticNotificationMsg;
import com.rentetia.app.services.ConversationService;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.GUIUtils;
import com.rentetia.app.utils.mapper.ConversationUtils;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.rentetia.app.utils.time.GlanceTimeUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ConversationsFragment extends Fragment {

	private static final String SCREEN_NAME = "TAB_CONVERSATIONS";

	public final static String CONVERSATION_SELECTED_KEY = "conversation_selected_key";
	/**
	 * Sent as the "requestForAction" extra when the "+" button opens FriendsActivity.
	 */
	public final static int NEW_CONVERSATION_KEY = 1217;
	public static final String OPENED_FROM_NOTIFICATION = "opened_from_notification";
	private ConversationAdapter mConversationAdpt;
	private ListView mListView;
	private Button mBtnNewConversation;
	private RelativeLayout mNoResultWrapper;
	private RelativeLayout mMainContainer;
	private Filter mFilter;
	/**
	 * Set to the instance whose tab was last shown; hiding the tab does not clear it.
	 */
	public static ConversationsFragment me;
	private static final String sTag = "ConversationsFragment";
	private SwipeRefreshLayout swipeLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preparing empty result layout on the fly
		FrameLayout root = new FrameLayout(getActivity());
		// Added to root last, so it is drawn above the list; uiPopulateListView shows one of the
		// two and hides the other.
		mNoResultWrapper = (RelativeLayout) GUIUtils.createEmptyResultPanel(getActivity(),
				R.string.CONVERSATIONS_LABEL_NO_DATA_TITLE,
				R.drawable.img_nodata_friends);
		// Preparing listview container
		mMainContainer = new RelativeLayout(getActivity());
		FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout.LayoutParams relativeEmptyLp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		relativeEmptyLp.gravity = Gravity.CENTER;

		mListView = new ListView(getActivity());
		// Placeholder adapter over an empty list; onViewCreated replaces it with the adapter fed
		// from ConversationManager.
		mListView.setAdapter(new ConversationAdapter(new ArrayList<Conversation>(),
				getActivity()));
		// 60dp in pixels, e.g. 120px at density 2.0, which also sets the margins below.
		int buttonDimension = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
						.getDisplayMetrics());// large of circle button

		// setting button new layout
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				buttonDimension, buttonDimension);
		flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		// A sixth of the button size: 120px gives 20px from the bottom and right edges.
		flp.bottomMargin = buttonDimension / 6;
		flp.rightMargin = buttonDimension / 6;
		mBtnNewConversation = new Button(getActivity());
		mBtnNewConversation.setLayoutParams(flp);
		// setting text
		mBtnNewConversation.setGravity(Gravity.CENTER);
		mBtnNewConversation.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		mBtnNewConversation.setText("+");
		mBtnNewConversation.setTextAppearance(getActivity(),
				R.style.textViewWhiteLight);
		// The 22sp size is converted to pixels by hand and then passed as COMPLEX_UNIT_PX, so it
		// is not scaled a second time.
		mBtnNewConversation.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_SP, 22, getResources()
								.getDisplayMetrics()));

		mBtnNewConversation.setBackgroundResource(R.drawable.cg_bottom_bar_invite_fb_sel);



		swipeLayout = new SwipeRefreshLayout(getActivity());
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		swipeLayout.setLayoutParams(listLp);
		// The list sits inside the swipe layout, so pulling it down fires the OnRefreshListener
		// set in onViewCreated.
		swipeLayout.addView(mListView);
		mMainContainer.addView(swipeLayout);
		// Adding elements to identify view
		root.addView(mMainContainer);
		root.addView(mBtnNewConversation);
		root.addView(mNoResultWrapper);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// listener on clip the item on listview
		mListView.setOnItemClickListener(new HandleConversationClick());
		mBtnNewConversation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent messageToFriend = new Intent(getActivity(),
						FriendsActivity.class);
				messageToFriend.putExtra("requestForAction",
						NEW_CONVERSATION_KEY);
				startActivity(messageToFriend);
			}
		});

		mFilter = new ConversationFilter();
		// The adapter gets its own copy of the manager's values; the filter is set on it so
		// getFilter returns ConversationFilter.
		mConversationAdpt = new ConversationAdapter(new ArrayList<Conversation>(
				ConversationManager.getInstance().collection().values()), getActivity());
		mConversationAdpt.filter = mFilter;
		mListView.setAdapter(mConversationAdpt);

		apiCallConversationHiddenAsync();
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A manual refresh forces an update, unlike the automatic load, which passes
				// false; the callback stops the spinner on both success and failure.
				swipeLayout.setRefreshing(true);
				requestConversationsRouter(true, true);
			}
		});
	}


	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible) {

			ApplicationContext
					.logEvent("SHOW_TAB_Conversations");

			me = this;
			// hiding message notifications badge if its visible
			try {
				// mainPagerActivity or its badge view may be null here. The exception is caught
				// and logged so showing the tab still goes on.
				// Only the badge is hidden: the notifications stay unread until their
				// conversation is opened, which marks them read on the server too.
				if (ApplicationContext.mainPagerActivity.tvMessageNotificationsCounter
						.getVisibility() == View.VISIBLE) {
					ApplicationContext.mainPagerActivity.tvMessageNotificationsCounter
							.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Log.e(sTag, "null pointer exception : mainPagerActivity->"
						+ ApplicationContext.mainPagerActivity);
			}
			// resetApi with the context of this activity
			ApplicationContext.api(this.getActivity());

			try {
				// Reconnects the socket only when the service reports DISCONNECTED; a missing
				// service is caught and logged.
				if (ApplicationContext.conversationSRV().getStatus() == ConversationService.NodeResponse.DISCONNECTED) {
					ApplicationContext.conversationSRV().socketAttach();

				}
			} catch (Exception e) {
				Log.e(sTag,
						"null pointer exception : conversationSRV->"
								+ ApplicationContext.conversationSRV());
			}
			// resetting the service context

			apiCallConversationHiddenAsync();
		} else {
			// While the tab is hidden the service stops reporting to this fragment.
			if (ApplicationContext.conversationSRV() != null)
				ApplicationContext.conversationSRV().attachConversationActivity(
						null);
		}
	}

	public void uiPopulateListView() {
		// Callers include doOnSuccess on an AsyncTask thread, so view changes are posted to the UI
		// thread. A fragment not (or no longer) attached has nothing to draw.
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The empty check counts conversations in the cgpool, while the adapter reads the
				// ConversationManager collection.
				if (ApplicationContext.cgpool().find(Conversation.class).size() == 0) {
					mListView.setVisibility(View.GONE);
					mNoResultWrapper.setVisibility(View.VISIBLE);
				} else {
					mListView.setVisibility(View.VISIBLE);
					mNoResultWrapper.setVisibility(View.GONE);

					// rinfrescaZio reloads the adapter's list from the manager, which drops any
					// filter result being shown.
					mConversationAdpt.rinfrescaZio();
					mNoResultWrapper.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Order: show what is cached, reattach the service, then request the list without forcing an
	 * update. The service is attached only while the Messages page is the one shown (the pager
	 * creates every page at start, and a chat left from elsewhere calls this too): otherwise a new
	 * message raises the tab's counter.
	 */
	public void apiCallConversationHiddenAsync() {
		uiPopulateListView();
		// All three conditions must hold: the service exists, the pager exists and its current
		// page is TAB_MESSAGE.
		if (ApplicationContext.conversationSRV() != null && ApplicationContext.mainPagerActivity != null
				&& ApplicationContext.mainPagerActivity.viewPager.getCurrentItem() == MainHostActivity.TAB_MESSAGE) {
			ApplicationContext.conversationSRV()
					.attachConversationActivity(ConversationsFragment.this);
		}
		// hiddenAsync is true, so a successful reply is handled on an AsyncTask rather than on the
		// callback's thread.
		requestConversationsRouter(true, false);

	}

	/**
	 * retrieving conversation from router
	 * 
	 * @param hiddenAsync
	 *            launch on other thread
	 * @param forceUpdate
	 *            forcing update
	 */
	public void requestConversationsRouter(boolean hiddenAsync,
			boolean forceUpdate) {
		// request to retrieve message list from router
		HashMap<String, String> params = new HashMap<String, String>();
		// request for all messages
		params.put("page", String.valueOf(-1));

		// With forceUpdate false the server may answer DATAS_ALREADY_UPDATED, and the callback
		// then only redraws the cached list.
		ApplicationContext
				.api()
				.requestAction("conversation.list", params,
						new ConversationListRetrieverCallback(getActivity(),
								hiddenAsync), forceUpdate);
	}

	// metodo richiamato quando c'è stata una chiamata api per segnare come
	// lette tutte le notifiche
	private class NotificationsMarkedRead extends RentetiaCallBack {

		/**
		 * Shows no loader spinner; errors are handled automatically only while the fragment has an
		 * activity.
		 */
		public NotificationsMarkedRead(Context context, AutoMap... mappers) {
			super(context, mappers);

			mAutoHandleLoaderSpinning = false;
			mAutoHandleErrors = (getActivity() == null) ? false : true;
		}

		@Override
		public void success(GlanceResponse response) {
			Log.v(sTag, "salvataggio effettivo notifica letta");
			// Once the server has the notification marked read, the main pager recounts its
			// message badge.
			ApplicationContext.mainPagerActivity.background()
					.updateNotificationsBadgeMsg();
		}

		@Override
		public void failure(GlanceResponse response) {
			Log.v(sTag, "mark notification as read failed");
		}
	}

	// effettua la chiamata api per segnare due tipi di notifiche : una singola
	// o una collezione definita da un paramentro variabile
	public void callApiNotificationMarkAsRead(String... notificationID) {
		Log.v(sTag, "setting notification as read");
		// se il length è 1 viene richiesto un api request di tipo read single
		// se invece è maggiore di 1 si cerca di salvare una lista di
		// notifiche
		if (notificationID.length == 1) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("id",
					notificationID[0].toString());

			ApplicationContext
					.api(getActivity())
					.requestAction("pushnotification.read", params,
							new NotificationsMarkedRead(getActivity()));

		} else if (notificationID.length != 0) {

			HashMap<String, String> params = new HashMap<String, String>();
			JsonObject jsonIdsList = new JsonObject();
			JsonArray jsonArray = new JsonArray();
			JsonParser jsonParser = new JsonParser();

			for (String timestampRow : notificationID) {
				// Each id is parsed as JSON, so "5" and "7" become the numbers in {"ids":[5,7]}.
				jsonArray.add(jsonParser.parse(timestampRow));
			}

			jsonIdsList.add("ids", jsonArray);
			params.put("list", ""
					+ jsonIdsList);


			ApplicationContext
					.api()
					.requestAction("pushnotification.readmany", params,
							new NotificationsMarkedRead(getActivity()));
		}
	}

	/**
	 * Posted to the UI thread. It flips read from 0 to 1 on every pooled notification whose
	 * userFired equals userID, persists the pool, and then sends those ids. With no unread matches
	 * the array is empty and no request is made.
	 */
	private void markMessagesAsRead(final String userID) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// accediamo alla cgpool per accedere alle notifiche
				LinkedHashMap<String, StaticNotificationMsg> msgList = ApplicationContext
						.cgpool().find(StaticNotificationMsg.class);

				ArrayList<String> notificationsIds = new ArrayList<String>();

				for (StaticNotificationMsg msg : msgList.values()) {
					if (msg.userFired.equals(userID) && msg.read == 0) {
						msg.read = 1;
						notificationsIds.add(msg.id);
					}
				}
				// salviamo nassamente tutte le notifiche che abbimao modificato
				// cioè cambiato la flag read a 1
				// dalla nostra pool cg
				ApplicationContext.cgpool().persist(
						StaticNotificationMsg.class);
				String[] excludedNotifications = notificationsIds
						.toArray(new String[0]);
				callApiNotificationMarkAsRead(excludedNotifications);

			}

		});

	}

	private class HandleConversationClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row's getWith value is both the extra for the detail screen and the user whose
			// notifications are marked read. Marking is posted and may finish after the activity
			// starts.
			Intent intent = new Intent(getActivity(),
					ConversationDetailActivity.class);
			Conversation conversationSelected;
			conversationSelected = (Conversation) mListView
					.getItemAtPosition(position);
			intent.putExtra(getString(R.string.input_object),
					conversationSelected.getWith());
			markMessagesAsRead(conversationSelected.getWith());
			startActivity(intent);

		}
	}

	/**
	 * getCount and getItem read conversationsList and not ArrayAdapter's internal list. Assigning
	 * a new list to that field (rinfrescaZio, publishResults) and notifying is therefore what
	 * changes the rows shown.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation>
			implements Filterable {

		private Context context;
		public List<Conversation> conversationsList;
		public Filter filter;

		public ConversationAdapter(List<Conversation> conversationsList,
				Context ctx) {
			super(ctx, R.layout.row_conversation, conversationsList);
			this.conversationsList = conversationsList;
			context = ctx;

		}

		public void rinfrescaZio() {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					conversationsList = new ArrayList<Conversation>(ConversationManager
							.getInstance().collection().values());
					// notificare che i dati sono stati cambiati
					ConversationAdapter.this.notifyDataSetChanged();

				}
			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A new holder is created on every call, but it is replaced by the row's tagged holder
			// when a view is recycled.
			GlanceUserHolder holder = new GlanceUserHolder();

			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = inflater.inflate(R.layout.row_conversation, parent, false);

				TextView friendNameTv = (TextView) v
						.findViewById(R.id.friendName);
				TextView friendLastMsgTv = (TextView) v
						.findViewById(R.id.friendLastMessage);
				ImageView friendImgIv = (ImageView) v
						.findViewById(R.id.friendImg);
				TextView messageTime = (TextView) v
						.findViewById(R.id.messageTime);

				holder.friendNameView = friendNameTv;
				holder.friendLastMsgView = friendLastMsgTv;
				holder.friendImageView = friendImgIv;
				holder.friendMsgTime = messageTime;

				v.setTag(holder);
			} else {
				holder = (GlanceUserHolder) v.getTag();
			}

			// dotiamo il valore dell oggetto
			Conversation conversation = conversationsList.get(position);

			// Shows "unknown" when the conversation has no user.
			holder.friendNameView
					.setText(conversation.with() != null ? conversation.with().name
							+ " " + conversation.with().surname : "unknown");
			// The last entry of the messages map gives the preview text and time. The timestamp is
			// divided by 1000 before formatting, e.g. 1,500,000 becomes 1500. Any exception is
			// printed and the row is still returned.
			try {
				if (!conversation.messages().isEmpty()) {
					holder.friendLastMsgView.setText(conversation.messages()
							.lastEntry().getValue().text);
					holder.friendMsgTime
							.setText(GlanceTimeUtil.getInstance(
									conversation.messages().lastEntry()
											.getValue().timestamp / 1000)
									.getDate());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The picture is looked up by the same getWith value used for the click, at 60x60.
			ApplicationContext.imagesManager().injectProfilePicInImage(
					conversation.getWith(), GlanceImagesManager.ImageSize.IMG_60x60,
					holder.friendImageView);

			return v;
		}

		@Override
		public int getCount() {
			return conversationsList.size();
		}

		@Override
		public Conversation getItem(int position) {
			return conversationsList.get(position);
		}

		private class GlanceUserHolder {
			public TextView friendNameView;
			public TextView friendLastMsgView;
			public TextView friendMsgTime;
			public ImageView friendImageView;
		}

		@Override
		public Filter getFilter() {
			// Null until onViewCreated assigns ConversationFilter.
			return filter;
		}
	}

	private class ConversationFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Matching ignores case: the constraint and both names are lowercased. Conversations
			// are read from the cgpool, not from the adapter.
			constraint = constraint.toString().toLowerCase();
			Log.d("FILTRO", "constraint : " + constraint);
			int textLength = constraint.length();
			List<Conversation> filteredConversationList = new ArrayList<Conversation>();
			LinkedHashMap<String, Conversation> storedList = ApplicationContext
					.cgpool().find(Conversation.class);
			// string for comparation

			for (Conversation conversation : storedList.values()) {
				try {
					GlanceUser friend = conversation.with();
					// getting people name to compare
					String friendName = friend.name.toLowerCase().toString();
					String friendSurname = friend.surname.toLowerCase()
							.toString();

					// A conversation is skipped only when the constraint is longer than both its
					// name and its surname. Example: "ann" against "Anna"/"Li" passes, since 3 ≤
					// 4, and is kept because "anna" contains "ann".
					if (textLength <= friendName.length()
							|| textLength <= friendSurname.length()) {
						// filtering by name
						if (friendName.contains(constraint))
							filteredConversationList.add(conversation);
							// filtering by surname
						else if (friendSurname.contains(constraint))
							filteredConversationList.add(conversation);}
				} catch (Exception e) {
					// A conversation with no user or no names throws here and is left out of the
					// results.
					Log.e(sTag, "Error managing conversation");
				}
			}

			FilterResults newFilterResults = new Filter.FilterResults();

			newFilterResults.count = filteredConversationList.size();
			newFilterResults.values = filteredConversationList;

			return newFilterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			ArrayList<Conversation> filteredConversationsCast = new ArrayList<Conversation>();
			filteredConversationsCast = (ArrayList<Conversation>) results.values;
			// abbiamo semplicemente il collection che ora è filtrato
			mConversationAdpt.conversationsList = filteredConversationsCast;
			mConversationAdpt.notifyDataSetChanged();
		}
	};

	public class ConversationListRetrieverCallback extends RentetiaCallBack {


		/**
		 * Chosen by the caller: true runs doOnSuccess on an AsyncTask.
		 */
		private boolean async = false;
		GlanceResponse response;

		public ConversationListRetrieverCallback(Context context, boolean async ) {
			super(context);
			this.async = async;
			mAutoHandleLoaderSpinning = false;

		}

		/**
		 * On DATAS_ALREADY_UPDATED it only redraws. Otherwise the response is mapped and merged
		 * into the manager, or put straight into the pool when the manager's collection is not
		 * loaded yet. The service then sorts and saves, and the list is redrawn. Any exception
		 * still redraws from the cached data.
		 */
		public void doOnSuccess(GlanceResponse response) {
			try {
				if (response.status == GlanceHttpResponces.DATAS_ALREADY_UPDATED.code)  {
					uiPopulateListView();
				} else {
					ConversationUtils.getInstance();
					LinkedHashMap<String, Conversation> conversationsListUnsorted = ConversationUtils.mapResponseToConversations(response);
					if (ConversationManager.getInstance().collectionIsLoaded()) {
						ConversationManager.getInstance().updateMyCollection(conversationsListUnsorted);
					} else {
						//update it just once after the request, in memory collection
						ApplicationContext.cgpool().put(conversationsListUnsorted, Conversation.class);
					}
					ApplicationContext.conversationSRV().sortConversationsAndSave();
					uiPopulateListView();
					Log.d(sTag, "conversations list  retrieved successful");
				}
			} catch (Exception e) {
				uiPopulateListView();
				Log.e(sTag, "friend conversations list behaviour error");
				e.printStackTrace();
			}
		}

		@Override
		public void success(GlanceResponse responseparams) {

			Log.i("CGCallBack", "ConversationCallback success case");

			// Stored in a field so the anonymous AsyncTask can reach it.
			response = responseparams;
			// The spinner stops as soon as the reply arrives, before the list is processed.
			swipeLayout.setRefreshing(false);

			if (async) {
				Log.i(sTag, "execute in async task");

				// doOnSuccess runs in the background; uiPopulateListView posts its view changes
				// back to the UI thread.
				AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						doOnSuccess(response);

						return null;
					}
				};

				asyncTask.execute();

			} else {
				Log.i(sTag, "execute in sync task");
				doOnSuccess(response);
			}
		}

		@Override
		public void failure(GlanceResponse caught) {
			// Only the spinner is stopped; the list keeps its previous content.
			swipeLayout.setRefreshing(false);

		}
	}

}
