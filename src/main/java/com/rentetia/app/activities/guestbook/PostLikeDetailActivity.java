/*
 * Lists the friends who liked one post and opens a friend's profile when a row is tapped. onCreate
 * decodes the pk_tag extra, stores its post and user ids in PostLikesBehaviour and calls
 * bootstrap. init starts the behaviour, and onBehaviourResult then either fills the list from the
 * behaviour's friend list or shows the empty-state image and text. Tapping the current user's own
 * row does nothing.
 */
package com.rentetia.app.activities.guestbook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.guestbook.adapters.PostLikesFriendsAdapter;
import com.rentetia.app.activities.guestbook.behaviours.PostLikesBehaviour;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Post;
import com.rentetia.app.models.PostLikeFriend;

public class PostLikeDetailActivity extends GlanceActionBarFragmentActivity{

	/**
	* UI FIELDS:
	*/
	private static final String sTag = "PostLikeDetailActivity";
	private ListView mFriendsLikeListView;
	private PostLikesFriendsAdapter mAdpt;
	
	private String postPrimaryKey;
	/**
	 * Holds the post and user ids set in onCreate and the friend list that the adapter reads after
	 * a successful load.
	 */
	private PostLikesBehaviour mBehaviour=new PostLikesBehaviour(this);
	private ImageView noResultIV;
	private TextView noResultTV;

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_like_detail);
		
		mFriendsLikeListView = (ListView) findViewById(R.id.friendsLikeListView);

		//UI FIELDS
		noResultIV=(ImageView)findViewById(R.id.noDataImage);
		noResultTV=(TextView)findViewById(R.id.txtempty);

		//EXTRACT POST PK
		String key = getResources().getString(R.string.pk_tag);
		// Without the pk_tag extra the activity logs an error and finishes, and bootstrap is never
		// called.
		if (getIntent().getExtras().containsKey(key))
			postPrimaryKey = getIntent().getStringExtra(key);
		else
			postPrimaryKey = null;
		
		if (postPrimaryKey == null) {
			Log.e("PostLikeDetailActivity", "need selectedPost key");
			finish();
		} else {
			String[] postPrimaryKeySplit = Post.decodePK(postPrimaryKey);	
			// Part 0 is the post id and part 1 the user id, the same order apiCallPostIndex uses
			// in PostDetailActivity.
			mBehaviour.mPostId=postPrimaryKeySplit[0];
			mBehaviour.mUserId=postPrimaryKeySplit[1];
			bootstrap();
		}
	}
	@Override
	public void init() {
		driver().getTitleTextView().setText("");
		driver().getLogoImageView().setVisibility(View.GONE);
		// Request code 0; the outcome comes back through onBehaviourResult as a result code.
		behaviour().startBehaviourForResult(0);
	}
	@Override
	public String TAG() {
		return sTag ;
	}
	@Override
	public void attachHandlers(){
		mFriendsLikeListView.setOnItemClickListener(new FriendsRowClickHandler());
		// The row click handler is set before the base class attaches its own handlers.
		super.attachHandlers();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public PostLikesBehaviour behaviour() {
		return mBehaviour;
	}
	@Override
	public void onBehaviourResult(int requestCode, int resultCode, Intent data) {
		super.onBehaviourResult(requestCode, resultCode, data);
		
		//CASE DATA RETRIEVAL SUCCESS:
		if(resultCode==PostLikesBehaviour.POST_LIKES_FRIENDS_RETRIEVED){
			Log.i(TAG(), "post likes friends list retrieved, proceeding populating listview");
			// A new adapter is built from the behaviour's list each time a success result arrives.
			mAdpt =new PostLikesFriendsAdapter(behaviour().mPostLikesFriendsList,getApplicationContext());
			mFriendsLikeListView.setAdapter(mAdpt);
		}
		//CASE EMPTY LIST
		if(resultCode==PostLikesBehaviour.POST_LIKES_FRIENDS_NOT_RETRIEVED){
			//show empty view when the list is empty:
			noResultIV.setVisibility(View.VISIBLE);
			noResultTV.setVisibility(View.VISIBLE);
		}
	}

	private class FriendsRowClickHandler implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Log.i(sTag, "Clicked element in position " + position);
			PostLikeFriend postLikeFriendSelected = (PostLikeFriend)mFriendsLikeListView.getItemAtPosition(position);
			
			// Rows for the current user open nothing; any other row opens ProfileActivity with a
			// GlanceUser built from the like row's id and username, with an empty surname.
			if(!postLikeFriendSelected.userLiked.equals(Me.getInstance().current().userId)){
				Intent intent=new Intent(getBaseContext(),ProfileActivity.class);
				GlanceUser gu=new GlanceUser();
				gu.userId=postLikeFriendSelected.userLiked;
				gu.name=postLikeFriendSelected.userLikedUsername;
				gu.surname="";
				intent.putExtra(getResources().getString(R.string.input_object),gu);
				startActivity(intent);
			}
			}
	}
}
