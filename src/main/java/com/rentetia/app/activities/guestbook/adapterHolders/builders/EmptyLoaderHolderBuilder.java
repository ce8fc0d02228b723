/*
 * Builds the placeholder row of the guestbook list. On first inflation it finds the two images and
 * sets the model's drawable as the placeholder background. It then either shows the loading image
 * with a rotation or shows the placeholder. One shared builder is handed out by instance, which
 * also replaces the stored context.
 */
package com.rentetia.app.activities.guestbook.adapterHolders.builders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.rentetia.app.R;
import com.rentetia.app.dto.EmptyLoader;

public class EmptyLoaderHolderBuilder
		extends HolderBuilder<EmptyLoaderHolderBuilder.EmptyLoaderHolder, EmptyLoader> {
	
	private static Context mCtx;
	
	public static class EmptyLoaderHolder {
		public ImageView mEmptyLoader;
		public ImageView mLoadingImage;
	}
	
	private static EmptyLoaderHolderBuilder sINSTANCE;
	
	private EmptyLoaderHolderBuilder() {}
	
	/**
	 * Each call overwrites the static context, even when the existing builder is returned.
	 */
	public static EmptyLoaderHolderBuilder instance(Context ctx) {
		mCtx = ctx;
		
		EmptyLoaderHolderBuilder builder = (sINSTANCE == null) ? new EmptyLoaderHolderBuilder() : sINSTANCE;
		sINSTANCE = builder;
		
		return builder;
	}
	
	/**
	 * build sets mHolder to the holder argument before calling this, so both name the same object.
	 * build calls this only for untagged views, so a recycled row keeps the state set here.
	 */
	@Override
	protected void inflateComponents(EmptyLoaderHolder holder, View v) {
		mHolder.mEmptyLoader = (ImageView) v.findViewById(R.id.emptyLoaderImage);
		mHolder.mLoadingImage = (ImageView) v.findViewById(R.id.loadingImage);
		
		mHolder.mEmptyLoader.setBackground(mModel.drawableImage);
		if (mModel.loading) {
			mHolder.mLoadingImage.setVisibility(View.VISIBLE);
			mHolder.mLoadingImage.animate().rotation(360);
		} else {
			mHolder.mEmptyLoader.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void reset() {
	
	}
	
	@Override
	protected void init(EmptyLoader model) {
	
	}
}
