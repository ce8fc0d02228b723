/*
 * Fills one row of a friend list: inflateComponents stores the row's name and picture views in a
 * GlanceUserHolder, and init writes the user's full name and requests a 60x60 profile picture for
 * that row's holder. One lazily created shared instance serves every caller.
 */
package com.rentetia.app.activities.friends.adapterHolders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.HolderBuilder;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;

public class FriendHolderBuilder extends HolderBuilder<FriendHolderBuilder.GlanceUserHolder,GlanceUser> {

    private static Context mCtx;
    private static FriendHolderBuilder sINSTANCE = null;
    public static class GlanceUserHolder {
        public TextView friendNameView;
        public ImageView friendImageView;
    }
    private FriendHolderBuilder(){}
    /**
     * Each call overwrites the shared static context with ctx, even when the existing instance is
     * returned, so the context from the most recent call is the one kept.
     */
    public static FriendHolderBuilder instance(Context ctx){
        mCtx = ctx;
        sINSTANCE = (sINSTANCE == null) ? new FriendHolderBuilder() : sINSTANCE;
        return sINSTANCE;
    }

    @Override
    protected void inflateComponents(GlanceUserHolder holder, View v) {
        holder.friendNameView = (TextView) v.findViewById(R.id.friendName);
        holder.friendImageView = (ImageView)v.findViewById(R.id.friendImg);
    }

    @Override
    protected void reset() {

    }

    @Override
    protected void init(GlanceUser model) {

        // Name and surname are joined with one space, so "Ann" and "Lee" become "Ann Lee"; a null
        // part is printed as "null" by string concatenation.
        mHolder.friendNameView.setText(model.name+" " +model.surname);
        ApplicationContext.imagesManager().injectProfilePicInImage(model.userId
                , GlanceImagesManager.ImageSize.IMG_60x60
                , mHolder.friendImageView);
    }

}
