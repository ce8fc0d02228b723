/*
 * Binds one guestbook post to a recycled row view and routes taps on that row. One shared
 * instance, obtained through instance, keeps its drawables, labels and last context in static
 * fields. inflateComponents fills a PostHolder from the row view. reset clears what an earlier
 * post left on it, and init writes the post's text, counts, images and background.
 * setEventsHandlersVolatile tags the like, comment and like-count views with the post key and an
 * action code, and onClick reads those tags back to call the Postable listener from mParameters or
 * start a detail activity.
 */
package com.rentetia.app.activities.guestbook.adapterHolders.builders;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.guestbook.PostDetailActivity;
import com.rentetia.app.activities.guestbook.PostLikeDetailActivity;
import com.rentetia.app.activities.guestbook.adapters.GuestbookAdapter;
import com.rentetia.app.activities.guestbook.interfaces.Postable;
import com.rentetia.app.gui.components.ProfileImageView;
import com.rentetia.app.gui.utils.trasformations.PicassoRoundTransform;
import com.rentetia.app.models.Post;
import com.rentetia.app.models.PostLikeFriend;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.time.GlanceTimeUtil;
import com.squareup.picasso.Callback;

import java.util.StringTokenizer;

public class PostHolderBuilder extends HolderBuilder<PostHolderBuilder.PostHolder, Post> implements View.OnClickListener {


    /**
     * One rounding transformation, built from the images manager's round60 value, is shared by
     * every profile picture this builder loads.
     */
    private static final PicassoRoundTransform sTransformation = new PicassoRoundTransform(ApplicationContext.imagesManager().round60, 0);
    private static PostHolderBuilder sINSTANCE = null;
    /**
     * Replaced on every instance call, so the instanceof checks in init and
     * setEventsHandlersVolatile and the activities started in onClick use whichever context asked
     * last.
     */
    private static Context mCtx;
    /**
     * Post type codes that equal POST_TWITTER and POST_FACEBOOK in GuestbookAdapter.rowTypes; any
     * other type takes the default branch in init.
     */
    private static final int s_POST_TWITTER = 5;
    private static final int s_POST_FB = 6;
    /**
     * Action codes stored under onclick_key_tag and read back in onClick; they share numbers with
     * the post type codes above but are only compared with each other.
     */
    private static final int sLikeClick = 2;
    private static final int sCommentsDetailClick = 5;
    private static final int sLikeDetailClick = 3;
    private static final int sSignal = 6;


    private static Drawable sLikeDrawable, sUnLikeDrawable;
    private static int sNormalDrawable, sTwitterDrawable, sFBDrawable, sNormalInfoDrawable;
    private static String sSingleComment;
    private static String sMoreComment;
    private static String sLikesLabel;

    private PostHolderBuilder() {
    }

    /**
     * The drawables and labels are loaded only with the first context passed in; later calls just
     * swap mCtx and return the same builder.
     */
    public static PostHolderBuilder instance(Context ctx) {
        mCtx = ctx;
        if (sINSTANCE == null) {
            sINSTANCE = new PostHolderBuilder();
            sLikeDrawable =  mCtx.getResources().getDrawable(R.drawable.icon_like_active);
            sUnLikeDrawable =  mCtx.getResources().getDrawable(R.drawable.icon_like);
            // Both like icons are drawn 10dp square; at density 1.5 that is 15 pixels, with any
            // fraction dropped by the cast. setBounds is needed because setCompoundDrawables,
            // unlike its WithIntrinsicBounds variant, draws with the bounds as already set.
            int wh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mCtx.getResources().getDisplayMetrics());
            sUnLikeDrawable.setBounds(0, 0, wh, wh);
            sLikeDrawable.setBounds(0, 0, wh, wh);

             // These are format patterns that init fills with a count through String.format.
             sSingleComment = ctx.getString(R.string.POST_LABEL_COMMENT_TEXT);
             sMoreComment = ctx.getString(R.string.POST_LABEL_COMMENTS_TEXT);
             sLikesLabel = ctx.getString(R.string.POST_LABEL_LIKES_TEXT);
        }

        return sINSTANCE;
    }

    @Override
    protected void inflateComponents(PostHolder h, View v) {
        h.relativeMainLayout = (RelativeLayout) v.findViewById(R.id.relativeMainPostWrapper);
        h.tvPostOwnerName = (TextView) v.findViewById(R.id.tvPostOwnerName);
        h.tvPostText = (TextView) v.findViewById(R.id.postText);
        h.tvLinename = (TextView) v.findViewById(R.id.tvLineName);
        h.btnLike = (Button) v.findViewById(R.id.btnLike);
        h.btnComment = (Button) v.findViewById(R.id.btnComment);
        h.tvCountLike = (TextView) v.findViewById(R.id.tvCountLike);
        h.tvCountComments = (TextView) v.findViewById(R.id.tvCountComments);
        h.postPhotoAttachment = (ImageView) v.findViewById(R.id.postAttachment);
        h.imageViewProfile = (ProfileImageView) v.findViewById(R.id.imageViewProfile);
        h.tvPostTime = (TextView) v.findViewById(R.id.postTime);
    }


    /**
     * Undoes what init and setEventsHandlersVolatile set on a reused row: background, attachment
     * image and visibility, like icon, post keys and the like-count listener. A post without likes
     * or without an attachment then shows none of the previous post's.
     */
    @Override
    protected void reset() {
        Log.i("BUG" , "DELETE BACKGROUND RESOURCE");
        mHolder.relativeMainLayout.setBackgroundResource(0);
        mHolder.postPhotoAttachment.setImageDrawable(null);
        mHolder.btnLike.setCompoundDrawables(null, null, null, null);
        mHolder.postPhotoAttachment.setVisibility(View.GONE);
        mHolder.btnLike.setTag(R.string.pk_tag, null);
        mHolder.btnComment.setTag(R.string.pk_tag, null);
        mHolder.tvCountLike.setOnClickListener(null);
        mHolder.tvCountLike.setTag(R.string.pk_tag, null);
    }

    @Override
    protected void init(final Post postSelected) {
        mHolder.tvPostOwnerName.setText(postSelected.username);
        mHolder.tvPostText.setText(postSelected.text);
        // Shows the post's timestamp as a relative time string built by GlanceTimeUtil.
        mHolder.tvPostTime.setText(GlanceTimeUtil.getInstance(postSelected.timestamp).timeAgo());

        // Only ilikeit equal to 1 shows the active icon; any other value shows the plain one.
        Drawable drCmp = postSelected.ilikeit == 1 ? sLikeDrawable : sUnLikeDrawable;
        mHolder.btnLike.setCompoundDrawables(drCmp, null, null, null);

        mHolder.tvCountLike.setText(String.format(sLikesLabel, postSelected.likes));
        // Counts above 1 use the plural label, while 0 and 1 use the singular one; 3 comments
        // gives the plural pattern formatted with 3.
        mHolder.tvCountComments.setText(String.format(postSelected.comments > 1 ? sMoreComment : sSingleComment, postSelected.comments));

        String profileUrl;
        final String postContentImageUrl;

        // Every branch of the switch below assigns a real resource, so -1 never reaches
        // setBackgroundResource.
        int backgroundDrawable = -1;
        switch (postSelected.type) {
            case s_POST_TWITTER:
                // Inserts _normal before the last dot of the photo URL, so a name ending in a.jpg
                // becomes a_normal.jpg. photoId must contain a dot, since lastIndexOf would give
                // -1 and substring would throw.
                profileUrl = postSelected.photoId.substring(0,postSelected.photoId.lastIndexOf(".")) + "_normal" + postSelected.photoId.substring(postSelected.photoId.lastIndexOf("."));
                // medias may hold several space-separated URLs; only the first, with :large
                // appended, becomes the attachment, and a null or empty value means no attachment.
                if (postSelected.ext.medias != null && !postSelected.ext.medias.equals("")) {
                    StringTokenizer tkz = new StringTokenizer(postSelected.ext.medias, " ");
                    postContentImageUrl = tkz.nextToken() + ":large";
                } else {
                    postContentImageUrl = null;
                }

                backgroundDrawable = R.drawable.post_wrapper_twitter;
                break;

            case s_POST_FB:
                // replace changes every occurrence of http in the URL; the attachment URL below
                // gets the same treatment.
                profileUrl = postSelected.photoId.replace("http", "https");
                if (postSelected.ext.medias != null && !postSelected.ext.medias.equals(""))
                    postContentImageUrl = new StringTokenizer(postSelected.ext.medias, " ").nextToken().replace("http", "https");
                else postContentImageUrl = null;

                backgroundDrawable = R.drawable.post_wrapper_fb;
                break;
            default:
                profileUrl = ApplicationContext.imagesManager().getImageRemoteUrl(postSelected.userId, GlanceImagesManager.ImageSize.IMG_60x60);

                // The literal none marks a post without an attached photo.
                if (!postSelected.photoId.equals("none"))
                    postContentImageUrl = ApplicationContext.imagesManager().getPostImageRemoteUrl(postSelected.photoId);
                else postContentImageUrl = null;

                // Outside ProfileActivity, the author's id and name are wrapped in a
                // PostLikeFriend and handed to the profile image view; on a profile page this step
                // is skipped.
                if (!(mCtx instanceof ProfileActivity)) {
                    final PostLikeFriend friendPostLike = new PostLikeFriend();
                    friendPostLike.userId = postSelected.userId;
                    friendPostLike.userLikedUsername = postSelected.username;
                    mHolder.imageViewProfile.profileOf(friendPostLike);

                }

                // Only the default branch sets the channel line; the Twitter and Facebook branches
                // do not touch it.
                mHolder.tvLinename.setVisibility(View.VISIBLE);
                mHolder.tvLinename.setText(postSelected.ext.channel);

                // A warning flag on the post picks the info background instead of the normal one.
                if (postSelected.ext.warning) {
                    backgroundDrawable = R.drawable.post_wrapper_info;
                } else {
                    backgroundDrawable = R.drawable.post_wrapper_normal;
                }


                break;
        }

        // The profile picture is always loaded, with the same placeholder while loading and on
        // error, and is rounded by the shared transformation.
        ApplicationContext.imagesManager().injectPicInImageViewImp(mHolder.imageViewProfile, R.drawable.custom_no_image_placeholder, R.drawable.custom_no_image_placeholder, profileUrl, sTransformation);
        if (postContentImageUrl != null) {
            final int finalBackgroundDrawable = backgroundDrawable;
            final PostHolder holder = mHolder;
            // The attachment view is shown only when there is a URL; reset hides it again for the
            // next post.
            mHolder.postPhotoAttachment.setVisibility(View.VISIBLE);
            // The background is applied again once the attachment finishes loading, whether it
            // succeeds or fails, on this row's holder (mHolder may by then hold another row).
            ApplicationContext.imagesManager().injectPicInImageViewImp(mHolder.postPhotoAttachment, R.drawable.img_post_placeholder, R.drawable.img_post_placeholder, postContentImageUrl, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("BUG" , "set BACKGROUND after content load");
                    holder.relativeMainLayout.setBackgroundResource(finalBackgroundDrawable);
                }

                @Override
                public void onError() {
                    Log.i("BUG" , "set BACKGROUND after content load");
                    holder.relativeMainLayout.setBackgroundResource(finalBackgroundDrawable);
                }
            });
        }
        Log.i("BUG" , "set BACKGROUND RESOURCE");
        // The background is also set right away, so the row has it when there is no attachment and
        // before any attachment finishes loading.
        mHolder.relativeMainLayout.setBackgroundResource(backgroundDrawable);
    }

    @Override
    protected void setEventsHandlersVolatile() {

        // The like count opens the likes detail only when there is at least one like. reset
        // removed any earlier listener, so a row with zero likes does not react.
        if (mModel.likes > 0) {
            mHolder.tvCountLike.setOnClickListener(this);
            mHolder.tvCountLike.setTag(R.string.pk_tag, mModel.getExtendedPK());
            mHolder.tvCountLike.setTag(R.string.onclick_key_tag, Integer.valueOf(sLikeDetailClick));
        }

        // The key is tagged on the comment button in every context. Only outside
        // PostDetailActivity does the button also get a click code and a listener, and that
        // listener opens PostDetailActivity.
        mHolder.btnComment.setTag(R.string.pk_tag, mModel.getExtendedPK());
        if (!(mCtx instanceof PostDetailActivity)) {
            mHolder.btnComment.setTag(R.string.onclick_key_tag, Integer.valueOf(sCommentsDetailClick));
            mHolder.btnComment.setOnClickListener(this);
        }

        mHolder.btnLike.setTag(R.string.pk_tag, mModel.getExtendedPK());
        mHolder.btnLike.setTag(R.string.onclick_key_tag, Integer.valueOf(sLikeClick));
        mHolder.btnLike.setOnClickListener(this);

    }

    /**
     * Every view routed here must carry an Integer under onclick_key_tag, because the switch
     * unboxes it. The post key from pk_tag goes either to the Postable listener or, as an extra
     * named by the pk_tag string, to the started activity.
     */
    @Override
    public void onClick(View v) {
        Integer whoClicked = (Integer) v.getTag(R.string.onclick_key_tag);
        String pk = (String) v.getTag(R.string.pk_tag);

        // This is the Postable that GuestbookAdapter stored in its params map under
        // POSTABLE_LISTENER_KEY.
        Postable listener = (Postable) mParameters.get(GuestbookAdapter.POSTABLE_LISTENER_KEY);

        switch (whoClicked) {
            case sLikeClick:
                listener.postLike(pk);
                break;

            case sCommentsDetailClick: {
                Intent i = new Intent(mCtx, PostDetailActivity.class);
                i.putExtra(mCtx.getResources().getString(R.string.pk_tag), pk);
                mCtx.startActivity(i);
                break;
            }

            case sLikeDetailClick: {
                Intent i = new Intent(mCtx, PostLikeDetailActivity.class);
                i.putExtra(mCtx.getResources().getString(R.string.pk_tag), pk);
                mCtx.startActivity(i);
                break;
            }

            case sSignal:
                listener.postReport(pk);
                break;

        }
    }

    /**
     * View references that inflateComponents looks up once per row view, so binding needs no
     * further lookups.
     */
    static public class PostHolder {
        public TextView tvPostOwnerName;
        public TextView tvPostText;
        public Button btnComment, btnLike;
        public TextView tvCountLike;
        public TextView tvCountComments;
        public ImageView postPhotoAttachment;
        public ProfileImageView imageViewProfile;
        public TextView tvPostTime;
        public TextView tvLinename;
        public RelativeLayout relativeMainLayout;
    }
}
