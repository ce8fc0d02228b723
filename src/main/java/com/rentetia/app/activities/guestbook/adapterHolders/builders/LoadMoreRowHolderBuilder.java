/*
 * Builds the "load more" row. On first inflation it finds the message, spinner and wrapper views
 * and sets the model's message. Only when the stored context is a PostDetailActivity does it make
 * the wrapper clickable. A click shows the spinner and forwards the view to that activity's
 * loadMoreEventHandler.
 */
package com.rentetia.app.activities.guestbook.adapterHolders.builders;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.activities.guestbook.PostDetailActivity;
import com.rentetia.app.dto.LoadMore;

public class LoadMoreRowHolderBuilder
		extends HolderBuilder<LoadMoreRowHolderBuilder.LoadMoreRowHolder, LoadMore>
		implements View.OnClickListener {
	
	private static Context mCtx;
	
	public static class LoadMoreRowHolder {
		public TextView textView;
		public ImageView loaderImg;
		public FrameLayout frameMainWrapper;
	}
	
	private static LoadMoreRowHolderBuilder sINSTANCE;
	
	private LoadMoreRowHolderBuilder() {
	}
	
	public static LoadMoreRowHolderBuilder instance(Context ctx) {
		mCtx = ctx;
		
		LoadMoreRowHolderBuilder builder = (sINSTANCE == null) ? new LoadMoreRowHolderBuilder() : sINSTANCE;
		sINSTANCE = builder;
		
		return builder;
	}
	
	@Override
	protected void inflateComponents(LoadMoreRowHolder holder, View v) {
		
		mHolder.textView = (TextView) v.findViewById(R.id.tvLoadMoreMessage);
		mHolder.loaderImg = (ImageView) v.findViewById(R.id.loadingImage);
		mHolder.frameMainWrapper = (FrameLayout) v.findViewById(R.id.main_load_more_wrapper);
		
		mHolder.textView.setText(mModel.messageLoadMore);
		
		// Other contexts get no click listener, which also keeps the cast to PostDetailActivity in
		// onClick valid.
		if (mCtx instanceof PostDetailActivity)
			mHolder.frameMainWrapper.setOnClickListener(this);
	}
	
	@Override
	protected void reset() {
	
	}
	
	@Override
	protected void init(LoadMore model) {
	
	}
	
	@Override
	public void onClick(View v) {
		mHolder.loaderImg.setVisibility(View.VISIBLE);
		// The spinner starts turning to 360 degrees over 1000 ms, and the activity's handler is
		// called right away without waiting for the animation.
		mHolder.loaderImg.animate().rotation(360).setDuration(1000);
		((PostDetailActivity) mCtx).loadMoreEventHandler.onClick(v);
	}
	
}
