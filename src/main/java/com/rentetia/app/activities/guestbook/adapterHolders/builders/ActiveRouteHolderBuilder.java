/*
 * Drives the active-route badge of the guestbook. A single shared builder finds the badge views
 * once, registers itself with CheckInManager and fills the views from the user's last check-in.
 * Check-in events then update the UI: progress updates recompute a width in pixels that colors the
 * change dots and stretches the over-line, an executed check-in rebinds and fades the badge in,
 * and expiry hides it. The static context comes from the latest instance call and is used for
 * resources, activity launches and UI-thread posting; release drops both the context and the
 * builder.
 */
package com.rentetia.app.activities.guestbook.adapterHolders.builders;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.guestbook.ChangeRouteActivity;
import com.rentetia.app.activities.guestbook.GuestbookFragment;
import com.rentetia.app.dto.LastCheckin;
import com.rentetia.app.managers.CheckInManager;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.time.GlanceTimeUtil;
import com.solberia.lib.business.utility.Teacher;

public class ActiveRouteHolderBuilder extends HolderBuilder<ActiveRouteHolderBuilder.ActiveRouteBadgeHolder, LastCheckin> implements
		View.OnClickListener, CheckInManager.CheckinListener {

	/**
	 * Shared by every caller of instance; once release clears it, the next instance call creates a
	 * fresh builder.
	 */
	private static ActiveRouteHolderBuilder sINSTANCE;
	private static Context mCtx;
	/**
	 * Dot edge in dp, converted to pixels when the dots are built and then used for width, height
	 * and margins.
	 */
	private static final int dotSize = 10;

	/**
	 * Progress along the line in pixels, recomputed by onCheckinProgress and read by
	 * drawCheckinProgressBar; it starts at 1, so a draw before any progress scales the over-line
	 * by 1.
	 */
	private int mProgresswidth = 1;

	private ActiveRouteHolderBuilder() {
	}

	/**
	 * Each call replaces the shared context even when the instance already exists, so later
	 * resource lookups and casts to Activity use the most recent caller.
	 */
	public static ActiveRouteHolderBuilder instance(Context ctx) {
		mCtx = ctx;
		return sINSTANCE = sINSTANCE == null ? new ActiveRouteHolderBuilder()
				: sINSTANCE;
	}

	/**
	 * The screen ctx is destroyed: if the builder still draws there, it stops hearing check-in
	 * events and is dropped with that screen and its views. A newer screen that built its badge
	 * since keeps it.
	 */
	public static void release(Context ctx) {
		if (sINSTANCE != null && mCtx == ctx) {
			CheckInManager.util().removeListener(sINSTANCE);
			sINSTANCE = null;
			mCtx = null;
		}
	}

	@Override
	protected void reset() {
	}

	@Override
	protected void init(LastCheckin model) {
		// With no model there is nothing to bind; otherwise the bind reloads the model from Me and
		// does not use the argument.
		if (mModel != null) {
			bindCheckinObjectOnUI();
		}
	}

	@Override
	protected void inflateComponents(ActiveRouteBadgeHolder holder, View v) {

		// Lookups and listener registration run only while mHolder has no main content, so a
		// repeated call neither finds the views again nor adds this builder to CheckInManager a
		// second time.
		if (mHolder.relativeMainContent == null) {

			mHolder.relativeMainContent = (RelativeLayout) v
					.findViewById(R.id.relativeMainContent);
			mHolder.textViewStartLine = (TextView) v
					.findViewById(R.id.textViewStartLine);
			mHolder.textViewEndLine = (TextView) v
					.findViewById(R.id.textViewEndLine);
			mHolder.textViewRouteStart = (TextView) v
					.findViewById(R.id.textViewRouteStart);
			mHolder.textViewRouteEnd = (TextView) v
					.findViewById(R.id.textViewRouteEnd);
			mHolder.textViewLastUpdate = (TextView) v
					.findViewById(R.id.textViewLastUpdate);
			mHolder.changeRouteIcon = (ImageButton) v
					.findViewById(R.id.changeRouteIcon);
			mHolder.lineView = v.findViewById(R.id.line);
			mHolder.overLineView = v.findViewById(R.id.overline);
			mHolder.closeButtonIcon = (Button) v
					.findViewById(R.id.closeCheckinIcon);
			mHolder.dotsLinearLayout = (LinearLayout) v
					.findViewById(R.id.dotsLinearLayout);

			mHolder.closeButtonIcon.setOnClickListener(this);

			CheckInManager.util().addListener(this);

			// A model already present at inflation is bound straight away and shown fully opaque.
			if (mModel != null) {
				bindCheckinObjectOnUI();
				mHolder.relativeMainContent.setAlpha(1);
			}
		}

	}

	// get check-in object and bind data on UI
	private void bindCheckinObjectOnUI() {
		// Without write access nothing is bound, and the badge keeps whatever state it had.
		if (Me.getInstance().canIWrite()) {
			mModel = Me.getInstance().lastCheckIn();

			String activeRouteLabel = mCtx.getResources().getString(
					R.string.CHECKIN_BADGE_LABEL_CHECKIN_TIME);
			// activeSequence indexes routes; the start line is the route's first channel and the
			// end line its last, so both lists must be non-empty.
			int activeRoute = mModel.activeSequence;

			mHolder.relativeMainContent.setVisibility(View.VISIBLE);

			mHolder.textViewRouteStart.setText(mModel.routes.get(activeRoute).start.name.toLowerCase());
			mHolder.textViewRouteEnd.setText(mModel.routes.get(activeRoute).end.name.toLowerCase());
			mHolder.textViewStartLine.setText(mModel.routes.get(activeRoute).channels.get(0).name);
			mHolder.textViewEndLine.setText(mModel.routes.get(activeRoute).channels.get(mModel.routes.get(activeRoute).channels.size() - 1).name);
			String time = GlanceTimeUtil.getInstance(mModel.whenHasDone).getTimeFromTimestamp(GlanceTimeUtil.CG_TIME_FORMAT.LONG);
			mHolder.textViewLastUpdate.setText(String.format(activeRouteLabel, time));
			// The change-route icon is offered only when there is another route to switch to.
			mHolder.changeRouteIcon.setVisibility(mModel.routes.size() > 1 ? View.VISIBLE : View.GONE);
			mHolder.changeRouteIcon.setOnClickListener(this);

			// Dots are rebuilt on every bind when the active route has more than one change, giving
			// one dot per change of the route shown.
			mHolder.dotsLinearLayout.removeAllViews();
			if (mModel.routes.get(mModel.activeSequence).changes.size() > 1) {

				mHolder.dotsLinearLayout.setWeightSum(mModel.routes.size());
				for (LastCheckin.CheckinLocation point : mModel.routes.get(mModel.activeSequence).changes) {

					View dot = new View(mCtx);
					// Example: 10 dp at a density of 2.0 gives 20 px dots with 40 px margins on
					// each side.
					final int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dotSize, mCtx.getResources().getDisplayMetrics());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthHeight, widthHeight);
					int distance = 2 * widthHeight;
					lp.rightMargin = distance;
					lp.leftMargin = distance;
					dot.setLayoutParams(lp);
					dot.setBackgroundResource(R.drawable.circular_shape_gray_background);
					mHolder.dotsLinearLayout.addView(dot);
				}
			}

			// Colors the freshly built gray dots against the current progress width.
			drawCheckinProgressBar();

		}
	}

	@Override
	public void onClick(View v) {
		// Only the close button and the change-route icon have this builder as their listener. The
		// icon on a live check-in opens ChangeRouteActivity; the close button, or any click once
		// the check-in has expired, fires the expire event instead. mCtx must be an Activity.
		if(!mModel.isExpire() && v.getId() != mHolder.closeButtonIcon.getId()){
			Intent i = new Intent(mCtx, ChangeRouteActivity.class);
			((Activity)mCtx).startActivity(i);
		}else{
			CheckInManager.util().fire(CHECKIN_EXPIRE_EVENT);
		}

	}

	static class ActiveRouteBadgeHolder {
		public RelativeLayout relativeMainContent;
		public TextView textViewStartLine;
		public TextView textViewEndLine;
		public TextView textViewRouteStart;
		public TextView textViewRouteEnd;
		public TextView textViewLastUpdate;
		public ImageButton changeRouteIcon;
		public View lineView;
		public View overLineView;
		public Button closeButtonIcon;
		public LinearLayout dotsLinearLayout;
	}

	@Override
	public void onCheckinProgress(final int elapsedTime ,final int duration) {

		//ui thread receiver

		((Activity)mCtx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int totalWidth = mHolder.lineView.getWidth();
				// Integer math, and duration must be non-zero. Example: 30 of 120 on a 400 px line
				// gives 100 px.
				mProgresswidth = (elapsedTime * totalWidth) / (duration);
				drawCheckinProgressBar();

				// The lesson fires on each update where progress passes a tenth of the line (100 >
				// 40 in the example) while the guestbook fragment is visible.
				if(mProgresswidth > (totalWidth / 10) && GuestbookFragment.getInstance() != null && GuestbookFragment.getInstance().isVisible )
					Teacher.instance(mCtx).fireLessonKey("wp");

			}
		});
	}

	public void drawCheckinProgressBar() {

		View v;
		int count = mHolder.dotsLinearLayout.getChildCount();
		for (int i = 0; i < count; i++)
		{
			v = mHolder.dotsLinearLayout.getChildAt(i);
			// A dot turns orange once its left edge lies within the progress width; a dot at left
			// 0, as before layout, stays gray.
			if (v.getLeft() <= mProgresswidth && v.getLeft() != 0)
			{
				v.setBackgroundResource(R.drawable.oval_shape_orange);
			} else {
				v.setBackgroundResource(R.drawable.circular_shape_gray_background);
			}
		}

		// Scales the over-line horizontally by the progress value itself over 400 ms, so its drawn
		// width is its base width times mProgresswidth.
		final ViewPropertyAnimator animator = mHolder.overLineView.animate().setDuration(400).scaleX(mProgresswidth);

		animator.setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				animator.cancel();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).start();
	}

	@Override
	public void onCheckinSuccess(int code) {

		// Only an executed check-in rebinds; other codes leave the badge as it is. The 3 s fade
		// starts from whatever alpha the badge has.
		if (code == CheckInManager.CHECKIN_EXECUTED) {
			bindCheckinObjectOnUI();
			mHolder.relativeMainContent.animate().alpha(1).setDuration(3000).start();
		}

	}

	@Override
	public void onCheckinFailure(int code) {}

	@Override
	public void onCheckinExpire() {
		//ui thread receiver
		((Activity)mCtx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Hides the badge and sets its alpha to zero, so a later fade-in in
				// onCheckinSuccess starts from transparent.
				mHolder.relativeMainContent.setVisibility(View.GONE);
				mHolder.relativeMainContent.setAlpha(0);
			}
		});
	}
}
