/*
 * Row view for one post comment. It inflates row_comment into itself, fills in the author's name,
 * the comment text and a relative time, and loads the author's 60x60 avatar with Picasso into a
 * ProfileImageView.
 */
package com.rentetia.app.gui.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.models.PostLikeFriend;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.time.GlanceTimeUtil;
import com.squareup.picasso.Picasso;

public class PostComment extends LinearLayout{

	public com.rentetia.app.models.PostComment mSelectedComment;
	
	TextView commentUser,commentText,commentTime;
	ProfileImageView commentUserImg;

	public PostComment(Context context,com.rentetia.app.models.PostComment pc) {
		super(context);
		View.inflate(context, R.layout.row_comment, this);
		commentUser=(TextView) findViewById(R.id.commentUser);
		commentTime=(TextView) findViewById(R.id.commentTime);
		commentText=(TextView) findViewById(R.id.commentText);
		commentUserImg=(ProfileImageView) findViewById(R.id.commentUserImg);
		
		this.mSelectedComment=pc;
		commentUser.setText(mSelectedComment.userCommentUsername);
		commentText.setText(mSelectedComment.comment);
		commentTime.setText(GlanceTimeUtil.getInstance(mSelectedComment.timestamp).timeAgo());
		// The avatar URL is built from the commenter's id turned into a string; the unknown-user
		// drawable shows during loading and stays on failure.
		String imgUrl=new GlanceImagesManager().getImageRemoteUrl(String.valueOf(mSelectedComment.userComment), GlanceImagesManager.ImageSize.IMG_60x60);
		Picasso.with(context)
		.load(imgUrl)
		.placeholder(R.drawable.img_unknow_user)
		.error(R.drawable.img_unknow_user)
		.into(commentUserImg);
		
		// profileOf takes a PostLikeFriend, so the commenter's id and username are copied into a
		// new one.
		PostLikeFriend friendPostLike=new PostLikeFriend();
		friendPostLike.userId=mSelectedComment.userComment;
		friendPostLike.userLikedUsername=mSelectedComment.userCommentUsername;
		commentUserImg.profileOf(friendPostLike);
	}

}
