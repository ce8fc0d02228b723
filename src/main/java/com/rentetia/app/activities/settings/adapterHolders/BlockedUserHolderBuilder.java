/*
 * Builds list rows for blocked users from a single shared instance. inflateComponents finds the
 * row's name, picture and unblock button. init fills the name and picture from the model.
 * setEventsHandlersVolatile routes the button to this builder and tags it with the user id. On a
 * tap, onClick passes that id to the blocked users list's unblock. The context lives in a static
 * field that is overwritten on every instance() call, so onClick uses the most recent caller's
 * context.
 */
package com.rentetia.app.activities.settings.adapterHolders;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.HolderBuilder;
import com.rentetia.app.activities.settings.BlockedUsersListActivity;
import com.rentetia.app.models.BlockedUser;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;

public class BlockedUserHolderBuilder extends HolderBuilder<BlockedUserHolderBuilder.BlockedUserdHolder, BlockedUser> implements View.OnClickListener {

    private static BlockedUserHolderBuilder sINSTANCE = null;
    private static Context mCtx;

    /**
     * Replaces the stored context even when the instance already exists.
     */
    public static BlockedUserHolderBuilder instance(Context ctx) {
        mCtx = ctx;
        // The builder is created on the first call and reused afterwards.
        sINSTANCE = (sINSTANCE == null) ? new BlockedUserHolderBuilder() : sINSTANCE;
        return sINSTANCE;
    }

    private BlockedUserHolderBuilder() {

    }

    @Override
    protected void inflateComponents(BlockedUserdHolder holder, View v) {
        holder.friendNameTv = (TextView) v.findViewById(R.id.blockedUserName);
        holder.friendImgIv = (ImageView) v.findViewById(R.id.blockedUserImg);
        holder.glanceButton = (Button) v.findViewById(R.id.unblockFriendBtn);
    }

    @Override
    protected void reset() {
        // Removes this row's click listener from its button.
        mHolder.glanceButton.setOnClickListener(null);
    }

    @Override
    protected void init(BlockedUser model) {
        mHolder.friendNameTv.setText(model.name);
        ApplicationContext.imagesManager().injectProfilePicInImage(model.id, GlanceImagesManager.ImageSize.IMG_60x60, mHolder.friendImgIv);
    }

    @Override
    protected void setEventsHandlersVolatile() {
        mHolder.glanceButton.setOnClickListener(this);
        // Because one listener serves every row, the user id travels on the button itself and
        // onClick reads it back from there.
        mHolder.glanceButton.setTag(R.string.pk_tag, mModel.id);
    }

    @Override
    public void onClick(View v) {
        String pk = (String) v.getTag(R.string.pk_tag);
        // Does nothing unless the last context passed to instance() is the blocked users list
        // activity.
        if(mCtx == null || !(mCtx instanceof BlockedUsersListActivity)) {
            return;
        }
        ((BlockedUsersListActivity)mCtx).unblock(pk);
    }

    public static class BlockedUserdHolder {
        public ImageView friendImgIv;
        public TextView friendNameTv;
        public Button glanceButton;
    }
}
