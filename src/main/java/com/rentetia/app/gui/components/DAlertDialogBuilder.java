/*
 * Builds an AlertDialog whose body is a custom inflated layout, so the title, message, divider and
 * panel styling all go to views this builder holds rather than to the platform's own title and
 * message. Each setter changes one of those views at once and returns the builder for chaining.
 * create hides the header when the title is empty. If a content-panel drawable was chosen, create
 * also paints the dialog's internal frame and button bar with it once the dialog is shown,
 * reaching them through reflection on private fields.
 */
package com.rentetia.app.gui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.gui.utils.UiUtil;

import java.lang.reflect.Field;

public class DAlertDialogBuilder extends AlertDialog.Builder {
	
	private View mDialogView;
	private TextView mTitle,mMessage;
	private View mDivider;
	private Context mContext;
	private Drawable mContentPanelColor;

	public DAlertDialogBuilder(Context context) {
		super(context);
		// The layout is inflated and set as the dialog's view before any lookup, so every setter
		// below can reach the title, message and divider by id.
		mDialogView=View.inflate(context, R.layout.alert_dialog, null);
		setView(mDialogView);
		mTitle=(TextView) mDialogView.findViewById(R.id.alertTitle);
		
		mMessage=(TextView) mDialogView.findViewById(R.id.message);
		mDivider=mDialogView.findViewById(R.id.titleDivider);
		this.mContext = context;
	}
	/**
	 * Color.parseColor throws IllegalArgumentException on a string it cannot parse, such as one
	 * that is neither a hash-prefixed hex value nor a known colour name.
	 */
	public DAlertDialogBuilder setDividerColor(String colorString) {
		mDivider.setBackgroundColor(Color.parseColor(colorString));
		return this;
	}
	@Override
	public DAlertDialogBuilder setTitle(CharSequence title) {
		mTitle.setText(title);
		return this;
	}
	public DAlertDialogBuilder setTitleColor(String colorString) {
		mTitle.setTextColor(Color.parseColor(colorString));
		return this;
	}
	public DAlertDialogBuilder setMessageColor(int color) {
		mMessage.setTextColor(color);
		return this;
	}

	@Override
	public DAlertDialogBuilder setMessage(int message) {
		mMessage.setText(message);
		return this;
	}
	@Override
	public DAlertDialogBuilder setMessage(CharSequence message) {
		mMessage.setText(message);
		return this;
	}
	public DAlertDialogBuilder setMessageFont(String font) {
		UiUtil.setCustomFont(mMessage, mContext, font);
		return this;
	}
	public DAlertDialogBuilder setTitleFont(String font) {
		UiUtil.setCustomFont(mTitle, mContext, font);
		return this;
	}
	/**
	 * Sizes are raw pixels, not scaled units, so callers convert density-independent values first.
	 */
	public DAlertDialogBuilder setMessageFontSize(float sizePX) {
		mMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX ,sizePX); 
		return this;
	}
	public DAlertDialogBuilder setTitleFontSize(float sizePX) {
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX ,sizePX); 
		return this;
	}
	public DAlertDialogBuilder setTitleGravity(int gravity) {
		mTitle.setGravity(gravity); 
		return this;
	}
	public DAlertDialogBuilder setTitleDrawableBackground(int titleDrawable) {
		ViewGroup topPannel=((ViewGroup) mDialogView.findViewById(R.id.topPanel));
		topPannel.setBackgroundDrawable(mContext.getResources().getDrawable(titleDrawable));
		return this;
	}
	@SuppressWarnings("deprecation")
	public DAlertDialogBuilder setContentPanelDrawableBackground(int drawable) {
		// The drawable is kept in a field because the show listener in create reuses it for the
		// dialog's outer views.
		mContentPanelColor = mContext.getResources().getDrawable(drawable);
		ViewGroup contentPannel=((ViewGroup) mDialogView.findViewById(R.id.contentPanel));
		contentPannel.setBackgroundDrawable(mContentPanelColor);
		return this;
	}
	@SuppressWarnings({ "deprecation" })
	@Override
	public AlertDialog create() {
		final AlertDialog dialog= super.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onShow(DialogInterface alert) {
				// The platform's views exist only once the dialog is shown, so the repaint waits
				// for onShow. mAlert holds the dialog's controller; that controller's mView field
				// is read as a View and painted, and then that view's parent and the positive
				// button's parent get the same drawable. A missing field or refused access is only
				// logged, which leaves the default look.
				if(mContentPanelColor!=null){
				    try {
						// Reach the dialog's internal views via reflection to paint their backgrounds
						Field mAlert = alert.getClass().getDeclaredField("mAlert");
						mAlert.setAccessible(true);
						Object alertController=mAlert.get(alert);
						Field mViewParent = alertController.getClass().getDeclaredField("mView");
						mViewParent.setAccessible(true);
						Object dialogTitle = mViewParent.get(alertController);
						View dialogTitleView=((View) dialogTitle);
						dialogTitleView.setBackgroundDrawable(mContentPanelColor);
						FrameLayout alertParent=(FrameLayout) dialogTitleView.getParent();
						alertParent.setBackgroundDrawable(mContentPanelColor);
						final Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						View buttonsPanel=(View)   btn.getParent();
						buttonsPanel.setBackgroundDrawable(mContentPanelColor);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// This check runs before the dialog is shown, so a dialog with empty title text never
		// displays its header panel.
		if(mTitle.getText().equals(""))
			mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
		dialog.setInverseBackgroundForced(true);
		return dialog;
	}

	
	
}
