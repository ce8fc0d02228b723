/*
 * Lists the routes of the last check-in except the active one, and lets the user switch to one of
 * them. onCreate builds a full-screen ListView whose RouteChangeAdapter copies the routes from
 * Me's last check-in. Each row is drawn by the shared ChangeRouteHolderBuilder, which fills the
 * badge and tags its button with the route's sequence. A button press sends a "checkin.changeroad"
 * request; on success the callback stores the chosen sequence and the time, persists the check-in,
 * refreshes the guestbook list and closes this activity. The builder keeps its context and the
 * chosen sequence in static fields, which the callback reads when the reply arrives.
 */
package com.rentetia.app.activities.guestbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.guestbook.adapterHolders.builders.HolderBuilder;
import com.rentetia.app.dto.CheckinChannel;
import com.rentetia.app.dto.LastCheckin;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;

import java.util.ArrayList;
import java.util.HashMap;

public class ChangeRouteActivity extends GlanceActionBarFragmentActivity {
    private static final String sTag = "ChangeRouteActivity";
    private ListView mAvailableRoutesList;

    /**
     * Result code that onBackPressed hands back with an empty intent; its value 0 is the same as
     * Activity.RESULT_CANCELED.
     */
    public static int BACK_PRESSED = 0;
    public static int ROUTE_CHANGED = 65;
    public static final int CHECKIN_ROUTE_CHANGED = 70;
    public static final int CHECKIN_ROUTE_CHANGE_ERROR = 456;
    public static final int CHECKIN_ROUTE_SEQUENCE = 457;

    @Override
    public String TAG() {
        return sTag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built in code rather than inflated: a match-parent frame whose only child
        // is the route list.
        FrameLayout main = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(lp);
        mAvailableRoutesList = new ListView(this);
        main.addView(mAvailableRoutesList);

        setContentView(main);
        // The action bar driver has to exist before driver() is called below; the bar is reduced
        // to the title by hiding the logo and the action button.
        mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);
        driver().getTitleTextView().setText(R.string.CHANGE_ROUTE_LABEL_TITLE);
        driver().getLogoImageView().setVisibility(View.GONE);
        driver().getActionButton().setVisibility(View.GONE);
        mAvailableRoutesList.setAdapter(new RouteChangeAdapter());
        // A null divider removes the separator lines between the route badges.
        mAvailableRoutesList.setDivider(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false tells Android not to show an options menu for this activity.
        return false;
    }

    /**
     * Rows are the alternative routes, read once when the adapter is built in onCreate, so later
     * changes to the last check-in show only when the activity is created again.
     */
    private static class RouteChangeAdapter extends BaseAdapter {

        final private ArrayList<LastCheckin.CheckinRoute> mRoutes = new ArrayList<>(Me.getInstance().lastCheckIn().routes);

        public RouteChangeAdapter() {
            // Takes the entry named by activeSequence out of the copy, so the current route is not
            // offered; ArrayList.remove treats a primitive int as a position and an Integer as a
            // value to match.
            mRoutes.remove(Me.getInstance().lastCheckIn().activeSequence);
        }

        @Override
        public int getCount() {
            return mRoutes.size();
        }

        @Override
        public LastCheckin.CheckinRoute getItem(int position) {
            return mRoutes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row goes through the one shared builder, with the parent's context (this
            // activity, since the list was created with it), the recycled view and the
            // change_route_badge layout.
            return ChangeRouteHolderBuilder.instance(parent.getContext()).build(parent, convertView, getItem(position), R.layout.change_route_badge);
        }
    }

    private static class ChangeRouteHolderBuilder extends HolderBuilder<ChangeRouteHolderBuilder.ActiveRouteBadgeHolder, LastCheckin.CheckinRoute> implements View.OnClickListener {

        static private final int dotSize = 10;
        /**
         * Sequence of the most recent change request; the success callback reads it when a reply
         * arrives, so a later click before that reply replaces the value stored.
         */
        private static int sSequenceChosen = -1;

        /**
         * Static context replaced on every instance() call; the click path uses it to send the
         * request, and the callback casts it to ChangeRouteActivity.
         */
        static private Context mCtx;
        static private ChangeRouteHolderBuilder sINSTANCE = null;
        private String mPureTitleChangesNumber;
        private String mPureTitleChangeNumber;
        private String mPureUsedLines;
        private String mPureUsedLine;

        private ChangeRouteHolderBuilder() {
            //void constructor
        }

        /**
         * Returns the one builder, creating it on first use, and always rebinds the static context
         * to the caller's.
         */
        public static ChangeRouteHolderBuilder instance(Context context_) {
            mCtx = context_;
            ChangeRouteHolderBuilder builder;
            /* singleton style instance */
            if (sINSTANCE == null) {
                builder = new ChangeRouteHolderBuilder();
            } else {
                builder = sINSTANCE;
            }
            sINSTANCE = builder;
            return builder;

        }

        @Override
        protected void reset() {
        }

        @Override
        protected void init(LastCheckin.CheckinRoute checkinRoute) {
            // Binding reads mModel rather than the argument; when mModel is null the row's views
            // are left unchanged.
            if (mModel != null) {
                bindCheckinObjectOnUI();
            }
        }

        @Override
        protected void inflateComponents(ActiveRouteBadgeHolder activeRouteBadgeHolder, View view) {
            //inflating subViews
            if (mHolder.relativeMainContent == null) {
                mHolder.relativeMainContent = (RelativeLayout) view.findViewById(R.id.relativeMainContent);
                mHolder.textViewChanges = (TextView) view.findViewById(R.id.labelCheckinTextView);
                mHolder.textViewStartLine = (TextView) view.findViewById(R.id.textViewStartLine);
                mHolder.textViewEndLine = (TextView) view.findViewById(R.id.textViewEndLine);
                mHolder.textViewRouteStart = (TextView) view.findViewById(R.id.textViewRouteStart);
                mHolder.textViewRouteEnd = (TextView) view.findViewById(R.id.textViewRouteEnd);
                mHolder.textViewUsedLines = (TextView) view.findViewById(R.id.usedLinesTextView);
                mHolder.selectedButton = (Button) view.findViewById(R.id.selectRouteButton);
                mHolder.lineView = view.findViewById(R.id.line);
                mHolder.overLineView = view.findViewById(R.id.overline);
                mHolder.dotsLinearLayout = (LinearLayout) view.findViewById(R.id.dotsLinearLayout);
                mPureTitleChangeNumber = mCtx.getString(R.string.ROUTE_LABEL_CHANGEs_COUNT_SINGULAR);
                mPureTitleChangesNumber = mCtx.getString(R.string.ROUTE_LABEL_CHANGES_COUNT_PLURAL);
                mPureUsedLine = mCtx.getString(R.string.ROUTE_LABEL_CHANGING_LINE_TEXT);
                mPureUsedLines = mCtx.getString(R.string.ROUTE_LABEL_CHANGING_LINES_TEXT);
            }
        }

        private void bindCheckinObjectOnUI() {

            mHolder.relativeMainContent.setVisibility(View.VISIBLE);

            mHolder.textViewRouteStart.setText(mModel.start.name);
            mHolder.textViewRouteEnd.setText(mModel.end.name);

            // Needs at least one channel: the first and last channel names label the start and end
            // lines, so a single channel shows the same name on both.
            mHolder.textViewStartLine.setText(mModel.channels.get(0).name);
            mHolder.textViewEndLine.setText(mModel.channels.get(mModel.channels.size() - 1).name);
            // More than one change picks the plural format, and zero or one picks the singular;
            // either receives the count, e.g. 3 changes fill the plural format with 3.
            mHolder.textViewChanges.setText(String.format((mModel.changes.size() > 1 ? mPureTitleChangesNumber : mPureTitleChangeNumber), mModel.changes.size()));

            mHolder.selectedButton.setOnClickListener(this);
            // The route's sequence rides on the button tag, so the single shared onClick can tell
            // which row was pressed.
            mHolder.selectedButton.setTag(R.string.pk_tag, mModel.sequence);
            String lines = "";
            for (CheckinChannel cc : mModel.channels) {
                lines += cc.name + ", ";
            }
            // Cuts the trailing comma and space: channels A and B give "A, B, ", then "A, B", then
            // the plural prefix plus " A, B".
            lines = lines.substring(0, lines.length() - 2);
            lines = ((mModel.channels.size() > 1) ? mPureUsedLines : mPureUsedLine) + " " + lines;
            mHolder.textViewUsedLines.setText(lines);

            /* we bind dots layout only if size of changes is different from actual count */
            if (mModel.changes.size() != mHolder.dotsLinearLayout.getChildCount() && mModel.changes.size() > 1) {
                // Dots are rebuilt from scratch; with zero or one change the dot layout is left as
                // it was.
                mHolder.dotsLinearLayout.removeAllViews();
                mHolder.dotsLinearLayout.setWeightSum(mModel.changes.size());
                for (LastCheckin.CheckinLocation location : mModel.changes) {
                    View dot = new View(mCtx);
                    // 10 dp converted to pixels for this display; at density 2.0 each dot is 20 px
                    // square with 40 px margins on each side.
                    int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dotSize, mCtx.getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthHeight, widthHeight);
                    lp.rightMargin = 2 * widthHeight;
                    lp.leftMargin = 2 * widthHeight;
                    dot.setLayoutParams(lp);
                    dot.setBackgroundResource(R.drawable.circular_shape_gray_background);
                    mHolder.dotsLinearLayout.addView(dot);
                }
            }
        }

        /* utility subclass to collect result layout inflated views (main component in the case)*/
        public static class ActiveRouteBadgeHolder {
            public RelativeLayout relativeMainContent;
            public TextView textViewChanges;
            public TextView textViewStartLine;
            public TextView textViewEndLine;
            public TextView textViewRouteStart;
            public TextView textViewRouteEnd;
            public TextView textViewUsedLines;
            public Button selectedButton;
            public View lineView;
            public View overLineView;
            public LinearLayout dotsLinearLayout;
        }

        @Override
        public void onClick(View view) {
            // The tag holds the route sequence set in bindCheckinObjectOnUI.
            int sequence = (Integer) view.getTag(R.string.pk_tag);
            apiCallChangeRoad(sequence);
        }

        public void apiCallChangeRoad(int roadSequenceNumber) {
            HashMap<String, String> changeRoadMap = new HashMap<String, String>();
            // The sequence is sent as a decimal string, e.g. 3 becomes "3".
            changeRoadMap.put("sequence", "" + roadSequenceNumber);
            ApplicationContext.api(mCtx).requestAction("checkin.changeroad", changeRoadMap, new CheckinChangeRoadCallback(mCtx));
            // Recorded after the request is issued; success reads it when the reply comes back.
            sSequenceChosen = roadSequenceNumber;
        }

        private static class CheckinChangeRoadCallback extends RentetiaCallBack {

            public CheckinChangeRoadCallback(Context context) {
                super(context, false, false);
            }

            @Override
            public void success(GlanceResponse response) {
                // Order: update the in-memory check-in, persist it, stop the spinner, refresh the
                // guestbook list if its fragment and adapter exist, then close this screen.
                Me.getInstance().lastCheckIn().activeSequence = sSequenceChosen;
                // Seconds since the epoch: the current time in milliseconds divided by 1000.
                Me.getInstance().lastCheckIn().whenHasDone = System.currentTimeMillis() / 1000l;
                ApplicationContext.cgpool().persist(LastCheckin.class);
                ((ChangeRouteActivity) mCtx).driver().stopSpinningProgress();
                if (GuestbookFragment.getInstance() != null && GuestbookFragment.getInstance().guestbookAdpt != null) {
                    GuestbookFragment.getInstance().guestbookAdpt.notifyDataSetChanged();
                }
                ((ChangeRouteActivity) mCtx).finish();
            }

            @Override
            public void failure(GlanceResponse caught) {
                // Failure only logs, and the screen stays open.
                Log.e(sTag, "errore sul cambio percorso da gestire");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The caller gets BACK_PRESSED with an empty intent before the activity closes.
        Intent intent = new Intent();
        setResult(ChangeRouteActivity.BACK_PRESSED, intent);
        finish();
    }
}
