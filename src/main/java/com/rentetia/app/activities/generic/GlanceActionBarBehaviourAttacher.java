/*
 * Installs a custom action-bar view, inflated from actionbar_custom, on an activity and switches
 * that bar between a title-and-logo mode and a search-entry mode. The constructor inflates and
 * installs the bar first. It then creates a SpinnerManager, so the spinner methods here drive a
 * progress overlay on the same activity and log failures instead of throwing. The getters look up
 * child views inside the inflated bar, so the bar must exist before they run. showSearchBar shows
 * the search lens and makes its tap call toggleSearchBarMode. That method flips the logo, title
 * and query field and updates searchActive. It also shows or hides the action button of the
 * attacher held by ApplicationContext.mainPagerActivity, so that activity must be set whenever the
 * bar toggles.
 */
package com.rentetia.app.activities.generic;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.gui.components.ProfileImageView;
import com.rentetia.app.utils.ApplicationContext;

import org.droidparts.widget.ClearableEditText;

public class GlanceActionBarBehaviourAttacher {

      /**
       * Starts at -1 and is not changed by any code in this class; getRequest only reads it.
       */
      protected int mRequest = -1;

      /**
       * This activity's action bar receives the custom view, and its window hosts the spinner
       * overlay.
       */
      private Activity mContext;
      /**
       * Root of the inflated bar; every getter searches inside it, so it has to be set before any
       * getter is called.
       */
      private View mCustomNav;
      private ImageView mActionImg;
      private ImageView mStatusImg;
      private RelativeLayout mActionButtonsRelativeWrapper;
      private ProfileImageView mBarProfileImage;
      private TextView mTextTitle;
      private ClearableEditText mTextQuery;
      private ImageView mLogoImg;
      private Button mButtonRight;

      /** Choose way to execute Search query. searchActive mean input textBox onscreen or not*/
      public boolean searchActive=false;

      /** SpinnerManager class to hide/show spinning progress dialog*/
      private  SpinnerManager mSpinnerManager;
      private static final String sTag="GlanceActionBarAttacher";

      /**If not null represent the input text hint to use when input text box will be activated for search*/
      private String mHintSearchBar=null;



    /**
     * The bar is installed before the SpinnerManager is made; if configuring throws, the error is
     * only logged and mCustomNav may still be null afterwards.
     */
    public GlanceActionBarBehaviourAttacher(Activity context) {
        this.mContext=context;
        configureCustomActionBar();
        mSpinnerManager=new SpinnerManager(context);
    }

    /**
     * The first call finds the view and caches it; later calls return the cached reference.
     */
    public ImageView getLogoImageView(){
          if(mLogoImg==null){
            mLogoImg = (ImageView) mCustomNav.findViewById(R.id.logoImageView);
          }
          return mLogoImg;
    }
      public TextView getTitleTextView() {
      if( mTextTitle==null){
          mTextTitle = (TextView) mCustomNav.findViewById(R.id.txtTitle);
      }
          return mTextTitle;
      }
      public ClearableEditText getTextQuery() {
     // Nothing in this method stores the result in mTextQuery, so each call searches mCustomNav
     // again.
     return     (mTextQuery==null) ? (ClearableEditText) mCustomNav.findViewById(R.id.textQuery) :mTextQuery ;
      }

      /**
       * A res of -1 keeps the current image; any other value is applied as a drawable first, e.g.
       * getActionButton(R.drawable.ic_action_search) sets the lens icon and then returns the view.
       */
      public ImageView getActionButton(int res) {
          if( mActionImg==null){
              mActionImg = (ImageView) mCustomNav.findViewById(R.id.imgActionCall);
          }
          if (res != -1) {
              mActionImg.setImageResource(res);
          }
          return mActionImg;
      }
      public RelativeLayout getButtonsRelativeWrapper() {
          // The assignment inside the conditional caches the wrapper on the first lookup; later
          // calls return the stored view.
          return   mActionButtonsRelativeWrapper= (mActionButtonsRelativeWrapper==null) ? mActionButtonsRelativeWrapper= (RelativeLayout) mCustomNav.findViewById(R.id.actionbarButtonsWrapper) :mActionButtonsRelativeWrapper ;
      }

      public ImageView getActionButton() {
          return  getActionButton(-1);
      }

      public ImageView getActionButton2() {
          return getActionButton2(-1);
      }

      /**
       * Uses the same -1 "keep image" sentinel as getActionButton, applied to the second action
       * image.
       */
      public ImageView getActionButton2(int res) {
          if(mStatusImg==null){
              mStatusImg = (ImageView) mCustomNav.findViewById(R.id.imgActionCall2);
          }
          if (res != -1) {
              mStatusImg.setImageResource(res);
          }
          return mStatusImg;
      }

      /**
       * Can be called repeatedly: it inflates only while mCustomNav is null and re-sets the custom
       * view only when the bar is showing a different one.
       */
      public void configureCustomActionBar() {
          try {
              LayoutInflater inflator = LayoutInflater.from(mContext);

              if (mCustomNav == null)
                  mCustomNav = inflator.inflate(R.layout.actionbar_custom, null); // layout which contains your button.

              // Passing only DISPLAY_SHOW_CUSTOM replaces every other display option, such as
              // title and home, so the custom view becomes the bar's only content.
              mContext.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
              if (mContext.getActionBar().getCustomView() != mCustomNav) {
                  mContext.getActionBar().setCustomView(mCustomNav);
              }

              // Resets the bar to its default look: logo shown and both action images hidden until
              // a caller such as showSearchBar turns them on.
              getLogoImageView().setVisibility(View.VISIBLE);
              getLogoImageView().setBackgroundResource(R.drawable.topbar_logo);
              getActionButton().setVisibility(View.GONE);
              getActionButton2().setVisibility(View.GONE);
          }catch (Exception ex){
              // Any failure, e.g. getActionBar() returning null for an activity without an action
              // bar, is only logged.
              Log.e(sTag,"custom actionbar "+ex.toString());
          }

      }

    /**
     * Passes logoControl as true, so the logo is hidden while search is open.
     */
    public void showSearchBar(String ... hintSearchBar) {
        showSearchBar(true,hintSearchBar);
    }

    /** Adds the search toggler to the ActionBar.
     * You can specify a hint for the search bar and whether the logo is hidden while searching*/
    public void showSearchBar(boolean logoControl,String ... hintSearchBar) {

        if (!logoControl) {
            logoControl = false;
        }

        // Repeats the inflate-and-install steps without touching display options or the logo, so
        // search can be added even if the bar was never configured.
        try{
            if(mCustomNav==null){
                LayoutInflater inflator=LayoutInflater.from(mContext);
                mCustomNav=inflator.inflate(R.layout.actionbar_custom,null);
            }

            if (mContext.getActionBar().getCustomView() != mCustomNav) {
                mContext.getActionBar().setCustomView(mCustomNav);
            }

            getButtonsRelativeWrapper().setVisibility(View.VISIBLE);
            getActionButton(R.drawable.ic_action_search).setVisibility(View.VISIBLE);

            // Only the first hint is used; with no hint, the query field keeps the hint it already
            // has.
            if(hintSearchBar.length >0 ){
                getTextQuery().setHint(hintSearchBar[0]);
            }

            /*First click on search lens on actionBar*/
            final boolean finalLogoControl = logoControl;
            // Each tap passes -1 as the hint resource, so the hint set above is kept when the
            // field opens.
            getActionButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                try{
                    toggleSearchBarMode(-1, finalLogoControl);
                }catch (Exception ex){
                    Log.e(sTag,"problem on topbar search "+ex.toString());
                }
                }
            });


        }catch (Exception ex){
         Log.e(sTag,"Problem on configure custom actionbar "+ex.toString());

        }
    }


    /** Start SpinningProgress to inform User that there is some threaded activity in progress*/
    public void startVeilGuiBlock(boolean... veilScreen) {
        // The flag is forwarded as SpinnerManager's onlyModal: true veils the screen without
        // showing the progress bar, while no flag shows the spinner.
        mSpinnerManager.startSpinnigProgress(veilScreen);
        return;
    }
    public void startSpinnigProgress(int... topMargin) {
        try{
            // An optional top margin repositions the spinner wrapper before it appears, e.g.
            // startSpinnigProgress(120) centres it horizontally 120 px from the top.
            if(topMargin.length >0){
                mSpinnerManager.moveProgressWrapper(topMargin[0]);
            }
            mSpinnerManager.startSpinnigProgress();
        }catch (Exception ex){
            Log.e(sTag,"problem on start spinning "+ex.toString());
        }
    }

    public void stopSpinningProgress() {
        try{
            mSpinnerManager.stopSpinningProgress();
        }catch (Exception ex){
            Log.e(sTag,"problem on stop spinning "+ex.toString());
        }
    }


    public int getRequest(){
        return  mRequest;
    }

    /**
     * Opens search when forceHide is absent or false and either the logo is visible or logoControl
     * is false; otherwise it closes search. With logoControl true, the logo's visibility therefore
     * records the mode: a visible logo means open, a gone logo means close. With logoControl false
     * and no forceHide, every call takes the open branch.
     */
    public void toggleSearchBarMode(int hintEditText, boolean logoControl, boolean ... forceHide) {
        /** Show Section ==================================*/
        if(  (  (  (forceHide.length >0) && forceHide[0]==false )  ||  forceHide.length==0  )
                && ((getLogoImageView().getVisibility() == View.VISIBLE) || logoControl==false) ) {
                ApplicationContext.mylogEvent("UI_SHOW_FriendSearchBar");

                if (logoControl ) {
                    getLogoImageView().setVisibility(View.GONE);
                }
                getTitleTextView().setVisibility(View.GONE);
                getTextQuery().setVisibility(View.VISIBLE);
                // Clears the previous query each time the field opens.
                getTextQuery().getText().clear();

                // hintEditText is a string resource id; -1 keeps the current hint.
                if (hintEditText != -1) {
                    getTextQuery().setHint(mContext.getResources()
                            .getString(hintEditText));
                }
                mContext.getActionBar().setHomeButtonEnabled(false);

                // Acts on the attacher stored in mainPagerActivity, which may not be this
                // instance; that field must be non-null here and in the hide branch.
                ApplicationContext.mainPagerActivity.mActionBarDriver.getActionButton().setVisibility(View.GONE);
                searchActive = true;
                getActionButton(R.drawable.ic_action_search).setVisibility(View.GONE);

                // Forces the soft keyboard up, then focuses the query field so typed text goes
                // into it.
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                getTextQuery().requestFocus();
        }else{
                /** Hide Section ==================================*/
                if (logoControl) {
                    getLogoImageView().setVisibility(View.VISIBLE);
                }
                getTitleTextView().setVisibility(View.VISIBLE);

                getTextQuery().setVisibility(View.GONE);

                getActionButton(R.drawable.ic_action_search).setVisibility(View.VISIBLE);
                // Both home flags are turned off, so no up arrow shows once search closes.
                mContext.getActionBar().setDisplayHomeAsUpEnabled(false);
                mContext.getActionBar().setHomeButtonEnabled(false);
                ApplicationContext.mainPagerActivity.mActionBarDriver.getActionButton().setVisibility(View.VISIBLE);
                searchActive = false;
        }

        // A true forceHide has already gone through the hide branch; this step hides the main
        // pager's action button again, overriding the VISIBLE set just before.
        if(forceHide.length >0 && forceHide[0]==true) {
            ApplicationContext.mainPagerActivity.mActionBarDriver.getActionButton().setVisibility(View.GONE);
        }
    }

}
