/*
 * Shows the users who liked a post, one row each with the liker's name and a rounded 60x60 picture
 * loaded through Picasso. Each row view keeps a ChannelFriendHolder in its tag, so reused views
 * skip the findViewById lookups.
 */
package com.rentetia.app.activities.guestbook.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.gui.utils.trasformations.PicassoRoundTransform;
import com.rentetia.app.models.PostLikeFriend;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PostLikesFriendsAdapter extends ArrayAdapter<PostLikeFriend> implements Filterable {

	// Member Variables ////////////////////////////////////////////////////////

	private List<PostLikeFriend> mChannelFriendsList;
	private Context mContext;
	private Filter mFilter;
	private GlanceImagesManager mImagesManager = null;


	// Lifecycle ///////////////////////////////////////////////////////////////

	public PostLikesFriendsAdapter(List<PostLikeFriend> friendsList, Context ctx) {
		super(ctx, R.layout.row_post_like_friend, friendsList);
		// The same list is given to ArrayAdapter and kept here; getCount, getItem and getView read
		// this reference directly.
		mChannelFriendsList = friendsList;
		mContext = ctx;
        // A separate images manager instance, used here only to build picture URLs.
        mImagesManager = new GlanceImagesManager();
	}


	// ListAdapter methods /////////////////////////////////////////////////////

	@Override
	public int getCount() {
        return mChannelFriendsList.size();
    }

	@Override
	public PostLikeFriend getItem(int position) {
		return mChannelFriendsList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// This fresh holder is used only when a new row is inflated; a reused row replaces it with
		// the one stored in its tag.
		ChannelFriendHolder holder = new ChannelFriendHolder();


		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_post_like_friend, parent, false);

            TextView friendNameTv = (TextView) v.findViewById(R.id.postLikeFriendName);
            ImageView friendImgIv = (ImageView) v.findViewById(R.id.postLikeFriendImg);

            holder.postLikeFriendNameView = friendNameTv;
            holder.postLikeFriendImageView = friendImgIv;
			v.setTag(holder);

		} else {
			holder = (ChannelFriendHolder) v.getTag();
		}

        PostLikeFriend friend = mChannelFriendsList.get(position);
		holder.postLikeFriendNameView.setText(friend.userLikedUsername);
        // The URL is built from userLiked, the liker's id, at the 60x60 size.
        String imgUrl = mImagesManager.getImageRemoteUrl(friend.userLiked, GlanceImagesManager.ImageSize.IMG_60x60);

        // The unknown-user image shows while loading and on error, and each load gets a new
        // rounding transformation.
        Picasso.with(mContext)
                .load(imgUrl)
                .placeholder(R.drawable.img_unknow_user)
                .error(R.drawable.img_unknow_user)
                .transform(new PicassoRoundTransform(60, 0))
                .into(holder.postLikeFriendImageView);


		return v;
	}

	private static class ChannelFriendHolder {
        public ImageView postLikeFriendImageView;
        public TextView postLikeFriendNameView;
	}
}
