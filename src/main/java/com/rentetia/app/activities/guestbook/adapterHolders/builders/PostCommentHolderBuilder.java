/*
 * Binds a comment row. On first inflation it looks up the profile image and three text views. On
 * every build, init fills them from the PostComment, loading the commenter's 60x60 profile picture
 * and showing a relative time. A single shared builder is returned by instance, which swaps in the
 * new context on each call.
 */
package com.rentetia.app.activities.guestbook.adapterHolders.builders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.gui.components.ProfileImageView;
import com.rentetia.app.models.PostComment;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.time.GlanceTimeUtil;

/*
* This class is responsible for inflating and adding data to a post comment row
*/
public class PostCommentHolderBuilder
		extends HolderBuilder<PostCommentHolderBuilder.PostCommentHolder, PostComment>
		implements View.OnClickListener {
	
	private static Context mCtx;
	
	public static class PostCommentHolder
	{
		public ProfileImageView mImgProfile;
		public TextView mCommentUser;
		public TextView mCommentTime;
		public TextView mCommentText;
	}
	
	private static PostCommentHolderBuilder sINSTANCE;
	
	private PostCommentHolderBuilder() {}
	
	public static PostCommentHolderBuilder instance(Context ctx) {
		mCtx = ctx;
		
		PostCommentHolderBuilder builder = (sINSTANCE == null) ? new PostCommentHolderBuilder() : sINSTANCE;
		sINSTANCE = builder;
		
		return builder;
	}
	
	/**
	 * Only finds views and sets no data here, so recycled rows are bound entirely by init.
	 */
	@Override
	protected void inflateComponents(PostCommentHolder holder, View v) {
		
		holder.mImgProfile = (ProfileImageView) v.findViewById(R.id.commentUserImg);
		holder.mCommentUser = (TextView) v.findViewById(R.id.commentUser);
		holder.mCommentTime = (TextView) v.findViewById(R.id.commentTime);
		holder.mCommentText = (TextView) v.findViewById(R.id.commentText);
	}
	
	@Override
	protected void reset() {}
	
	/**
	 * Runs for new and recycled rows alike. build sets mModel to the same object as model, so the
	 * mixed use of both reads one comment.
	 */
	@Override
	protected void init(PostComment model) {
		
		ApplicationContext.imagesManager().injectProfilePicInImage(model.userComment,
				GlanceImagesManager.ImageSize.IMG_60x60,
				mHolder.mImgProfile);
		mHolder.mCommentUser.setText(mModel.userCommentUsername);
		// A timestamp of -1 shows the literal "pending..."; any other value, read from the
		// timestamp field, becomes a time-ago string through GlanceTimeUtil.
		mHolder.mCommentTime.setText(mModel.getTimestamp() == -1 ? "pending..." : GlanceTimeUtil.getInstance(model.timestamp).timeAgo());
		mHolder.mCommentText.setText(mModel.comment);
	}
	
	/**
	 * Left empty: the class implements the click listener but attaches it to no view here.
	 */
	@Override
	public void onClick(View v) {
		
	}
	
}
