/*
 * Fetches the users who liked a post through the "postlike.list" API action and reports the
 * outcome as a result code. Callers set mPostId and mUserId before run(). On success the callback
 * replaces mPostLikesFriendsList with the extracted elements and sets
 * POST_LIKES_FRIENDS_RETRIEVED. A failed call or an empty response sets
 * POST_LIKES_FRIENDS_NOT_RETRIEVED instead.
 */
package com.rentetia.app.activities.guestbook.behaviours;

import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.activities.generic.GlanceBehaviour;
import com.rentetia.app.activities.guestbook.PostLikeDetailActivity;
import com.rentetia.app.models.PostLikeFriend;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class PostLikesBehaviour extends GlanceBehaviour<PostLikeDetailActivity>{

	/**
	 * Result codes handed to setResult by the callback, so the hosting activity can tell whether
	 * mPostLikesFriendsList was refreshed.
	 */
	public final static int POST_LIKES_FRIENDS_RETRIEVED=0, POST_LIKES_FRIENDS_NOT_RETRIEVED=1; 

	/**
	 * Both ids are read only when apiCallPostLikes builds its parameters, so they must be assigned
	 * before run().
	 */
	public String mPostId;
	public String mUserId;
	
	public ArrayList<PostLikeFriend> mPostLikesFriendsList;
	private final String sTag = "PostLikesBehaviour";
	
	
	
	public PostLikesBehaviour(PostLikeDetailActivity glanceFragmentActivityContext) {
		super(glanceFragmentActivityContext);
		mPostLikesFriendsList = new ArrayList<PostLikeFriend>();
	}
	
	@Override
	public void run() {
		apiCallPostLikes();
	}
	
	public void apiCallPostLikes() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("post_id", mPostId);
		params.put("user_id", mUserId);
		ApplicationContext.api(getBehaviourContext()).requestAction("postlike.list", params, new PostLikesCB());
		
	}
	
	
	private class PostLikesCB extends RentetiaCallBack {
		public PostLikesCB() {
			super(PostLikesBehaviour.this.getBehaviourContext(), true, true);
		}
		@Override
		public void success(GlanceResponse glanceResponse) {
			LinkedHashMap<String, PostLikeFriend> likesList = ApplicationContext.cgpool().extractElementsFrom(glanceResponse, PostLikeFriend.class);
			// An empty extraction counts as not retrieved and returns early, so the previous list
			// is kept.
			if(likesList.values().size() == 0) {
				setResult(POST_LIKES_FRIENDS_NOT_RETRIEVED);
				return;
			}
			// The LinkedHashMap keeps insertion order, so the list follows the order of the
			// response.
			mPostLikesFriendsList = new ArrayList<PostLikeFriend>(likesList.values());
			setResult(POST_LIKES_FRIENDS_RETRIEVED);
		}
		
		@Override
		public void failure(GlanceResponse glanceResponse) {
			setResult(POST_LIKES_FRIENDS_NOT_RETRIEVED);
		}
	}
}
