package com.rentetia.app.managers;

import android.content.Context;

import com.cg.AutoMap;
import com.cg.utils.IAsyncCallBack;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.guestbook.GuestbookFragment;
import com.rentetia.app.activities.guestbook.PostDetailActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.models.Post;
import com.rentetia.app.models.PostLike;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps a reference to the global list of posts and handles the like / unlike
 * actions on them.
 */
public class PostLikesManager {
    /**
     * Created on the first Instance() call and reused after that.
     */
    private static PostLikesManager INSTANCE;

    private Context mContext;
    /**
     * Static and shared. It is loaded from the pool once, unless setPostMap replaces it. Posts are
     * changed in place, so persist() on success stores the new counts.
     */
    private static LinkedHashMap<String, Post> sPostsMapReference = null;
    private static String sTAG = "PostLikesManager";
    private IAsyncCallBack<GlanceResponse> callBack = null;
    /**
     * Holds "postId-userId" keys of likes still waiting for the server, so a second tap on the
     * same post is ignored.
     */
    private List<String> likeActionsMap = new ArrayList<String>();
    private Post mTargetPost = null;

    private PostLikesManager(Context ctx, IAsyncCallBack<GlanceResponse>... callbacks) {
        this.mContext = ctx;
        if (callbacks.length > 0)
            this.callBack = callbacks[0];
    }

    /**
     * The class is a singleton, and the paradigm's instantiation has been
     * changed to avoid default constructor's instanciation
     * 
     * @param ctx
     * @param callback This value pass through this funtion in order to pull
     *            out the process to the activity context ?
     * @return the shared instance
     */
    public static PostLikesManager Instance(Context ctx, IAsyncCallBack<GlanceResponse>... callback) {
        // The context and, if one is passed, the callback are replaced on every call. Replies to
        // requests already in flight refresh and notify the latest caller. With no callback
        // argument, the previous callback stays.
        if (INSTANCE == null) {
            INSTANCE = new PostLikesManager(ctx, callback);
        }
        INSTANCE.mContext = ctx;
        if (callback.length > 0)
            INSTANCE.callBack = callback[0];
        if (sPostsMapReference == null)
            sPostsMapReference = ApplicationContext.cgpool().find(Post.class);
        return INSTANCE;
    }

    /**
     * Used to detach the list of post from an external context to this minimal
     * context. Then when another activity or asyncTask persist the well formed
     * collection got from applicationcontext, the current referenced list in
     * this context is automatically refresh
     * 
     * @param map
     */

    public void setPostMap(LinkedHashMap<String, Post> map) {
        PostLikesManager.sPostsMapReference = map;
    }

    /**
     * @params decodedkey decoded key index 0 : postId 1 : userId
     * @return the targeted post
     */
    private Post targetPost(String... decodedkey) {

        // Reuses the cached post when the same ids are asked for again.
        if (mTargetPost != null && (decodedkey.length > 0 && mTargetPost.userId == decodedkey[1]
                && mTargetPost.postId == decodedkey[0])) {
            return mTargetPost;
        }
        // retrieve the post response
        PostLikesManager.this.mTargetPost = sPostsMapReference
                .get(decodedkey[1] + "-" + decodedkey[2]);
        PostLikesManager.this.mTargetPost = (mTargetPost == null) ? sPostsMapReference
                .get(decodedkey[1] + "-" + decodedkey[0]) : mTargetPost;
        return PostLikesManager.this.mTargetPost;
    }

    public void apiCallPostLikes() {
        ApplicationContext.api(mContext).requestAction("postlike.index", null, new PostOwnLikesCB());
    }

    /**
     * Whole API CALL and workflow for the manager
     * 
     * @param postId post String pk of the post
     */
    public void apiPostLike(String postId) {
        String[] decodedKey = Post.decodePK(postId);

        // skip if a like action on this post is still pending
        if (!likeActionsMap.contains(decodedKey[0] + "-" + decodedKey[1])) {
            likeActionsMap.add(decodedKey[0] + "-" + decodedKey[1]);
            // Only ilikeit == 1 counts as liked; any other value sends an insert.
            if (targetPost(decodedKey).ilikeit == 1) {
                apiCallPostLikeDelete();
            } else {
                apiCallPostLikeInsert();
            }
        }
    }

    /**
     * Update the local data before send the api insert call
     */
    private void apiCallPostLikeInsert() {
        // The local count changes and the list is redrawn before the request is sent. The failure
        // callback undoes this, so likes 4 becomes 5 and goes back to 4 on failure.
        Post postTarget = mTargetPost;
        postTarget.likes++;
        postTarget.ilikeit = 1;

        HashMap<String, String> params = new HashMap<String, String>();
        // Sends a JSON object whose authorId is the post's userId.
        params.put("postlike", "{\"postId\":\"" + mTargetPost.postId + "\",\"authorId\":\""
                + mTargetPost.userId + "\"}");
        refreshListView();
        ApplicationContext.api(mContext).requestAction("postlike.insert", params,
                new PostLikeInsertCB(postTarget));
    }

    /**
     * Update the local data before send the api delete call
     */
    private void apiCallPostLikeDelete() {
        Post postTarget = mTargetPost;
        postTarget.likes--;
        postTarget.ilikeit = 0;
        refreshListView();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("postlike", "{\"postId\":\"" + postTarget.postId + "\",\"authorId\":\""
                + postTarget.userId + "\"}");
        ApplicationContext.api(mContext).requestAction("postlike.delete", params,
                new PostLikeDeleteCB(postTarget));
    }

    /**
     * TODO after checking which fragment / activity (so the unique instance)
     * use the PostLikeadapter to link with the view (listview) call his method
     * notifyDataSetchange to refresh the view
     */
    private void refreshListView() {
        // Only the adapter for the screen behind mContext is notified; other contexts redraw
        // nothing.
        if (mContext instanceof MainHostActivity) {
            if (GuestbookFragment.getInstance() != null
                    && GuestbookFragment.getInstance().guestbookAdpt != null) {
                GuestbookFragment.getInstance().guestbookAdpt.notifyDataSetChanged();
            }
        }
        if (mContext instanceof ProfileActivity) {
            ProfileActivity profile = ((ProfileActivity) mContext);
            profile.mGuestbookAdpt.notifyDataSetChanged();
        }
        if (mContext instanceof PostDetailActivity) {
            PostDetailActivity detail = ((PostDetailActivity) mContext);
            detail.mGuestbookAdpt.notifyDataSetChanged();
        }
    }

    /**
     * Fire the callback pull out to other reference (if the reference is not
     * found the function is not launch)
     * 
     * @param object
     * @param success
     */
    private void pullOut(GlanceResponse object, boolean success) {
        // With no callback the outcome only shows through the list refresh. Failure passes null,
        // not a throwable.
        if (callBack != null) {
            if (success) {
                callBack.success(object);
            } else {
                callBack.failure(null);
            }
        }
    }

    /**
     * CallBack based on api postlike.index
     */
    class PostOwnLikesCB extends RentetiaCallBack {

        public PostOwnLikesCB() {
            // The postlike.index reply is mapped into PostLike entries before success runs.
            super(mContext, false, false, new AutoMap[] {
                new AutoMap(PostLike.class)
            });
        }

        @Override
        public void success(GlanceResponse data) {
            refreshListView();
            pullOut(data, true);
        }

        @Override
        public void failure(GlanceResponse data) {
            pullOut(data, false);
        }
    }

    /**
     * CallBack based on api postlike.insert
     */
    class PostLikeInsertCB extends RentetiaCallBack {

        /** The post this reply belongs to, which may no longer be the one tapped last. */
        private final Post mPost;

        public PostLikeInsertCB(Post post) {
            super(mContext, false, false, new AutoMap[] {});
            mPost = post;
        }

        @Override
        public void success(GlanceResponse data) {
            // Persisted only after the server confirms, so the stored pool keeps confirmed state.
            ApplicationContext.cgpool().persist(Post.class);
            refreshListView();
            pullOut(data, true);
            // Removing the key lets the post be toggled again.
            likeActionsMap.remove(mPost.postId + "-" + mPost.userId);
        }

        /**
         * revert the local like in case of fail
         */
        @Override
        public void failure(GlanceResponse data) {
            mPost.ilikeit = 0;
            mPost.likes--;
            refreshListView();
            pullOut(data, false);
            likeActionsMap.remove(mPost.postId + "-" + mPost.userId);
        }

    }

    /**
     * CallBack based on api postlike.delete
     */
    class PostLikeDeleteCB extends RentetiaCallBack {

        /** The post this reply belongs to, which may no longer be the one tapped last. */
        private final Post mPost;

        public PostLikeDeleteCB(Post post) {
            super(mContext, false, false, new AutoMap[] {});
            mPost = post;
        }

        @Override
        public void success(GlanceResponse data) {
            ApplicationContext.cgpool().persist(Post.class);
            refreshListView();
            pullOut(data, true);
            likeActionsMap.remove(mPost.postId + "-" + mPost.userId);

        }

        /**
         * revert the local unlike in case of fail
         */
        @Override
        public void failure(GlanceResponse data) {
            mPost.ilikeit = 1;
            mPost.likes++;
            pullOut(data, false);
            likeActionsMap.remove(mPost.postId + "-" + mPost.userId);
        }

    }
}
