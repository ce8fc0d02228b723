package com.rentetia.app.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Button;

import com.rentetia.app.R;
import com.rentetia.app.gui.components.DAlertDialogBuilder;

/**
 * Builds AlertDialogs that share one title and message style. Every builder starts from
 * baseCgDialogStyled.
 */
public class CgDialogFactory {
	
	private static CgDialogFactory mInstance = null;
	
	// Default typesettings
	String titleFont = "Roboto-Bold.ttf";
	String messageFont = "Roboto-Light.ttf";
	
	int titleSizeRefId = R.dimen.h2_textsize;
	int messageSizeRefId = R.dimen.h3_textsize;
	
	public int contentPanelColorRefId = R.color.cg_white;
	

	
	private CgDialogFactory() {
		
	}
	
	public static CgDialogFactory getInstance() {
		return (mInstance == null) ? new CgDialogFactory() : mInstance;
	}
	
	/**
	 * Common styling applied to every dialog: centred title, title and message fonts and sizes,
	 * message colour and content background.
	 */
	private DAlertDialogBuilder baseCgDialogStyled(Context context) {
		DAlertDialogBuilder builder = new DAlertDialogBuilder(context);
		
		builder.setTitleGravity(Gravity.CENTER)
			   .setTitleFont(titleFont)
			   .setMessageFont(messageFont)
			   .setMessageColor(context.getResources().getColor(R.color.text_cg_dark))
			   .setTitleFontSize(context.getResources().getDimension(titleSizeRefId))
			   .setContentPanelDrawableBackground(R.drawable.cg_button_white_selector)
			   .setMessageFontSize(context.getResources().getDimension(messageSizeRefId));
			
		return builder;
	}
	
	/**
	 * Creates a simply Alert Dialog using Rentetia Design.
	 */
	public AlertDialog messageDialog(String title, String message, Context context) {
		
		// Style stuff here
		DAlertDialogBuilder builder = baseCgDialogStyled(context);
		
		builder.setTitle(title)
			   .setMessage(message);

		return builder.create();
		
	}
	
	/**
	 * Resolves both string resources and delegates to the String overload.
	 */
	public AlertDialog messageDialog(int titleResId, int messageResId, Context context) {
		
		String title = context.getResources().getString(titleResId);
		String message = context.getResources().getString(messageResId);
		
		return messageDialog(title, message, context);
		
	}
	
	/**
	 * Creates a simple message dialog with OK button.
	 * @param titleResId
	 * @param messageResId
	 * @param context
	 * @param positiveButtonListener Listener for the Ok button.
	 */
	public AlertDialog messageConfirmDialog(int titleResId, int messageResId, Context context, DialogInterface.OnClickListener positiveButtonListener) {
		
		String title = context.getResources().getString(titleResId);
		String message = context.getResources().getString(messageResId);
			
		// Style stuff here
		DAlertDialogBuilder builder = baseCgDialogStyled(context);
		
		// Not cancelable, so Back and outside taps do not dismiss the dialog. Only the Ok button
		// closes it.
		builder.setTitle(title)
			   .setMessage(message)
			   .setCancelable(false)
			   .setPositiveButton("Ok", positiveButtonListener);
		
		return builder.create();
		
	}
	
	/**
	 * Creates a simple message dialog with OK button.
	 * @param titleText
	 * @param messageText
	 * @param context
	 * @param positiveButtonListener Listener for the Ok button.
	 */
	public AlertDialog messageConfirmDialog(String titleText, String messageText, Context context, DialogInterface.OnClickListener positiveButtonListener) {
		
		String title = titleText;
		String message = messageText;
			
		// Style stuff here
		DAlertDialogBuilder builder = baseCgDialogStyled(context);
		
		// Same as the resource-id overload, but takes ready strings.
		builder.setTitle(title)
			   .setMessage(message)
			   .setCancelable(false)
			   .setPositiveButton("Ok", positiveButtonListener);
		
		return builder.create();
		
	}
	
	/**
	 * Create a AlertDialog with a Yes/No gosth asking for something to the user.
	 * 
	 * A default text for the buttons will be used (YES/NO). To set custom Yes/No string use
	 * instead 
	 * {@link #askDialog(String, String, DialogInterface.OnClickListener, int, int, Context)}
	 * method.
	 *
	 * @param title String that will be used as title
	 * @param message Text ask to display
	 * @param listener Listener for click over YES AND NO.
	 * @param context Context where Dialog is created
	 */
	
	public AlertDialog askDialog(String title, String message, DialogInterface.OnClickListener listener, Context context) {
		// Uses the generic yes and no string resources for the two buttons.
		return askDialog(title, message, listener, R.string.GENERIC_ALERT_YES_BUTTON, R.string.GENERIC_ALERT_NO_BUTTON, context);
	}
	
	/**
	 * Create a AlertDialog with a Yes/No gosth asking for something to the user.
	 *
	 * @param title String that will be used as title
	 * @param message Text ask to display
	 * @param clickListener Listener for click over YES AND NO.
	 * @param refIdPositiveText Text for positive button. (Ref)
	 * @param refIdNegativeText Text for negative button. (Ref)
	 * @param context Context where Dialog is created
	 */
	public AlertDialog askDialog(String title, String message, DialogInterface.OnClickListener clickListener,
			int refIdPositiveText, int refIdNegativeText, Context context) {
			
		// Style stuff here
		DAlertDialogBuilder builder = baseCgDialogStyled(context);
		
		// One listener serves both buttons. Tell them apart by the which argument, BUTTON_POSITIVE
		// or BUTTON_NEGATIVE.
		builder.setTitle(title)
			   .setMessage(message)
			   .setPositiveButton(refIdPositiveText, clickListener)
			   .setNegativeButton(refIdNegativeText, clickListener);
		
		return builder.create();
		
	}
	
	/**
	 * 
	 * @param alertDialog
	 * @param drawableRefPositive Background drawable for the positive button
	 * @param drawableRefNegative Background drawable for the negative button.
	 * @param context
	 */
	public void show(AlertDialog alertDialog, int drawableRefPositive, int drawableRefNegative, Context context) {
		
		// Positive button
		alertDialog.show();
		// getButton returns null until the dialog has been shown, which is why show() is called
		// before the buttons are styled.
		Button positiveBt = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
		positiveBt.setBackgroundDrawable(context.getResources().getDrawable(drawableRefPositive));

		// Negative button (for ask dialog)
		Button negativeBt = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
		negativeBt.setBackgroundDrawable(context.getResources().getDrawable(drawableRefNegative));
		
	}
	
	/**
	 * Applies the same background drawable to both buttons.
	 */
	public void show(AlertDialog alertDialog, int drawableRefButton, Context context) {
		show(alertDialog, drawableRefButton, drawableRefButton, context);
	}
	
}
