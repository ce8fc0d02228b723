/*
 * Hosts the main screen: four action bar tabs kept in step with a ViewPager whose adapter creates
 * the guestbook, search, notifications and conversations fragments. Selecting a tab moves the
 * pager, and swiping the pager selects the tab. BackgroundTasks counts unread StaticNotification
 * and StaticNotificationMsg entries off the main thread, optionally marking them all read, and
 * shows the counts on the badges of the activities and message tabs. A back press goes to the
 * registered listeners first, then returns to the guestbook tab, and closes the app only on a
 * second press while the exit toast is still showing.
 */
package com.rentetia.app.activities.main;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cg.utils.GlanceAction;
import com.rentetia.app.R;
import com.rentetia.app.activities.conversations.ConversationsFragment;
import com.rentetia.app.activities.generic.GlanceActionBarBehaviourAttacher;
import com.rentetia.app.activities.generic.regular.GlanceActionBarFragmentActivity;
import com.rentetia.app.activities.guestbook.GuestbookFragment;
import com.rentetia.app.activities.notifications.NotificationsFragment;
import com.rentetia.app.activities.search.SearchFragment;
import com.rentetia.app.managers.CheckInManager;
import com.rentetia.app.models.StaticNotification;
import com.rentetia.app.models.StaticNotificationMsg;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.net.GlanceImagesManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MainHostActivity extends GlanceActionBarFragmentActivity implements ActionBar.TabListener  {


	public static final String INDEX_VOICE_EXTRACTOR_KEY = "targetVoiceForResult";
	public static final String PARAMS_BUNDLE_EXTRACTOR_KEY = "resultParams";
	public static final String REQUEST_EXTRACTOR_KEY = "requestForAction";
	public static final String RESULT_CODE_EXTRACTOR_KEY = "result_code";


	
	private ActionBar mActionbar;
	public ViewPager viewPager;
	
	/**
	 * These indexes are both the order in which tabs are added and the pager positions; TAB_COUNT
	 * is the size of each.
	 */
	public static final int TAB_GUESTBOOK  = 0;
	public static final int TAB_SEARCH  = 1;
	public static final int TAB_ACTIVITIES = 2;
	public static final int TAB_MESSAGE = 3;

	public static final int TAB_COUNT = 4;
	
	private MainPagerAdapter mAdapter;
	private BackgroundTasks mBackgroundTasksManager;
	
	private Toast mExitToast;
	

	/**
	 * This activity's own listeners. getItem adds every SearchFragment it creates.
	 */
	private ArrayList<IBackPressedListener> mBacklisteners = new ArrayList<IBackPressedListener>();
	
	
	public TextView tvActivityNotificationsCounter;
	public TextView tvMessageNotificationsCounter;
	
	
	
	 public String TAG() {
		 return "MAIN";
	 }
	 

	
	 /**
	  * Returning false consumes the back press and stops onBackPressed; returning true lets
	  * handling continue.
	  */
	 public interface IBackPressedListener {
		 public boolean onBackPressed();
	 }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_overflow_menu, menu);
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Overlay mode is requested before any content is added, as Android requires; the action
		// bar then draws over the content, which is why the pager gets a top margin.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);		
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		// This first value is replaced with the measured action bar container height once layout
		// runs, in the listener below.
		lp.topMargin=getActionBar().getHeight();
		
		viewPager = new ViewPager(this);		
		mActionbar = getActionBar();
		
		mActionBarDriver = new GlanceActionBarBehaviourAttacher(this);

		mAdapter = new MainPagerAdapter(getFragmentManager());
		// A static reference to this activity is published here and again in onResume, so it
		// points to the instance last created or resumed.
		ApplicationContext.mainPagerActivity=this;
		viewPager.setAdapter(mAdapter);
		

		mActionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


		
		for(int i=0; i < TAB_COUNT; i++) {
			
			ActionBar.Tab tab = mActionbar.newTab();
			
			switch(i) {
				case TAB_GUESTBOOK:
					tab.setIcon(R.drawable.icon_timeline_tab);
					break;
				
				case TAB_SEARCH:
					tab.setIcon(R.drawable.icon_tab_search);
					break;
					
				case TAB_ACTIVITIES:
					tab.setCustomView(R.layout.notification_tab_layout);
					break;

				case TAB_MESSAGE :
					tab.setCustomView(R.layout.message_tab_layout);		
					break;
			}
			
			// Adding the first tab selects it, which calls onTabSelected, so the pager and its
			// adapter are set up before this loop.
			mActionbar.addTab(tab.setTabListener(this));
			
		}
		
		// With the limit equal to the page count, all four fragments stay attached while off
		// screen.
		viewPager.setOffscreenPageLimit(mAdapter.getCount());
		
		mActionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		
		/*
		 *  Remove icon from actionbar
		 */

		mActionbar.setLogo(null);
		
		// Hides the parent container of the home icon so the tabs occupy the bar.
		View homeIcon = findViewById(android.R.id.home);
		((View) homeIcon.getParent()).setVisibility(View.GONE);
	
		/* 
		 * Check whether it's necessary to show notification number badge
		 */
		
		tvActivityNotificationsCounter = (TextView) mActionbar.getTabAt(TAB_ACTIVITIES).getCustomView().findViewById(R.id.tv_tab_title);
		// Both badge views must be found before the badge tasks below start, because their
		// onPostExecute writes to them.
		tvMessageNotificationsCounter = (TextView) mActionbar.getTabAt(TAB_MESSAGE).getCustomView().findViewById(R.id.tv_tab_title);
		background().updateNotificationsBadge();
		
		// Counts the unread message notifications; opening their conversation marks them read.
		background().updateNotificationsBadgeMsg();
		// Uploads profile images only for a new registration; see callUploadProfileImages.
		background().callUploadProfileImages();	
		
		viewPager.setId(R.id.main_page_viewer);
		
		// On the first layout pass the listener measures the framework action bar container, sets
		// it as the pager's top margin, and removes itself so this runs only once.
		if(viewPager.getViewTreeObserver().isAlive()) {
	        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
	            public void onGlobalLayout() {
	        
					if(viewPager.getViewTreeObserver().isAlive()) {
						
	        	        Rect rectgle= new Rect(); 
	        	        Window window= getWindow(); 
	        	        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
	        	        int viewHeight = window.findViewById(android.R.id.content).getHeight();
	        	        	
	        	        // The framework's action bar container is looked up by resource name, as
	        	        // it has no public id constant.
	        	        int actionBarContainerId = getResources().getIdentifier("action_bar_container", "id", "android");
	        	        View actionBarContainer = window.findViewById(actionBarContainerId);
	        	        
	        	        int actionBarHeight = actionBarContainer.getHeight();

	        	        // place the pager below the overlaid action bar
	        	        lp.topMargin = actionBarHeight;
	        	        viewPager.setLayoutParams(lp);


						// removeOnGlobalLayoutListener needs API 16, hence the TargetApi
						// annotation on this method.
						viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
					}
	            }
	        }); 
		}		

		// The same lp object is later changed by the layout listener and applied again with
		// setLayoutParams.
		addContentView(viewPager, lp);  
		
				
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int arg0) {
				// Selecting the tab calls onTabSelected, which sets the pager to the page it is
				// already on.
				mActionbar.setSelectedNavigationItem(arg0);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		

		
	}
	
	
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());	
		// Cleared first and set again only for the guestbook tab, so it is true only while the
		// guestbook is selected.
		ApplicationContext.timelineIsCurrentTab = false;
		
		if(driver() != null && tab.getPosition() == TAB_ACTIVITIES) {
			driver().getActionButton2().setVisibility(View.GONE);
		}
		
		switch(tab.getPosition()) {
		
			case TAB_GUESTBOOK:
				ApplicationContext.timelineIsCurrentTab = true;
				break;

			case TAB_ACTIVITIES:
				// Opening the activities tab hides the badge without marking the notifications
				// read.
				tvActivityNotificationsCounter.setVisibility(View.GONE);
				break;
	
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	
	private class MainPagerAdapter extends FragmentPagerAdapter  {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			
			Fragment output = null;
			
			switch(index) {
			
				case TAB_GUESTBOOK:
					output = new GuestbookFragment();
					break;
					
				case TAB_SEARCH:
					output = new SearchFragment();
					// Every SearchFragment created here joins the back listeners; the cast
					// requires SearchFragment to implement IBackPressedListener.
					mBacklisteners.add((IBackPressedListener) output);
					break;
					
				case TAB_ACTIVITIES:
					output = new NotificationsFragment();
					break;
					
				case TAB_MESSAGE:
					output = new ConversationsFragment();
					break;	
			}
			

			// Any index outside 0 to 3 returns null.
			return output;
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		} 
		
		
		
	}
	
	public BackgroundTasks background() {
		// Created on first use and reused afterwards.
		return  mBackgroundTasksManager = mBackgroundTasksManager == null ? new BackgroundTasks() : mBackgroundTasksManager;
	}
	
	public class BackgroundTasks {

		/**
		 * Example: a count of 5 shows "5", while 0 or less hides the badge.
		 */
		public void uiSetNotificationCount(TextView tvToUpdate, int notificationCount) {
			if(notificationCount > 0) {
				tvToUpdate.setVisibility(View.VISIBLE);
				tvToUpdate.setText(String.valueOf(notificationCount));
			} else {
				tvToUpdate.setVisibility(View.GONE);
			}		
		}
		
		/**
		 * Called with no argument, it counts entries whose read is 0. With true, it sets every
		 * entry to read 1, returns 0, and persists the change on the main thread. Example: with
		 * three unread entries, no argument shows "3", while true hides the badge.
		 */
		public void updateNotificationsBadge(final boolean... markAllAsRead) {
			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected void onPostExecute(Integer count) {
					if(markAllAsRead.length != 0 && markAllAsRead[0]) {
						// The entries were changed in doInBackground, so they are persisted here
						// only after that loop has finished.
						ApplicationContext.cgpool().persist(StaticNotification.class);
					}

					uiSetNotificationCount(tvActivityNotificationsCounter, count);
				}


				@Override
				protected Integer doInBackground(Void... arg0) {
					int unreadCounter = 0;
					LinkedHashMap<String, StaticNotification> staticNotifications = ApplicationContext.cgpool().find(StaticNotification.class);
		
					for(StaticNotification notification : staticNotifications.values()) {
						if(markAllAsRead.length != 0 && markAllAsRead[0]) {
							notification.read = 1;
						} else {
							unreadCounter += notification.read == 0 ? 1 : 0;
						}
					}
		
					return unreadCounter;
				}
				
			}.execute();

			
		}
		
		/**
		 * Same counting and marking as updateNotificationsBadge, for message notifications and the
		 * message tab badge.
		 */
		public void updateNotificationsBadgeMsg(final boolean... markAllAsRead) {
			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected void onPostExecute(Integer count) {
					if(markAllAsRead.length != 0 && markAllAsRead[0]) {
						ApplicationContext.cgpool().persist(StaticNotificationMsg.class);
					}

					uiSetNotificationCount(tvMessageNotificationsCounter, count);
				}


				@Override
				protected Integer doInBackground(Void... arg0) {
					int unreadCounter = 0;
					LinkedHashMap<String, StaticNotificationMsg> staticNotificationsMsg = ApplicationContext.cgpool().find(StaticNotificationMsg.class);
		
					for(StaticNotificationMsg notification : staticNotificationsMsg.values()) {
						if(markAllAsRead.length != 0 && markAllAsRead[0]) {
							notification.read = 1;
						} else {
							unreadCounter += notification.read == 0 ? 1 : 0;
						}
					}
		
					return unreadCounter;
				}
				
			}.execute();

			
		}
		
		
		
		
		/**
		 * When the first upload reports back, a second upload starts, and newGlanceRegistration is
		 * cleared only in the second callback, so a new registration triggers two uploads.
		 */
		public void callUploadProfileImages() {
			if(ApplicationContext.newGlanceRegistration) {
				GlanceImagesManager mImagesManager = new GlanceImagesManager();
				
				mImagesManager.uploadImagesOnAmazonAsync(new GlanceAction() {
					@Override
					public void execute(Object... params) {
						GlanceImagesManager mImagesManager = new GlanceImagesManager();
						mImagesManager.uploadImagesOnAmazonAsync(new GlanceAction() {
						
							@Override	
							public void execute(Object... params) {
								ApplicationContext.newGlanceRegistration = false;
								Log.i("GLANCE REGISTRATION", "profile picture has been uploaded");
							}
						});
					}
				});
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		ApplicationContext.mainPagerActivity=this;
		// Forwards the lifecycle to CheckInManager, paired with onDestroy below.
		CheckInManager.util().onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CheckInManager.util().onDestroy();
	}
	
	@Override
	public void onBackPressed() {
			
		// Listeners are asked in the order they were added, and the first one that returns false
		// ends handling.
		for(IBackPressedListener bpl : mBacklisteners) {
			if(!bpl.onBackPressed()) return;
		}
		
		// From any other tab, back returns to the guestbook before exit is offered.
		if(viewPager.getCurrentItem() != TAB_GUESTBOOK) {
			viewPager.setCurrentItem(TAB_GUESTBOOK);
		} else {
			// A null window token means the toast is not on screen, so the first press shows it
			// and a second press while it is visible exits.
			if(mExitToast ==null || mExitToast.getView().getWindowToken()==null) {
				mExitToast=Toast.makeText(this,R.string.confirmCloseApp, Toast.LENGTH_SHORT);
				mExitToast.getView().setPadding(25, 25, 25, 25);
				mExitToast.show();
			} else {
				finish(); 
				// Ends the whole process after finishing this activity.
				System.exit(0);
			}	
		}
	}
}
