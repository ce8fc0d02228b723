/*
 * Shows one guestbook post with its comments and lets the user add new comments. The post is
 * looked up in the local pool by its decoded key, or rebuilt from a notification extra, and is
 * fetched with "post.index" when neither gives a post; comments are then requested with
 * "postcomment.list". mPostsSelected holds the rows: the Post at index 0, an optional LoadMore row
 * at index 1, then comments, and it is handed to the adapter through refill after each batch.
 * Fetched comments wait in mCommentsLineUp and move into the rows a page at a time. A new comment
 * shows at once as a placeholder, which the insert reply either completes with a timestamp or
 * removes.
 */
package com.rentetia.app.activities.guestbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.guestbook.adapters.GuestbookAdapter;
import com.rentetia.app.activities.guestbook.interfaces.Postable;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.dto.EmptyLoader;
import com.rentetia.app.dto.IGuestbookObj;
import com.rentetia.app.dto.LoadMore;
import com.rentetia.app.managers.Me;
import com.rentetia.app.managers.PostLikesManager;
import com.rentetia.app.models.NotificationInnerPost;
import com.rentetia.app.models.Post;
import com.rentetia.app.models.PostComment;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.GUIUtils;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PostDetailActivity extends GlanceActionBarFragmentActivity implements Postable {

	/**
	 * Row index just after the post at index 0; while the LoadMore row sits here, comments start
	 * one row later.
	 */
	public final static int INDEX_FIRST_COMMENT = 1;
	/**
	 * Number of queued comments moved into the visible rows by each pullOutMoreComments call.
	 */
	public final static int SIZE_PAGE = 7;
	public static final String REQUEST_POST_DATA="request_post_data";
	/**
	 * Decoded key parts: pool lookups join part 1 with part 2, then part 1 with part 0, and
	 * post.index sends part 0 as post_id and part 1 as user_id.
	 */
	private String[] mPostPrimaryKeyDecoded;
	/**
	 * Click listener whose every click calls apiCallCommentsList again.
	 */
	public LoadMoreEventHandler loadMoreEventHandler = new LoadMoreEventHandler();
	private ListView mListView;
	/**
	 * True while a LoadMore row occupies INDEX_FIRST_COMMENT, which pushes the first comment to
	 * index 2.
	 */
	private boolean mShowMoreActive = false;
	public GuestbookAdapter mGuestbookAdpt;

	/**
	* UI fields
	*/
	private EditText editTextMessage;
	
	/**
	* get the PK tag from the input
	*/
	private String sKey="";
	private String sInputKey="";

	private static final boolean sSHOW = true, sHIDE = false;
	
	/**
	 * getPostSelected casts index 0 to Post, so any other row type must go after it.
	 */
	private ArrayList<IGuestbookObj> mPostsSelected = new ArrayList<IGuestbookObj>();

	 /**
	  * Comments received but not yet shown; each new batch goes, reversed, in front of the entries
	  * still waiting, and pullOutMoreComments takes its page from the end.
	  */
	 LinkedHashMap<String, PostComment> mCommentsLineUp = new LinkedHashMap<String, PostComment>();

	 
	/**
	 * Holds only the selected post under its key, and is given to PostLikesManager after
	 * post.index succeeds.
	 */
	private LinkedHashMap<String, Post> mMapPostForLikesManager=new LinkedHashMap<String, Post>();
	
	/**
	 * Built from a NotificationInnerPost extra; it supplies the key when no pk_tag extra is given,
	 * and it becomes row 0 while the server copy is fetched.
	 */
	Post mPostrecostructionFromNotification=null;

	private ImageButton mSendButton;

	
	@Override
	public String TAG() {
		return "PostDetailActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sKey = getResources().getString(R.string.pk_tag);
		sInputKey = getResources().getString(R.string.input_object);
		// The pk_tag extra wins; the notification's extended key is used only when that extra is
		// absent.
		String targetPostPK=null;
		
		//get the Post from a notification
		if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey(sInputKey))
			mPostrecostructionFromNotification=((NotificationInnerPost)getIntent().getExtras()
															.get(sInputKey)).toPost();
		
		//read the PK:
		if(getIntent().getExtras().containsKey(sKey))
			targetPostPK=getIntent().getStringExtra(sKey);
		
		//read the PK from the notification:
		if(targetPostPK==null && mPostrecostructionFromNotification!=null)
			targetPostPK=mPostrecostructionFromNotification.getExtendedPK();

		if(targetPostPK!=null){
			mPostPrimaryKeyDecoded=Post.decodePK(targetPostPK);
			// The first lookup joins key parts 1 and 2, the second joins parts 1 and 0; if both
			// miss, the list is emptied so getPostSelected returns null and onAttachedToWindow
			// fetches the post.
			if(mPostsSelected.size()==0){
				mPostsSelected.add(ApplicationContext.cgpool()
						.find(Post.class).get(mPostPrimaryKeyDecoded[1]+"-"+mPostPrimaryKeyDecoded[2]));
				
				//not found: fall back to the alternative key
				if(mPostsSelected.get(0)==null){
					mPostsSelected.clear();
					mPostsSelected.add(ApplicationContext.cgpool()
							.find(Post.class).get(mPostPrimaryKeyDecoded[1]+"-"+mPostPrimaryKeyDecoded[0]));
					if(mPostsSelected.get(0)==null)
						mPostsSelected.clear();
				}
			}
		}
			
		
		setContentView(R.layout.activity_post_detail);
		mListView = (ListView) findViewById(R.id.postDetailListView);
		

		//this is the header, set the property of actionbar property:
		mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mActionBarDriver.getActionButton().setVisibility(View.GONE);
		mActionBarDriver.getLogoImageView().setVisibility(View.GONE);
		mActionBarDriver.getTitleTextView().setText("Post");
		mListView.setAdapter(mGuestbookAdpt = new GuestbookAdapter(this,this));

		mSendButton			= (ImageButton) findViewById(R.id.btnSendMsg);
		editTextMessage		= (EditText) 	findViewById(R.id.editTextMessage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	
	
	 @Override
	    public void onAttachedToWindow() {
	        super.onAttachedToWindow();
	        
	        
			//post not available locally: retrieve it from the server
			if(getPostSelected()==null){
				// The spinner runs until the comment callback or a failure stops it; a
				// notification post becomes row 0 so apiCallPostIndex can read its ids when the
				// decoded key is empty.
				mActionBarDriver.startSpinnigProgress();
				//case from notification
				if(mPostrecostructionFromNotification!=null)
					mPostsSelected.add(mPostrecostructionFromNotification);
				apiCallPostIndex();
			}else{
				// A local post is shown at once with a loader row after it; CommentsRetrieveCB
				// drops the last row if its type is 13.
				mPostsSelected.add(new EmptyLoader(getResources().getDrawable(R.drawable.white_loader), true));
				mGuestbookAdpt.refill(mPostsSelected);
				mGuestbookAdpt.notifyDataSetChanged();
				apiCallCommentsList();
			}
	        
	        
	        //send button: pressed
	        mSendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both checks test for empty text; text made only of spaces is still sent.
					if (editTextMessage.getText().toString().equals("") || editTextMessage.length() == 0) {
						//tell user to type in something...
					} else {
						//invoke INSERT API for inserting into cloud
						callApiInsertComment(editTextMessage.getText().toString());
						ApplicationContext.mylogEvent("UI_DO_addComment");
						//then clear the view
						editTextMessage.getText().clear();
						// Jumps to the last row, where the placeholder for the new comment was
						// just appended.
						mListView.setSelection(mGuestbookAdpt.getCount() - 1);
					}
				}
			});
	        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {
					// The author's username fades in over 200 ms once the post row has scrolled
					// off the top, and fades out when it is back.
					if(firstVisibleItem != 0) {
						mActionBarDriver.getTitleTextView().setText(getPostSelected().username);
						mActionBarDriver.getTitleTextView().animate().alpha(1).setDuration(200);
					}
					else {
						mActionBarDriver.getTitleTextView().animate().alpha(0).setDuration(200);
					}
					
				}
			});
	 }
	

	/**
	 * Walks the rows from the end down to index 1 and returns the last PostComment whose text
	 * matches; index 0, the post, is never checked, and null comes back when nothing matches.
	 */
	private PostComment getCommentBy(String commentText) {
		int reverseIterator = mPostsSelected.size()-1;
		
		while (reverseIterator > 0) {
			if (mPostsSelected.get(reverseIterator) instanceof PostComment) {
				PostComment commentRebuild = (PostComment)mPostsSelected.get(reverseIterator);
				if (commentRebuild.comment.equals(commentText)) {
					return commentRebuild;
				}
				else
					reverseIterator--;
			}
			else 
				reverseIterator--;
			
		}
		return null;
	}


	private Post getPostSelected(){return mPostsSelected.size()>0?(Post)mPostsSelected.get(0):null; }

	/**
	 * Gives 1 normally and 2 while the LoadMore row is present.
	 */
	private int getIndexFirstComment(){return mShowMoreActive?INDEX_FIRST_COMMENT+1:INDEX_FIRST_COMMENT;}
	
	/**
	 * With true, inserts the LoadMore row at index 1 unless it is already shown; with false,
	 * removes index 1 only if it holds a LoadMore, so repeated calls change nothing.
	 */
	private void removeShowLoadMore(boolean decision) {
		if (decision && !mShowMoreActive) {
			mShowMoreActive = decision;
			mPostsSelected.add(INDEX_FIRST_COMMENT
					, new LoadMore(getResources().getString(R.string.POST_SINGLE_BUTTON_PREV_COMMENTS) + " ..."));
		}
		else if (!decision && mPostsSelected.size()>1 && mPostsSelected.get(INDEX_FIRST_COMMENT) != null
				&& mPostsSelected.get(INDEX_FIRST_COMMENT) instanceof LoadMore) {
			mShowMoreActive = false;
			mPostsSelected.remove(INDEX_FIRST_COMMENT);
		}
	}


	private ArrayList<IGuestbookObj> pullOutMoreComments() {
		ArrayList<IGuestbookObj> commentsList = new ArrayList<IGuestbookObj>();
        int index = 0;
        // The loop reads a copy so entries can be removed from mCommentsLineUp while iterating.
        LinkedHashMap<String, PostComment> lineupClone = new LinkedHashMap<String, PostComment>(mCommentsLineUp);
        // Example: with 20 queued this is 13, so entries 13 to 19 move and 13 stay; with 4 queued
        // it is -3 and all 4 move.
        int startPulloutIndex = lineupClone.size()-SIZE_PAGE;

        for (Map.Entry<String, PostComment> postCommentRow : lineupClone.entrySet()) {

            if (index < startPulloutIndex)
                 index++;
            else {
            	commentsList.add(postCommentRow.getValue());
                mCommentsLineUp.remove(postCommentRow.getKey());
                index++;
            }
        }
        // When at most SIZE_PAGE entries remain, they are put in front of this page and the
        // LoadMore row is removed; otherwise it is shown.
        if (mCommentsLineUp.size() <= SIZE_PAGE) {
            commentsList.addAll(0, new ArrayList<PostComment>(mCommentsLineUp.values()));
            removeShowLoadMore(false);
        }
        else 
        	removeShowLoadMore(true);        
		
        // Inserted after the post and any LoadMore row, so the page comes before the comments
        // already on screen.
        mPostsSelected.addAll(mShowMoreActive?INDEX_FIRST_COMMENT+1:INDEX_FIRST_COMMENT
                                                                         , commentsList);
		
		return commentsList;
	}



	public void apiCallPostIndex() {
		HashMap<String, String> params = new HashMap<String, String>();
		// With an empty decoded key the ids come from row 0, the post rebuilt from the
		// notification.
		params.put("post_id", mPostPrimaryKeyDecoded.length==0?((Post)mPostsSelected.get(0)).postId:mPostPrimaryKeyDecoded[0]);
		params.put("user_id", mPostPrimaryKeyDecoded.length==0?((Post) mPostsSelected.get(0)).userId:mPostPrimaryKeyDecoded[1]);
        ApplicationContext.api().requestAction("post.index", params, new RentetiaCallBack(this, true, false){

            @Override
            public void success(GlanceResponse response) {
            		//UPDATE	 FIRST POST:
            		HashMap<String, Post> postMap=ApplicationContext.cgpool().extractElementsFrom(response, Post.class);
                    // The rows are replaced by the posts in the response, so the notification copy
                    // and any loader row go; the first value becomes the selected post.
                    mPostsSelected=new ArrayList<IGuestbookObj>(postMap.values());
            		//UPDATE THE LIKES LINE, in case
                    mMapPostForLikesManager.put(getPostSelected().getPK(),getPostSelected());
                    PostLikesManager.Instance(PostDetailActivity.this).setPostMap(mMapPostForLikesManager);
            		//CHAIN CALL TO RETRIEVE COMMENTS:
            		apiCallCommentsList();
            }

			@Override
			public void failure(GlanceResponse responseline) {
				mActionBarDriver.stopSpinningProgress();
			}
        });
    }
	/**
	 * last_timestamp is the timestamp of the first comment row, or "0" when that row is missing or
	 * not a PostComment. Example: rows [post, LoadMore, comment] send the timestamp of index 2.
	 */
	public void apiCallCommentsList() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("post_id", ((Post) mPostsSelected.get(0)).postId);
		params.put("user_id", ((Post) mPostsSelected.get(0)).userId);
		params.put("last_timestamp", mPostsSelected.size()>1
								&& mPostsSelected.get(getIndexFirstComment()) instanceof PostComment
                                        ?""+((PostComment) mPostsSelected.get(
                                                    getIndexFirstComment())).getTimestamp()
                                        :"0");
        ApplicationContext.api().requestAction("postcomment.list", params, new CommentsRetrieveCB(this));
    }

	
	/**
	 * Shows the comment at once, with timestamp -1 until the insert reply sets the real value. The
	 * comment count is raised locally; a failed insert takes both back.
	 */
	public  void callApiInsertComment(String newComment) {
		PostComment postCommentInserted = new PostComment();
		postCommentInserted.postId = getPostSelected().postId;
		postCommentInserted.userId = getPostSelected().userId;
		postCommentInserted.userComment = Me.getInstance().current().userId;
		postCommentInserted.userCommentUsername = Me.getInstance().current().name;
		postCommentInserted.comment = newComment;
		postCommentInserted.timestamp = -1;
		//ADD PLACEHOLDER RECORD:
		mPostsSelected.add(postCommentInserted);
		getPostSelected().comments++;
		// The placeholder goes into the adapter's own list as well as mPostsSelected, and failure
		// removes it from both.
		mGuestbookAdpt.mObjectList.add(postCommentInserted);
		mGuestbookAdpt.notifyDataSetChanged();
		//prepare API CALL
		HashMap<String, String> paramsRoot = new HashMap<String, String>();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("postId",getPostSelected().postId);
		params.put("text", newComment);
		params.put("authorId", getPostSelected().userId);
		// The three fields become one JSON string under "postcomment"; HTML escaping is off, so
		// characters such as < and & are sent as typed.
		paramsRoot.put("postcomment",new GsonBuilder().disableHtmlEscaping().create().toJson(params));
		//and invoke API
		ApplicationContext.api().requestAction("postcomment.insert", paramsRoot,new PostCommentInsertRetrieverCallback(this, postCommentInserted),false);
	}
    
	/**
	 * CALL BACK - COMMENTS INSERTED RESPONSE "POST"
	 *
	 */
	private class PostCommentInsertRetrieverCallback extends RentetiaCallBack{

		/** The placeholder row shown for this comment until the server answers. */
		private final PostComment mPending;

		/**
		 * Keeps the exact placeholder object so a failure removes that row even when another
		 * comment has the same text.
		 */
		public PostCommentInsertRetrieverCallback(Context context, PostComment pending) { super(context, false, false); mPending = pending; }

            @Override
            public void success(GlanceResponse glanceResponse) {
				ApplicationContext.mylogEvent("UX_SUCCESS_addComment");
				//set timestamp for inserted comment, the latest in the list
				JsonElement internalData=
						glanceResponse.getData().getAsJsonObject().get("data");
				// Success finds the row by the returned text through getCommentBy, not through
				// mPending; with repeated texts the last matching row gets the timestamp.
				PostComment pendingPostComment= getCommentBy(//field "comment":
						internalData.getAsJsonObject().get("comment").getAsString());
				//get the field "timestamp" for the newly inserted comment
				pendingPostComment.timestamp=
						internalData.getAsJsonObject().get("timestamp").getAsLong();
				mGuestbookAdpt.notifyDataSetChanged();
            }

			@Override
			public void failure(GlanceResponse caught) {
				ApplicationContext.mylogEvent("UX_FAILURE_addComment");
				// The comment was not saved: its placeholder and the raised count go, and the user is told.
				mPostsSelected.remove(mPending);
				mGuestbookAdpt.mObjectList.remove(mPending);
				getPostSelected().comments--;
				mGuestbookAdpt.notifyDataSetChanged();
				GUIUtils.showGlanceToast(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT, PostDetailActivity.this);
			}

    }
	
    /**
     * CALL BACK - COMMENTS RETRIEVED
     *
     */
    private class CommentsRetrieveCB extends RentetiaCallBack {
        public CommentsRetrieveCB(Context context) {
            super(context, true, false);
        }

        @Override
        public void success(GlanceResponse response) {
        	LinkedHashMap<String, PostComment> postCommentsList = new LinkedHashMap<String, PostComment>();
			
				postCommentsList=ApplicationContext.cgpool().extractElementsFrom(response, PostComment.class);
        	
        	// Keys and values are copied and reversed in step, so each key stays paired with its
        	// own comment. Example: a response A, B, C is rearranged as C, B, A.
        	ArrayList<PostComment> commentListTemp = new ArrayList<PostComment>(postCommentsList.values());
		    ArrayList<String> keys = new ArrayList<String>(postCommentsList.keySet());
		    Collections.reverse(commentListTemp);
		    Collections.reverse(keys);

			LinkedHashMap<String, PostComment> postCommentsListArranged = new LinkedHashMap<String, PostComment>();
            int index = 0;
            for (String key : keys) {
                postCommentsListArranged.put(key, commentListTemp.get(index));
                index++;
            }
            // Queued entries go after the new batch; a key already in the batch keeps its position
            // and takes the queued object.
            postCommentsListArranged.putAll(PostDetailActivity.this.mCommentsLineUp);
            PostDetailActivity.this.mCommentsLineUp=postCommentsListArranged;

            //drop the trailing loader row (type 13)
            if (mGuestbookAdpt.mObjectList.size() > 0 && ((IGuestbookObj)mGuestbookAdpt.getItem(mGuestbookAdpt.mObjectList.size()-1)).getType() == 13) {
            	// The loader row leaves both lists so their indexes stay aligned before the page
            	// is inserted.
            	mGuestbookAdpt.mObjectList.remove(mGuestbookAdpt.mObjectList.size()-1);
            	mPostsSelected.remove(mPostsSelected.size()-1);
            }
            
            pullOutMoreComments();

            // The adapter list is cleared and refilled from mPostsSelected, which now holds the
            // new page and any LoadMore row.
            mGuestbookAdpt.mObjectList.clear();
            
            mGuestbookAdpt.refill(mPostsSelected);

            mGuestbookAdpt.notifyDataSetChanged();
            mActionBarDriver.stopSpinningProgress();
        }

		@Override
		public void failure(GlanceResponse caught) {
			mActionBarDriver.stopSpinningProgress();
		}

    }
	
	@Override
	public void postLike(String postToLikePk) {
		PostLikesManager.Instance(this).apiPostLike(postToLikePk);
	}

	@Override
	public void postReport(String postPk) {

	}
    
    public class LoadMoreEventHandler implements  View.OnClickListener {
    	@Override
        public void onClick(View v) {
    		apiCallCommentsList();
        }
    }

	    @Override
	    public void onBackPressed() {
			// Without a main pager activity it opens MainHostActivity before finishing; otherwise
			// it refreshes the guestbook list and persists the Post pool so changes such as the
			// comment count appear there.
			if (ApplicationContext.mainPagerActivity == null) {
				startActivity(new Intent(this, MainHostActivity.class));
				finish();
			}
			else {
				if (GuestbookFragment.getInstance()!=null &&GuestbookFragment.getInstance().guestbookAdpt != null) {
					GuestbookFragment.getInstance().guestbookAdpt.notifyDataSetChanged();
					ApplicationContext.cgpool().persist(Post.class);
				}
				finish();
			}
	    }
}
