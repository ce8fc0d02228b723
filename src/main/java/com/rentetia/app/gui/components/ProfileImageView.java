/*
 * An ImageView that opens ProfileActivity for a liked friend when tapped. Both constructors
 * register the view as its own click listener. profileOf stores the PostLikeFriend that onClick
 * reads; picOf only stores a user id.
 */
package com.rentetia.app.gui.components;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.rentetia.app.R;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.PostLikeFriend;

public class ProfileImageView extends ImageView implements View.OnClickListener {

    // user it's talking about
    private String mUserId;

    // if it's for liked profile
    private PostLikeFriend friend;

	public ProfileImageView(Context context, AttributeSet atts) {
        super(context, atts);
        setOnClickListener(this);
    }

	public ProfileImageView(Context context) {
        super(context);

        setOnClickListener(this);

	}

    @Override
    public void onClick(View v) {
        // Taps do nothing until profileOf has been given a friend whose userId is non-null.
        if(friend!=null)
            if(friend.userId!=null) {
                Intent fap = new Intent(getContext(), ProfileActivity.class);
                // The profile screen receives a GlanceUser built from the friend's id and liked
                // username, with an empty surname, under the input_object string key.
                GlanceUser gu = new GlanceUser();
                gu.userId = friend.userId;
                gu.name = friend.userLikedUsername;
                gu.surname = "";
                fap.putExtra(getResources().getString(R.string.input_object), gu);
                getContext().startActivity(fap);
            }
    }

    public void picOf(String userId) {
        mUserId = userId;
    }

    public void profileOf(PostLikeFriend plf) {
        friend = plf;
    }
}
