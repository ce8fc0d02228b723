/*
 * Shows the "people around" badge row. On first inflation it sets up the photo slideshow,
 * registers with CheckInManager, and fills the badge from the pool's PeopleAround entries when Me
 * allows writing. Check-in success redraws the badge and requests "checkin.situation", every
 * second progress tick also sends that request, and expiry hides the badge. The request's callback
 * redraws on success. Rendering picks plural or singular text, rebuilds the slideshow only when
 * the user ids change, and tags the wrapper so a click opens the people list or the discover
 * screen.
 */
package com.rentetia.app.activities.guestbook.adapterHolders.builders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cg.AutoMap;
import com.cg.CGClient;
import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.R;
import com.rentetia.app.activities.discover.DiscoverActivity;
import com.rentetia.app.activities.guestbook.PeopleAroundListActivity;
import com.rentetia.app.gui.utils.IOUtil;
import com.rentetia.app.managers.CheckInManager;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.PeopleAround;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.solberia.lib.widgets.enums.TransformationType;
import com.solberia.lib.widgets.images.SingleSlideView;

import java.util.ArrayList;
import java.util.List;

public class PeopleAroundBadgeHolderBuilder
		extends HolderBuilder<PeopleAroundBadgeHolderBuilder.BadgeHolder, ArrayList<PeopleAround>>
		implements View.OnClickListener, CheckInManager.CheckinListener {
	
	/**
	 * Click targets stored on the wrapper under R.string.onclick_key_tag and read back in onClick.
	 */
	private static final int sOnClickPeopleAroundDetails = 1;
	private static final int sOnClickDiscoverPeople = 2;
	private static Context mCtx;
	
	/**
	 * Static toggle flipped by onCheckinProgress so that only every second tick sends a request.
	 */
	private static boolean sCheckPeopleAround = false;
	/**
	 * Holds the joined user ids of the last slideshow fill; mapOnGUI compares it with the current
	 * ids to decide whether to rebuild the slides.
	 */
	private String mPeopleAroundTag = "";
	
	public static class BadgeHolder {
		
		public FrameLayout mainBadgeWrapper;
		public RelativeLayout peopleAroundContainer;
		public RelativeLayout noPeopleAroundContainer;
		public TextView peopleAroundCounterTextView;
		public SingleSlideView singleSlideView;
	}
	
	private static PeopleAroundBadgeHolderBuilder sINSTANCE;
	
	private PeopleAroundBadgeHolderBuilder() {
	}
	
	public static PeopleAroundBadgeHolderBuilder instance(Context ctx) {
		mCtx = ctx;
		
		PeopleAroundBadgeHolderBuilder builder =
				(sINSTANCE == null) ? new PeopleAroundBadgeHolderBuilder() : sINSTANCE;
		sINSTANCE = builder;
		
		return builder;
	}
	
	@Override
	protected void inflateComponents(BadgeHolder holder, View v) {
		
		holder.mainBadgeWrapper = (FrameLayout) v.findViewById(R.id.peopleAroundFullLayout);
		holder.peopleAroundCounterTextView = (TextView) v.findViewById(R.id.peopleAroundCounterTv);
		holder.noPeopleAroundContainer = (RelativeLayout) v.findViewById(R.id.no_people_around_wrapper);
		holder.peopleAroundContainer = (RelativeLayout) v.findViewById(R.id.people_around_wrapper);
		
		holder.singleSlideView = (SingleSlideView) v.findViewById(R.id.singleSlidePics);
		// Slideshow settings are applied once, on first inflation: photos are drawn as circles,
		// with the unknown-user image shown on error.
		holder.singleSlideView.duration = 2000;
		holder.singleSlideView.active = 3000;
		holder.singleSlideView.transformationType = TransformationType.circle;
		holder.singleSlideView.drawableError = R.drawable.img_unknow_user;
		
		// The badge is filled at inflation only for users who can write; otherwise it waits for a
		// check-in success or a situation response to call mapOnGUI.
		if (Me.getInstance().canIWrite())
			mapOnGUI();
		
		// Registration happens on each fresh inflation, not on recycled rows; the listener
		// callbacks drive all later redraws.
		com.rentetia.app.managers.CheckInManager.util().addListener(this);
	}
	
	@Override
	protected void reset() {
	
	}
	
	@Override
	protected void init(ArrayList<PeopleAround> model) {
	
	}
	
	@Override
	protected void setEventsHandlers() {
		// will be set when map is renderer
	}
	
	private void mapOnGUI() {
		
		// A hidden wrapper is made visible and faded to full opacity over 3000 ms; an already
		// visible wrapper is left unchanged.
		if (mHolder.mainBadgeWrapper.getVisibility() == View.GONE) {
			mHolder.mainBadgeWrapper.setVisibility(View.VISIBLE);
			mHolder.mainBadgeWrapper.animate().alpha(1).setDuration(3000).start();
		}
		
		// The pool is queried again below for the photos and for the click tag, so each step reads
		// its current contents.
		int peopleAroundCount = com.rentetia.app.utils.ApplicationContext.cgpool().find(PeopleAround.class).size();
		
		if (peopleAroundCount > 0) {
			// show build and hide not people around message
			mHolder.peopleAroundContainer.setVisibility(View.VISIBLE);
			mHolder.noPeopleAroundContainer.setVisibility(View.GONE);
			
			String people = "";
			// With 3 people, the plural bold label is formatted with 3 and the plural suffix is
			// appended; with exactly 1, the singular pair is used. injectBoldParams gets the
			// formatted label as its only parameter, and the joined HTML is rendered with
			// Html.fromHtml.
			if (peopleAroundCount > 1) {
				people = mCtx.getString(R.string.GLANCERS_BADGE_LABEL_GLANCER_AROUND_BOLD_PLURAL, peopleAroundCount);
				people = IOUtil.injectBoldParams(mCtx, people, new String[]{people});
				people += (" " + mCtx.getString(R.string.GLANCERS_BADGE_LABEL_GLANCER_AROUND_PLURAL));
			} else {
				people = mCtx.getString(R.string.GLANCERS_BADGE_LABEL_GLANCERS_AROUND_BOLD_SINGULAR, peopleAroundCount);
				people = IOUtil.injectBoldParams(mCtx, people, new String[]{people});
				people += (" " + mCtx.getString(R.string.GLANCERS_BADGE_LABEL_GLANCERS_AROUND_SINGULAR));
			}
			mHolder.peopleAroundCounterTextView.setText(Html.fromHtml(people));
			
			// collect from cgplool the picUrls to add to slide
			String actualTag = "";
			List<String> photosUrl = new ArrayList<>();
			for (PeopleAround pa : com.rentetia.app.utils.ApplicationContext.cgpool().find(PeopleAround.class).values()) {
				
				// Ids are appended without a separator in pool iteration order, so ids 12 and 7
				// give "127". The same ids in a different order give a different tag and trigger a
				// rebuild.
				actualTag += pa.userId;
				
				photosUrl.add(com.rentetia.app.utils.ApplicationContext.imagesManager()
						.getImageRemoteUrl(pa.userId, GlanceImagesManager.ImageSize.IMG_300x300));
				
			}
			
			// The slideshow is cleared and refilled only when the id string has changed, so
			// repeated renders with the same people don't restart it.
			if (!actualTag.equals(mPeopleAroundTag)) {
				mHolder.singleSlideView.clear();
				Log.i("PA", "update adapter :" + actualTag);
				
				final String[] result = new String[photosUrl.size()];
				mHolder.singleSlideView.addSlide(photosUrl.toArray(result));
				mPeopleAroundTag = actualTag;
			}
			
			
			mHolder.peopleAroundContainer.setVisibility(View.VISIBLE);
			
			mHolder.noPeopleAroundContainer.setVisibility(View.GONE);
			
			
		} else {
			mHolder.peopleAroundContainer.setVisibility(View.GONE);
			mHolder.noPeopleAroundContainer.setVisibility(View.VISIBLE);
		}
		
		// Reads the pool size again: 1 (people list) when any entry exists, otherwise 2
		// (discover).
		mHolder.mainBadgeWrapper.setTag(R.string.onclick_key_tag,
				com.rentetia.app.utils.ApplicationContext.cgpool().find(PeopleAround.class).size() > 0 ?
						sOnClickPeopleAroundDetails :
						sOnClickDiscoverPeople);
		
		mHolder.mainBadgeWrapper.setOnClickListener(this);
	}
	
	/**
	 * The redraw and request are posted with runOnUiThread, which needs the stored context to be
	 * an Activity.
	 */
	@Override
	public void onCheckinSuccess(int code) {
		((Activity) mCtx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapOnGUI(); // show badge and people above if any else a
				// "you are all alone" message
				apiCheckinSituation();
			}
		});
	}
	
	@Override
	public void onCheckinFailure(int code) {
	
	}
	
	@Override
	public void onCheckinProgress(int elapsedTime, int duration) {
		// Starting from false, the first tick sets the toggle to true and sends nothing; the
		// second sets it back to false and sends the request, so requests go out on ticks 2, 4, 6
		// and so on.
		sCheckPeopleAround = !sCheckPeopleAround;
		if (!sCheckPeopleAround)
			apiCheckinSituation();
	}
	
	/**
	 * Expiry hides the whole badge on the UI thread; a later mapOnGUI makes it visible again with
	 * the fade.
	 */
	@Override
	public void onCheckinExpire() {
		((Activity) mCtx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHolder.mainBadgeWrapper.setVisibility(View.GONE);
			}
		});
	}
	
	/*
 * API Call to get check in situation
 */
	public void apiCheckinSituation() {
		// Sends "checkin.situation" with no parameters; the callback redraws the badge on success
		// and only logs on failure.
		RentetiaCallBack callBack = new CheckinSituationCallBack(mCtx);
		
		com.rentetia.app.utils.ApplicationContext.api()
				.requestAction("checkin.situation", // get check in situation
						CGClient.NO_PARAMETERS, // no parameters
						callBack, // callback
						true);
	}
	
	@Override
	public void onClick(View v) {
		
		// Unboxed by the switch, so the wrapper must carry this tag; mapOnGUI always sets it
		// before attaching this listener.
		Integer whoClicked = (Integer) v.getTag(R.string.onclick_key_tag);
		Intent i = null;
		
		switch (whoClicked) {
			case sOnClickPeopleAroundDetails:
				i = new Intent(mCtx, PeopleAroundListActivity.class);
				break;
			
			case sOnClickDiscoverPeople:
				i = new Intent(mCtx, DiscoverActivity.class);
				break;
			default:
				break;
		}
		
		mCtx.startActivity(i);
	}
	
	private class CheckinSituationCallBack extends RentetiaCallBack {
		
		/**
		 * Hands the context and an AutoMap for PeopleAround to the base callback, together with
		 * two false flags.
		 */
		public CheckinSituationCallBack(Context context) {
			super(context,
					false,
					false,
					new AutoMap[]{
							new AutoMap(PeopleAround.class)
							
					});
		}
		
		@Override
		public void success(GlanceResponse glanceResponse) {
			// A successful response re-renders the badge from the pool.
			mapOnGUI();
		}
		
		@Override
		public void failure(GlanceResponse glanceResponse) {
			Log.e("CGCallBack", "error retrieving checkin situation");
		}
	}
	
}
