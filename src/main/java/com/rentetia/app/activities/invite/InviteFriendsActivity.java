/*
 * Shows an invite screen with one row per GlancerFbFriend, each with an invite button, plus
 * Facebook and WhatsApp invite entries. onCreate first fills the list from the cgpool cache, then
 * creates an InviteManager. The manager's callback feeds success and failure back into
 * onActivityResult, using the response status (or InviteManager.ERROR) as both request and result
 * code. onActivityResult forwards every result to the manager and reloads the adapter from the
 * manager's glancersFbFriends on INITIALIZED or FRIEND_INVITED. The adapter switches between the
 * list header and a no-results panel by list size.
 */
package com.rentetia.app.activities.invite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.utils.IAsyncCallBack;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.managers.InviteManager;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.GlancerFbFriend;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsActivity extends GlanceActionBarFragmentActivity{

	private ListView mFriendsListView;
	private RelativeLayout mInviteFbFriendsLayout;
	private RelativeLayout mInviteWhatsappFriendsLayout;
	
	private RelativeLayout mNoResultsLayout;
	private RelativeLayout mListLayout;
	
	private GlancerFbFriend mGlanceFriendInvited;
	
	private InviteManager mInviteManager;

	
	private final String sTag = "InviteFriendsActivity";
	
	/**
	 * Built once; onCreate restricts it to plain text and the WhatsApp package, and each click
	 * adds the invite text before launching a chooser.
	 */
	private Intent mWaIntent = new Intent(Intent.ACTION_SEND);
	
	private InviteGlanceUserAdapter cgAdapter = null;
	
	/**
	 * Turns manager outcomes into onActivityResult calls so one handler serves both platform
	 * results and manager callbacks; the status is passed as both request and result code.
	 */
	private IAsyncCallBack<GlanceResponse> inviteManagerCallBack = new IAsyncCallBack<GlanceResponse>() {
		@Override
		public void success(GlanceResponse responses) {
			InviteFriendsActivity.this.onActivityResult(responses.getStatus(), responses.getStatus(), null);
		}

		@Override
		public void failure(Throwable err) {
			InviteFriendsActivity.this.onActivityResult(InviteManager.ERROR, InviteManager.ERROR, null);
		}
	};
	
	
	@Override
	public String TAG() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu on this screen.
		return false;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_shower_invite_friends_list);
		
		
		mFriendsListView = (ListView) findViewById(R.id.inviteFriendsListView);
		
		
		mInviteFbFriendsLayout = (RelativeLayout) findViewById(R.id.facebookInviteLayout);
		mInviteWhatsappFriendsLayout = (RelativeLayout) findViewById(R.id.whatsappInviteLayout);
		mNoResultsLayout = (RelativeLayout) findViewById(R.id.noresultWrapper);
		mListLayout = (RelativeLayout) findViewById(R.id.header);
		
		mInviteFbFriendsLayout.setClickable(Boolean.TRUE);
		mInviteWhatsappFriendsLayout.setClickable(Boolean.TRUE);
		
		mWaIntent.setType("text/plain");
		mWaIntent.setPackage("com.whatsapp");
		// The WhatsApp entry is shown only when ApplicationContext.isCallable accepts the
		// package-restricted intent; otherwise it is removed from layout.
		mInviteWhatsappFriendsLayout.setVisibility(ApplicationContext.isCallable(mWaIntent) ? View.VISIBLE : View.GONE );
		
		mInviteFbFriendsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// mInviteManager is read at click time, so its assignment further down in onCreate
				// is already in place when a click arrives.
				mInviteManager.showFbInviteDialog();
			}
		});
		
		mInviteWhatsappFriendsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mWaIntent.putExtra(Intent.EXTRA_TEXT, InviteFriendsActivity.this.getResources().getString(R.string.WHATSAPP_LABEL_INVITE_WHATSAPP));
				startActivity(Intent.createChooser(mWaIntent, "Share with"));
				
			}
		});
		
		
		mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
		mActionBarDriver.getLogoImageView().setVisibility(View.GONE);
		driver().getTitleTextView().setText(R.string.FRIENDS_INVITE_LABEL_TITLE);
		driver().getActionButton().setVisibility(View.GONE);
		
		
		/*
		 *  INVITE MANAGER
		 */
		mInviteManager = new InviteManager(this, inviteManagerCallBack);
		// The adapter is installed with an empty list and then given the cached friends through
		// setList, because only setList runs emptyUIControl to pick the header or the no-results
		// panel.
		mFriendsListView.setAdapter(new InviteGlanceUserAdapter(new ArrayList<GlancerFbFriend>(), this));
		 ((InviteGlanceUserAdapter) mFriendsListView.getAdapter()).setList(new ArrayList<GlancerFbFriend>(ApplicationContext.cgpool().find(GlancerFbFriend.class).values()));
		
		 mInviteManager.setFacebookLoginDialogAutoHandler(true);
		 mInviteManager.init();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The manager sees every result first, including those this activity creates from its own
		// callback, before the list is refreshed.
		mInviteManager.onActivityResult(requestCode, resultCode, data);
		
		try {
			// INITIALIZED and FRIEND_INVITED both swap the list and notify the view. Any exception here is
			// logged and not rethrown.
			if(resultCode == InviteManager.INITIALIZED) {
				((InviteGlanceUserAdapter) mFriendsListView.getAdapter()).setList(new ArrayList<GlancerFbFriend>(mInviteManager.glancersFbFriends.values()));
				((InviteGlanceUserAdapter) mFriendsListView.getAdapter()).notifyDataSetChanged();
			} else if(resultCode == InviteManager.FRIEND_INVITED) {
				((InviteGlanceUserAdapter) mFriendsListView.getAdapter()).setList(new ArrayList<GlancerFbFriend>(mInviteManager.glancersFbFriends.values()));
				((InviteGlanceUserAdapter) mFriendsListView.getAdapter()).notifyDataSetChanged();
			}
		} catch(Exception ex) {
			Log.e(sTag, "problema on behaviour result invito o recupero liste");
		}
	}

		/*
		 * Invite Friends Adapter
		 */
		public class InviteGlanceUserAdapter extends ArrayAdapter<GlancerFbFriend> implements android.view.View.OnClickListener {
	
			/**
			 * setList replaces only this field, while the list given to super stays the first one;
			 * getCount, getItem and getView all read this field, so the displayed rows follow it.
			 */
			private List<GlancerFbFriend> mFriendsList;
			private Context mContext;
			/**
			 * Holds the last row bound in getView and is overwritten on each bind.
			 */
			private GlanceUser friend;
	
			public InviteGlanceUserAdapter(List<GlancerFbFriend> friendsList, Context ctx) {
				super(ctx, R.layout.row_friend, friendsList);
				mFriendsList = friendsList;
				mContext = ctx;
	
			}
	
			/**
			 * Updates the visible panels at once, but the rows redraw only after
			 * notifyDataSetChanged, as onActivityResult calls it.
			 */
			public void setList(List<GlancerFbFriend> mFriendsList) {
				this.mFriendsList = mFriendsList;
				emptyUIControl();
			}
	
			/**
			 * Example: an empty list hides the header layout and shows the no-results panel, and
			 * three friends do the reverse.
			 */
			public void emptyUIControl() {
				if(mFriendsList.size()>0) {
					mListLayout.setVisibility(View.VISIBLE);
					mNoResultsLayout.setVisibility(View.GONE);
				}
				else {
					mListLayout.setVisibility(View.GONE);
					mNoResultsLayout.setVisibility(View.VISIBLE);
				}		
			}
	
			@Override
			public int getCount() {
				return mFriendsList.size();
			}
	
			@Override
			public GlancerFbFriend getItem(int position) {
	
				return mFriendsList.get(position);		
	
			}
	
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
	
	
				View v = convertView;
				// A fresh holder is allocated on every call; for a recycled row it is replaced by
				// the one stored in the row's tag.
				GlanceUserHolder holder = new GlanceUserHolder();
	
				if (convertView == null) {
	
					LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The row layout is inflated here from row_invite_friend, and the layout id
					// given to super is not used by this getView.
					v = vi.inflate(R.layout.row_invite_friend, parent, false);
	
	
					TextView tempTextUser = (TextView) v.findViewById(R.id.friendName);
					ImageView tempImageView = (ImageView) v.findViewById(R.id.friendImg);
					Button tempBtn = (Button) v.findViewById(R.id.inviteBtn);
	
					holder.friendNameView = tempTextUser;
					holder.friendImageView = tempImageView;
					holder.friendInviteBtn = tempBtn;
	
					v.setTag(holder);
	
	
	
				} else {
					// recycled row: reuse the holder stored in its tag
					holder = (GlanceUserHolder) v.getTag();
				}
	
	
				friend = mFriendsList.get(position);
	
	
				holder.friendNameView.setText(friend.name + " " + friend.surname);
				// The button's tag is rewritten on every bind because recycled rows change
				// position, and the one shared onClick reads it back.
				holder.friendInviteBtn.setTag(Integer.valueOf(position));
				holder.friendInviteBtn.setOnClickListener(this); 
	
				ApplicationContext.imagesManager().injectProfilePicInImage(friend.userId, GlanceImagesManager.ImageSize.IMG_60x60, holder.friendImageView);
	
				return v;
			}
	
	
			@Override
			public void onClick(View v) {
				
				// Example: the button bound at position 3 carries tag 3, so mFriendsList.get(3) is
				// invited.
				GlancerFbFriend clickedContact = mFriendsList.get((Integer)v.getTag());
				mInviteManager.inviteFriend(clickedContact);
	
			}

			/**
			 * Caches the three child views of a row so recycled rows skip findViewById.
			 */
			private class GlanceUserHolder {
	
				public TextView friendNameView;
				public ImageView friendImageView;
				public Button friendInviteBtn;
	
			}
		}
	}
