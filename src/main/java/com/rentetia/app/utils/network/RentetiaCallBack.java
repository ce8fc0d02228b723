/*
 * A request callback base that drives the host activity's progress spinner and retries failed
 * requests. beforeCall starts the spinner and beforeSuccess stops it. beforeFailure stops it and,
 * when automatic error handling is on, either re-queues a new GsonApiRequest for the same mUri or,
 * past two failures, shows a retry/not-now dialog. mAttemps counts failures for the life of this
 * callback instance. Spinner control and behaviour lookup both depend on which of two activity
 * types the context is.
 */
package com.rentetia.app.utils.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.cg.AutoMap;
import com.cg.CGCallBack;
import com.cg.utils.net.GlanceResponse;
import com.cg.utils.net.threads.GsonApiRequest;
import com.rentetia.app.R;
import com.rentetia.app.activities.generic.GlanceBehaviour;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.generic.regular.GlanceFragmentActivity;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.CgDialogFactory;

public abstract class RentetiaCallBack extends CGCallBack {

	/**
	 * Rebuilt on each auto-handled failure and passed to the dialog by showAlertMessage, so it is
	 * null until the first such failure.
	 */
	private DialogInterface.OnClickListener mChoiseHandler;
	AlertDialog mErrorDialog;
	protected boolean mAutoHandleErrors = true;
	protected boolean mAutoHandleLoaderSpinning = true;
	/**
	 * Never reset here, so a retry chosen in the dialog that fails again brings the dialog
	 * straight back.
	 */
	public int mAttemps = 0;

	public RentetiaCallBack(final Context ctx,
			final boolean autohandleerrors,
			final boolean autoHandleLoaderSpinning, AutoMap... autoMapper) {
		super(ctx, ApplicationContext.cgpool(), autoMapper);
		mAutoHandleErrors = autohandleerrors;
		mAutoHandleLoaderSpinning = autoHandleLoaderSpinning;
	}

	public RentetiaCallBack(Context ctx, AutoMap... autoMappers) {
		this(ctx, true, true, autoMappers);
	}

	@Override
	public void beforeCall() {
		super.beforeCall();
		startSpinnigProgress();
	}

	@Override
	public GlanceResponse beforeSuccess(GlanceResponse res) {
		stopSpinningProgress();
		return super.beforeSuccess(res);
	}

	@Override
	public GlanceResponse beforeFailure(final GlanceResponse res) {
		stopSpinningProgress();
		if (mAutoHandleErrors) {

			// The retry request carries this same callback, so its failure comes back through this
			// method and raises mAttemps again.
			final GsonApiRequest tryAgainRequest = new GsonApiRequest(mUri,
					this, ApplicationContext.api().mTokenCaching);

			mChoiseHandler = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					switch (which) {

					case DialogInterface.BUTTON_POSITIVE:

						startSpinnigProgress();
						ApplicationContext.api().addToRequestQueue(tryAgainRequest);
						mErrorDialog.dismiss();

						break;

					// Declining closes the dialog, stops the spinner and finishes the screen when
					// the context is an Activity.
					case DialogInterface.BUTTON_NEGATIVE:
						mErrorDialog.dismiss();
						stopSpinningProgress();

						if (getContext() instanceof Activity)
							((Activity) getContext()).finish();

						break;

					}

				}
			};

			// Starting from 0, failures 1 and 2 re-queue silently and failure 3 shows the dialog.
			mAttemps++;
			
			// after more than two failed attempts, let the user decide
			if(mAttemps > 2){
				
				showAlertMessage( ApplicationContext.getInstance().getResources().getString(R.string.GENERIC_ALERT_REQUEST_ERROR_TEXT));
				
			}else {
			
				try {
		
					startSpinnigProgress();
					Log.v("CGCallBack", "-----------------");
					Log.v("CGCallBack", "try request again attempt:" + mAttemps);
					Log.v("CGCallBack", "URI:" + mUri);
					Log.v("CGCallBack", "-----------------");
					ApplicationContext.api().addToRequestQueue(tryAgainRequest);
		
				} catch (Exception e) {
					Log.e("CGCallBack", "problem on try again request ");
				}
			
			}
		}
		// The response is returned unchanged whether a retry was queued or not.
		return res;
	}

	public void showAlertMessage(String message) {
		mErrorDialog = CgDialogFactory.getInstance().askDialog(
				getContext().getResources().getString(
						R.string.NEW_POST_BUTTON_ALERT),
				message, mChoiseHandler,
				R.string.GENERIC_ALERT_RETRY_BUTTON,
				R.string.GENERIC_ALERT_NOT_NOW_BUTTON, getContext());
		// The dialog cannot be dismissed without a choice, so the user must either retry or leave
		// the screen.
		mErrorDialog.setCancelable(false);
		CgDialogFactory.getInstance().show(mErrorDialog,
				R.drawable.cg_button_light_selector, getContext());
	}

	public void startSpinnigProgress() {

		// The two type checks are independent ifs, and nothing happens for any other context or
		// when spinner handling is off.
		if (mAutoHandleLoaderSpinning) {

			if (getContext() instanceof GlanceActionBarFragmentActivity) {
				((GlanceActionBarFragmentActivity) getContext()).driver()
						.startSpinnigProgress();
			}
			if (getContext() instanceof GlanceFragmentActivity) {
				((GlanceFragmentActivity) getContext()).driver()
						.startSpinnigProgress();
			}
		}
	}

	public void stopSpinningProgress() {
		if (mAutoHandleLoaderSpinning) {
			if (getContext() instanceof GlanceActionBarFragmentActivity) {
				((GlanceActionBarFragmentActivity) getContext()).driver()
						.stopSpinningProgress();
			}
			if (getContext() instanceof GlanceFragmentActivity) {
				((GlanceFragmentActivity) getContext()).driver()
						.stopSpinningProgress();
			}
		}
	}

	/**
	 * Returns null when the context is neither activity type; the unchecked cast hands the
	 * behaviour back as whatever type the caller expects.
	 */
	protected <E> E behavior() {

		GlanceBehaviour trueBehavior = null;

		if (getContext() instanceof GlanceActionBarFragmentActivity) {
			trueBehavior = ((GlanceActionBarFragmentActivity) getContext())
					.behaviour();
		}
		if (getContext() instanceof GlanceFragmentActivity) {
			trueBehavior = ((GlanceFragmentActivity) getContext())
					.behaviour();
		}

		return (E) trueBehavior;
	}

	/**
	 * Does nothing when no behaviour is found.
	 */
	protected void setResult(int resultCode) {
		GlanceBehaviour bh = behavior();
		if (bh != null)
			bh.setResult(resultCode);
	}
}
