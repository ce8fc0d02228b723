/*
 * Shows custom-styled long toasts and builds an empty-state panel. Each toast method first calls
 * initComponents, which inflates a new layout and creates a new Toast in the shared static fields.
 * Those fields therefore hold the most recent toast, and hideToast cancels only that one. The int
 * overloads resolve the string resource and delegate to the String versions.
 * createEmptyResultPanel builds its views in code and returns the container hidden.
 */
package com.rentetia.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentetia.app.R;

public class GUIUtils {
	
	/**
	 * Replaced on every show call and read by hideToast.
	 */
	private static Toast mToast;
	private static View mLayout;
	private static TextView mTextView;
	
	/**
	 * Method that initializes all the components needed for a Toast.
	 * 
	 * @param activityHost
	 */
	private static void initComponents(Activity activityHost){
		
		LayoutInflater inflater = activityHost.getLayoutInflater();
		// Inflates custom_toast_layout with the activity's toast_layout_root view as parent.
		// mTextView is taken from this fresh layout, so text set afterwards goes into the new
		// toast.
		mLayout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) activityHost.findViewById(R.id.toast_layout_root));
		mTextView = (TextView) mLayout.findViewById(R.id.toastTextView);
		
		mToast = new Toast(activityHost);
		
	}
	
	public static void showGlanceToast(int stringResourceId, Activity activityHost) {
		showGlanceToast(activityHost.getResources().getString(stringResourceId), activityHost);
	}
	
	public static void showGlanceToast(int stringResourceId, Activity activityHost, int gravity) {
		showGlanceToast(activityHost.getResources().getString(stringResourceId), activityHost, gravity);
	}
	
	/**
	 * Method that build and throws an Toast with the right Glance Design.
	 * The Toast is showed at Bottom
	 * 
	 * @param toastText
	 * @param activityHost
	 */
	public static void showGlanceToast(String toastText, Activity activityHost) {
		
		initComponents(activityHost);

		mTextView.setText(toastText);
		mToast.setGravity(Gravity.BOTTOM, 0, 0);
		mToast.setView(mLayout);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.show();
	}
	
	
	/**
	 * Unlike the other variants it sets no gravity, so the toast keeps the default Toast position;
	 * it also sets the text view background to black.
	 */
	public static void showGlanceToastBlack(String toastText, Activity activityHost) {
		
		initComponents(activityHost);

		mTextView.setBackgroundColor(Color.BLACK);
		mTextView.setText(toastText);
		mToast.setView(mLayout);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.show();
	}
	
	public static void showGlanceToast(String toastText, Activity activityHost, int gravity) {
		
		initComponents(activityHost);

		mTextView.setText(toastText);
		mToast.setGravity(gravity, 0, 0);
		mToast.setView(mLayout);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.show();
		
	}
	
	public static View createEmptyResultPanel(Context context, int resEmptyMessage, int resEmptyImage) {
		
		// Converts 10dp to pixels for this screen. At density 2.0 this is 20, giving image margins
		// of 20 left, 40 top, 20 right and 20 bottom.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

		RelativeLayout relativeEmptyContainer = new RelativeLayout(context);
		// Starts GONE; the caller must make it visible when there is nothing to show.
		relativeEmptyContainer.setVisibility(View.GONE);

		TextView emptyMessageTextView = new TextView(context);
		RelativeLayout.LayoutParams rlpEmptyMessageTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rlpEmptyImageView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpEmptyImageView.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlpEmptyImageView.setMargins(margin, margin * 2, margin, margin);

		// Ids are set so the ALIGN_BOTTOM rule below can refer to the image view.
		emptyMessageTextView.setId(R.id.empty_text_view);
		emptyMessageTextView.setTextAppearance(context, R.style.textViewDarkBold);
		emptyMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.h2_textsize));
		emptyMessageTextView.setGravity(Gravity.CENTER);
		ImageView emptyImageView = new ImageView(context);
		emptyImageView.setId(R.id.empty_image_view);
		emptyMessageTextView.setText(context.getResources().getString(resEmptyMessage));

		emptyImageView.setBackgroundResource(resEmptyImage);

		// These calls replace the bold style and h2 size set above, so the message ends up in
		// textViewDarkLight at h3 size.
		emptyMessageTextView.setTextAppearance(context, R.style.textViewDarkLight);
		emptyMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.h3_textsize));

		// Pins the message's bottom edge to the image's bottom edge. Because the text is added
		// after the image, it draws over it.
		rlpEmptyMessageTextView.addRule(RelativeLayout.ALIGN_BOTTOM, emptyImageView.getId());

		emptyMessageTextView.setLayoutParams(rlpEmptyMessageTextView);

		emptyImageView.setLayoutParams(rlpEmptyImageView);

		FrameLayout.LayoutParams relativeEmptyLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		relativeEmptyLp.gravity = Gravity.CENTER;

		relativeEmptyContainer.setLayoutParams(relativeEmptyLp);

		relativeEmptyContainer.addView(emptyImageView);
		relativeEmptyContainer.addView(emptyMessageTextView);
		
		return relativeEmptyContainer;
		
	}
	
	
	/**
	 * Delete the Toast
	 */
	public static void hideToast() {
			
		// Null only when no toast has been shown yet.
		if (mToast != null) {
			mToast.cancel();
		}
		
	}
}
