/*
 * Puts a full-window progress overlay, taken from dialog_progressbar_layout, into the activity's
 * decor view and shows or hides it, rocking the progress bar back and forth while it is visible.
 * The constructor finds or adds the overlay first. It then builds two 300 ms rotations that share
 * one listener. Starting a spin plays a short first rotation; when that ends, the listener
 * alternates the two rotations. Start and stop read visibility on the calling thread but change
 * views through runOnUiThread, and both log exceptions instead of throwing.
 */
package com.rentetia.app.activities.generic;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rentetia.app.R;

public class SpinnerManager {

    private Activity mContext;
    private FrameLayout mProgressModalDialog;
    private ProgressBar mProgressBar;
    /**
     * Holds the progress bar; it is hidden together with the bar in veil-only mode.
     */
    private FrameLayout mFrameWrapperPanel; //Panel wrapper for progress

    private RotateAnimation mRotationRight, mRotationLeft;
    /**
     * The pivot, in pixels, used for both x and y of every rotation; it comes from 30 dp.
     */
    private float mSize;

    private final String sTag="spinnerManager";

    private AnimationRightMovementListener mListener;
    /**
     * In degrees: the right rotation runs from -2 to +4 and the left rotation from +2 to -4.
     */
    private static final int sRotation=2;

    /**
     * Each animation end starts the opposite rotation while the overlay is visible. The rocking
     * therefore ends once stopSpinningProgress hides the overlay and cancels both rotations.
     */
    private class AnimationRightMovementListener implements Animation.AnimationListener {
        /**
         * Flips at each animation end: the end of the first rotation sets it true, so the left
         * rotation plays; the next end sets it false, so the right rotation plays.
         */
        boolean leftMovement = false;
        @Override
        public void onAnimationStart(Animation animation) {

        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Ends the chain once the overlay is hidden, so no new rotation starts after
            // stopSpinningProgress.
            if (mProgressModalDialog.getVisibility() != View.VISIBLE) return;

            leftMovement = !leftMovement;

            if (leftMovement) {

                mProgressBar.startAnimation(mRotationLeft);
            } else {
                leftMovement = false;
                mProgressBar.startAnimation(mRotationRight);
            }
        }
        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * The overlay is resolved first, so the listener's visibility check always has a view to read.
     */
    public SpinnerManager(Activity context) {
        mContext=context;
        inflateProgressOnStart();

        // For example, 30 dp becomes 60 px on a screen with density 2.0.
        mSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                mContext.getResources().getDisplayMetrics());

        mListener=new AnimationRightMovementListener();
        mRotationRight = new RotateAnimation(-sRotation, sRotation * 2,
                mSize, mSize);
        mRotationRight.setFillAfter(true);
        mRotationRight.setDuration(300);
        mRotationRight.setAnimationListener(mListener);

        mRotationLeft = new RotateAnimation(sRotation, -sRotation * 2,
                mSize, mSize);
        mRotationLeft.setFillAfter(true);
        mRotationLeft.setDuration(300);
        mRotationLeft.setAnimationListener(mListener);

    }

    /**
     * Adds the overlay only if the window has no progressLayout yet, so several managers on one
     * activity don't stack overlays; a later manager drives the overlay already there.
     */
    private void inflateProgressOnStart() {
        // Searching the decor root finds an overlay already added by another manager on the same
        // window.
        View rl = ((FrameLayout) mContext
                .getWindow().getDecorView().getRootView())
                .findViewById(R.id.progressLayout);
        if (rl == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            FrameLayout decorView = (FrameLayout) mContext.getWindow()
                    .getDecorView().getRootView();

            mProgressModalDialog = ((FrameLayout) inflater.inflate(
                    R.layout.dialog_progressbar_layout, null));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // MATCH_PARENT in both directions makes the overlay cover the whole decor view.
            params.gravity = Gravity.CENTER;
            decorView.addView(mProgressModalDialog, params);
        } else {
            mProgressModalDialog = (FrameLayout) rl;
        }
        // Either way, the child views come from the overlay in use, so every manager on the
        // activity controls the same bar.
        mFrameWrapperPanel=(FrameLayout) mProgressModalDialog.findViewById(R.id.cgProgressBarWrapper);
        mProgressBar=(ProgressBar) mProgressModalDialog.findViewById(R.id.cgProgressBar);
    }

    public void moveProgressWrapper(int topMargin) {
        // Edits the wrapper's existing layout params in place: gravity becomes CENTER_HORIZONTAL
        // and topMargin gets the given pixel value.
        FrameLayout progressbarWrapper=(FrameLayout) mContext.findViewById(R.id.cgProgressBarWrapper);
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) progressbarWrapper.getLayoutParams();
        params.gravity=Gravity.CENTER_HORIZONTAL;
        params.topMargin=topMargin;
    }

    public void startSpinnigProgress(final boolean ... onlyModal ) {
        try {
            // Acts only while the overlay is GONE; a call while it is visible does nothing, so a
            // veil-only start does not switch to a spinner until it is stopped.
            if (mProgressModalDialog.getVisibility() == View.GONE) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without a flag, the default is false, which shows the spinner.
                        boolean onlyDisableGUI=(onlyModal.length > 0) ? onlyModal[0] : false; //If onlyModal[0] then no spinning progress dialog visible


                        // Raises the overlay above decor children added after it before it becomes
                        // visible.
                        mProgressModalDialog.bringToFront();
                        mProgressModalDialog.setVisibility(View.VISIBLE);

                        if(onlyDisableGUI==false) {
                            // A short 0 to 2 degree rotation with the default duration; its end
                            // hands over to the listener's alternation.
                            RotateAnimation rotation = new RotateAnimation(0,
                                    sRotation, mSize, mSize);
                            rotation.setFillAfter(true);
                            rotation.setAnimationListener(mListener);
                            mProgressBar.startAnimation(rotation);
                        }else{
                            // Veil-only mode hides the bar and its wrapper; stopSpinningProgress
                            // makes both visible again for the next start.
                            mProgressBar.setVisibility(View.GONE);
                            mFrameWrapperPanel.setVisibility(View.GONE);
                        }
                    }

                });
            }
        }catch (Exception ex){
            Log.e(sTag, "spinning start exception");
        }
    }

    public void stopSpinningProgress() {
        try {
            // Does nothing unless the overlay is visible.
            if (mProgressBar != null && mProgressModalDialog.getVisibility() == View.VISIBLE) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressModalDialog.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mFrameWrapperPanel.setVisibility(View.VISIBLE);
                        // Cancelling both rotations stops the rocking, and the listener's
                        // visibility check keeps it from starting again.
                        if(mRotationLeft!=null) {
                            mRotationRight.cancel();
                            mRotationLeft.cancel();
                        }
                    }
                });
            }
        }catch (Exception ex){
            Log.e(sTag,"spinning stop exception "+ ex.toString());
        }
    }

}
