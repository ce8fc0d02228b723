/*
 * Feeds a list whose rows mix fixed leading rows with posts, comments, loaders and load-more rows.
 * On the main host the leading rows are the check-in, active-route and people-around badges; on a
 * profile page they are a single profile header. Each item's getType code is mapped by
 * rowTypes.getIndexFrom to a view type, and getView hands the row to the matching shared holder
 * builder. The builders also get the params map, which carries the Postable listener and, on a
 * profile page, the selected user. mDiscriminatorSet records where the leading rows sit, so
 * firstPost and firstFreePosition can skip them, and refill adds those rows once before appending
 * posts.
 */
package com.rentetia.app.activities.guestbook.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.rentetia.app.R;
import com.rentetia.app.activities.friends.ProfileActivity;
import com.rentetia.app.activities.friends.adapterHolders.ProfileHolderBuilder;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.ActiveRouteHolderBuilder;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.ActivityHoldBuilder;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.DoCheckinHolderBuilder;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.EmptyLoaderHolderBuilder;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.LoadMoreRowHolderBuilder;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.PeopleAroundBadgeHolderBuilder;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.PostCommentHolderBuilder;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.PostHolderBuilder;
import com.rentetia.app.activities.guestbook.interfaces.Postable;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.dto.EmptyLoader;
import com.rentetia.app.dto.IGuestbookObj;
import com.rentetia.app.dto.LoadMore;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.City;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.PeopleAround;
import com.rentetia.app.models.Post;
import com.rentetia.app.models.PostComment;
import com.rentetia.app.utils.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class GuestbookAdapter extends BaseAdapter {

    /**
     * Items in display order: leading rows first, then whatever refill and callers add.
     */
    public List<IGuestbookObj> mObjectList = new ArrayList<IGuestbookObj>();
    /**
     * Shared with the holder builders and keyed by the constants below.
     */
    public HashMap<Integer, Object> params = new HashMap<Integer, Object>();
    /**
     * Holds the list positions of the leading rows; only its size is read, as the number of rows
     * before the first post.
     */
    public TreeSet mDiscriminatorSet = new TreeSet();


    private Context mContext;
    public static final int POSTABLE_LISTENER_KEY = 100;
    public static final int USER_SELECTED_MANAGER_KEY = 102;
    /**
     * Stays null outside ProfileActivity and is only passed to the profile header builder.
     */
    private ProfileActivity.WHOSE mWhose = null;


    public GuestbookAdapter(Context ctx, Postable l) {
        mContext = ctx;
        params.put(GuestbookAdapter.POSTABLE_LISTENER_KEY, l);

        if (mContext instanceof ProfileActivity) {
            GlanceUser userSelected = ((ProfileActivity) mContext).mUserTarget;

            params.put(USER_SELECTED_MANAGER_KEY, userSelected);


            // Viewing one's own profile gives MINE, a user found in the GlanceUser pool gives
            // FRIEND, and anyone else gives UKNOWN.
            if (Me.getInstance().current().userId.equals(userSelected.userId)) mWhose = ProfileActivity.WHOSE.MINE;
            else if (ApplicationContext.cgpool().find(GlanceUser.class).get(userSelected.userId) != null)
                mWhose = ProfileActivity.WHOSE.FRIEND;
            else mWhose = ProfileActivity.WHOSE.UKNOWN;
        }
    }


    @Override
    public int getCount() {
        return mObjectList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the enum index, not the raw type code. Code 10 gives 6 (ACTIVITY_TYPE), and a
        // Twitter post's code 5 gives 1, which getView draws with the post builder.
        return rowTypes.getIndexFrom(mObjectList.get(position).getType());
    }

    @Override
    public Object getItem(int i) {
        return mObjectList.get(i);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Eleven view types, matching the 0 to 10 range that getItemViewType can return.
        return rowTypes.values().length;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        int type = getItemViewType(position);
        View v;
        if (type == rowTypes.DOCHECKIN_BADGE_TYPE.ordinal()) {
            // Uses the first City the pool yields, or null when the pool holds none.
            City city = ApplicationContext.cgpool().find(City.class).values().iterator().hasNext() ? ApplicationContext.cgpool().find(City.class).values().iterator().next() : null;
            v = DoCheckinHolderBuilder.instance(mContext).build(viewGroup, view, city, R.layout.docheckin_badge);
        } else if (type == rowTypes.ACTIVE_ROUTE_BADGE_TYPE.ordinal()) {
            v = ActiveRouteHolderBuilder.instance(mContext).build(viewGroup, view, Me.getInstance().lastCheckIn(), R.layout.active_route_badge);
        } else if (type == rowTypes.PEOPLE_AROUND_BADGE_TYPE.ordinal()) {
            ArrayList<PeopleAround> peopleAroundList = new ArrayList<PeopleAround>(ApplicationContext.cgpool().find(PeopleAround.class).values());
            v = PeopleAroundBadgeHolderBuilder.instance(mContext).build(viewGroup, view, peopleAroundList, R.layout.people_around_badge, params);
        } else if (type == rowTypes.ACTIVITY_TYPE.ordinal()) {
            v = ActivityHoldBuilder.instance(mContext).build(viewGroup, view, (Post) getItem(position), R.layout.row_activity, params);
        } else if (type == rowTypes.HEADER_PROFILE_TYPE.ordinal()) {
            // The header row ignores its list item and binds the selected user from params, which
            // is only set when the context is a ProfileActivity.
            v = ProfileHolderBuilder.instance(mContext, mWhose).build(viewGroup, view, (GlanceUser) params.get(GuestbookAdapter.USER_SELECTED_MANAGER_KEY), R.layout.relative_top_header_profile, params);
        } else if (type == rowTypes.POST_COMMENT_TYPE.ordinal()) {
            v = PostCommentHolderBuilder.instance(mContext).build(viewGroup, view, (PostComment) getItem(position), R.layout.row_comment, params);
        } else if (type == rowTypes.EMPTY_LOADER_ROW.ordinal()) {
            v = EmptyLoaderHolderBuilder.instance(mContext).build(viewGroup, view, (EmptyLoader) getItem(position), R.layout.row_empty_loader, params);
        } else if (type == rowTypes.LOAD_MORE_ROW.ordinal()) {
            v = LoadMoreRowHolderBuilder.instance(mContext).build(viewGroup, view, (LoadMore) getItem(position), R.layout.row_load_more);
        } else {
            // POST NORMAL
            v = PostHolderBuilder.instance(mContext).build(viewGroup, view, (Post) getItem(position), R.layout.row_post, params);
        }

        return v;


    }


    public static enum rowTypes {
        POST_TYPE(0), POST_TWITTER(5), POST_FACEBOOK(6), ACTIVE_ROUTE_BADGE_TYPE(2),
        PEOPLE_AROUND_BADGE_TYPE(3), DOCHECKIN_BADGE_TYPE(4), ACTIVITY_TYPE(10), HEADER_PROFILE_TYPE(11), POST_COMMENT_TYPE(12), EMPTY_LOADER_ROW(13), LOAD_MORE_ROW(14);

        /**
         * The code an item's getType must return to be drawn as this row type.
         */
        private int type = 0;

        rowTypes(int t) {
            this.type = t;
        }

        /**
         * Linear scan. When no constant matches, it returns POST_TYPE's index, so the row is drawn
         * as a plain post.
         */
        public static int getIndexFrom(int type) {
            // Counting along values() gives the same number as ordinal, because values() follows
            // declaration order.
            int index = 0;
            for (rowTypes t : values()) {
                if (t.type == type) return index;
                else index++;
            }
            return POST_TYPE.ordinal();
        }

    }

    /**
     * Returns the first item after the leading rows, cast to whatever the caller expects, or null
     * when there is no such item; with three badges and five items it returns item 3.
     */
    public <E> E firstPost() {
        if (mObjectList.size() > mDiscriminatorSet.size()) {
            return (E) getItem(mDiscriminatorSet.size());
        } else return null;
    }

    /**
     * The position right after the leading rows, where a new first post goes.
     */
    public int firstFreePosition() {
        return mDiscriminatorSet.size();
    }

    public void refill(List<? extends IGuestbookObj> posts) {
        // The badges are added only while mDiscriminatorSet is empty, so repeated refills add them
        // once. firstPost and firstFreePosition assume they sit at positions 0, 1 and 2, which
        // holds when the list is empty at the first call.
        if (mContext instanceof MainHostActivity && mDiscriminatorSet.size() == 0) {
            mDiscriminatorSet.clear();

            Post badge_docheckin = new Post();
            badge_docheckin.asBadge = true;
            badge_docheckin.type = rowTypes.DOCHECKIN_BADGE_TYPE.type;
            mObjectList.add(badge_docheckin);
            mDiscriminatorSet.add(mObjectList.size() - 1);

            Post badge_activeCheckin = new Post();
            badge_activeCheckin.asBadge = true;
            badge_activeCheckin.type = rowTypes.ACTIVE_ROUTE_BADGE_TYPE.type;

            Post badge_peopleAround = new Post();
            badge_peopleAround.asBadge = true;
            badge_peopleAround.type = rowTypes.PEOPLE_AROUND_BADGE_TYPE.type;

            mObjectList.add(badge_activeCheckin);
            mDiscriminatorSet.add(mObjectList.size() - 1);
            mObjectList.add(badge_peopleAround);
            mDiscriminatorSet.add(mObjectList.size() - 1);
        }

        // A profile page gets a single header row instead, under the same add-once rule.
        if (mContext instanceof ProfileActivity && mDiscriminatorSet.size() == 0) {
            mDiscriminatorSet.clear();

            Post badge_header = new Post();
            badge_header.asBadge = true;
            badge_header.type = rowTypes.HEADER_PROFILE_TYPE.type;
            mObjectList.add(badge_header);
            mDiscriminatorSet.add(mObjectList.size() - 1);

        }


        // Posts are appended when no post is listed yet, or when the incoming batch is non-empty
        // and its last timestamp differs from the last listed item's. A batch that ends at the
        // same timestamp as the current list is dropped and the list is not notified.
        if (firstPost() == null || (firstPost() != null && posts.size() != 0 && mObjectList.get(mObjectList.size() - 1).getTimestamp() != posts.get(posts.size() - 1).getTimestamp())) {
            mObjectList.addAll(posts);
            notifyDataSetChanged();
        }
    }
}
