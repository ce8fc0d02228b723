/*
 * Shows the do-check-in badge while the user has no write access and shows or hides it as
 * CheckInManager reports check-ins. An executed check-in fades the badge out and hides it, and
 * expiry shows it again with a 3 s fade-in. Clicks go to GuestbookFragment, which reads the
 * CHECKIN tag.
 */
package com.rentetia.app.activities.guestbook.adapterHolders.builders;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.guestbook.GuestbookFragment;
import com.rentetia.app.managers.CheckInManager;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.City;

/**
 * Holder Builder
 * Shows the check-in badge of the GuestbookFragment while the user has no active check-in
 */
public class DoCheckinHolderBuilder extends HolderBuilder<DoCheckinHolderBuilder.DoCheckinHolder, City> implements CheckInManager.CheckinListener {

	private static DoCheckinHolderBuilder sINSTANCE;
	/**
	 * Replaced on every instance call; onCheckinExpire casts it to Activity.
	 */
	private static Context mCtx;

	private DoCheckinHolderBuilder()
	{
	}

	public static DoCheckinHolderBuilder instance(Context ctx)
	{
		mCtx = ctx;
		return sINSTANCE = sINSTANCE == null ? new DoCheckinHolderBuilder() : sINSTANCE;
	}

	@Override
	protected void reset()
	{
		;
	}

	@Override
	protected void init(City model)
	{
		;
	}

	@Override
	protected void inflateComponents(DoCheckinHolder holder, View v)
	{
		holder.mDoCheckinLayout = (RelativeLayout) v.findViewById(R.id.doCheckinBadge);
        holder.checkInCityLabel = (TextView) v.findViewById(R.id.topRow);

        // The badge is revealed here only when nothing is active; otherwise its visibility is left
        // to the layout and to later events.
        if(!Me.getInstance().canIWrite()){
            mHolder.mDoCheckinLayout.animate().alpha(1);
            holder.mDoCheckinLayout.setVisibility(View.VISIBLE);
        }

        // Registered on each inflation; CheckInManager then drives the badge through the callbacks
        // below.
        CheckInManager.util().addListener(this);
	}

	@Override
	protected void setEventsHandlers()
	{
		//add event listeners
		mHolder.mDoCheckinLayout.setTag(R.string.onclick_key_tag, GuestbookFragment.CHECKIN);
		//setting the GuestbookFragment object as OnClikListener
		mHolder.mDoCheckinLayout.setOnClickListener(GuestbookFragment.getInstance());
	}

    @Override
    public void onCheckinSuccess(int code) {

		// Other success codes leave the badge unchanged.
		if(code == CheckInManager.CHECKIN_EXECUTED){
			mHolder.mDoCheckinLayout.animate().alpha(0);
			mHolder.mDoCheckinLayout.setVisibility(View.GONE);
		}

    }

    @Override
    public void onCheckinProgress(int elapsedTime, int totalTime) {}

    @Override
    public void onCheckinFailure(int error) {}

    @Override
    public void onCheckinExpire() {
		//ui thread dispatcher
		((Activity)mCtx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Visibility is restored before the fade so that the alpha animation can be seen.
				mHolder.mDoCheckinLayout.setVisibility(View.VISIBLE);
				mHolder.mDoCheckinLayout.animate().alpha(1).setDuration(3000).start();
			}
		});
    }

    public static class DoCheckinHolder
	{
		public RelativeLayout mDoCheckinLayout;
		public TextView checkInCityLabel;
	}



}
