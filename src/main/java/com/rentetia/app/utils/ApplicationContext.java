/*
 * Application subclass that serves as a static hub for app-wide services. onCreate stores the
 * application context, then builds the shared pool, settings, conversation service binding,
 * lifecycle tracker and the NOTIFICATIONS label map. The static accessors read those fields
 * afterwards, so none of them may be used before onCreate has run. The API client, Amazon manager,
 * image manager and display size are created on first access and cached in static fields. logout
 * uses most of them, tearing down pool, tokens, settings and files in sequence before restarting
 * at authentication.
 */
package com.rentetia.app.utils;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.cg.CGClient;
import com.cg.GlancePool;
import com.rentetia.app.R;
import com.rentetia.app.activities.authentication.AuthenticationActivity;
import com.rentetia.app.activities.main.MainHostActivity;
import com.rentetia.app.gui.utils.IOUtil;
import com.rentetia.app.managers.Me;
import com.rentetia.app.models.Post;
import com.rentetia.app.services.ConversationService;
import com.rentetia.app.utils.net.GlanceImagesManager;
import com.rentetia.app.utils.net.anonymous.AmazonClientManager;
import com.rentetia.app.utils.settings.CgSettings;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationContext extends Application {

	/**
	 * Filled in onCreate, in insertion order, mapping each NotificationsTypes code to its label;
	 * it is null until then.
	 */
	public static LinkedHashMap<Integer, String> NOTIFICATIONS;
	public static AmazonClientManager amz;
	public static LifeCycleHandler lifeCycleHandler;
	/**
	 * Starts at 1, so the first id from generateViewId is 1.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	/**
	 * Cached by displaySize after its first call; null means the display has not been measured
	 * yet.
	 */
	private static Point		sDisplaySize	= null;
	private static GlancePool cgPool;
	private static Context 	ctx;
	private static CGClient		api;
	/**
	 * Set and cleared only by mConnection's callbacks, so it stays null until the bind started in
	 * onCreate connects.
	 */
	private static ConversationService	mConversationSRV;

	public static boolean isUserLoggedIn = true;
	public static boolean timelineIsCurrentTab = false;
	public static boolean newGlanceRegistration = false;
	/**
	 * When non-null, goToMainActivity reorders the existing instance to the front; logout sets it
	 * back to null.
	 */
	public static MainHostActivity mainPagerActivity;
	private static GlanceImagesManager glanceImagesManager;

	/**
	 * Only resume and pause change the flag. When moving from activity A to B, A's pause sets it
	 * true and B's resume sets it false again. It therefore reads true only while no activity is
	 * resumed, plus the short gap between those two calls.
	 */
	public class LifeCycleHandler implements Application.ActivityLifecycleCallbacks {

		static final String sTag = "genericLifeCicle";
		
		/**
		 * Starts true, becomes false when an activity resumes and true again when it pauses.
		 */
		public boolean appInbackground = true;

		@Override
		public void onActivityResumed(Activity activity) {
			appInbackground = false;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			appInbackground = true;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}
	}

	/**
	 * Returns the context stored in onCreate, which is null before that.
	 */
	public static Context getInstance() {
		return ctx;
	}

	public static class TutorialCards {
		public static final String DISCOVER = "dsc";
		public static final String DOCHECKIN = "dchk";
		public static final String INVITE = "invite";
		public static final String SEARCH = "search";
		public static final String WRITEPOST = "wp";
	}

	public static int SETTING_GLANCE_THRESHOLD = 5 * 60 * 1000;
	public static String SETTING_LOCATION = "";

	private static String s_FLURRY_KEY = "";
	/**
	 * Filled once in the static block; in non-debuggable builds logEvent drops any event whose uid
	 * param equals one of these entries.
	 */
	public static ArrayList<String> idsExcluded;

	static {
		idsExcluded = new ArrayList<String>();
		idsExcluded.add("1841928699");
		idsExcluded.add("100006032921685");
		idsExcluded.add("100006032921672");
		idsExcluded.add("100006032921673");
		idsExcluded.add("100001168266156");
		idsExcluded.add("100006032921849");
		idsExcluded.add("100006032921897");
		idsExcluded.add("100006032921913");
		idsExcluded.add("100006032921859");
		idsExcluded.add("582829430");
		idsExcluded.add("100006032922038");
		idsExcluded.add("100006032922064");
		idsExcluded.add("1490254995");
		idsExcluded.add("100006032921704");
		idsExcluded.add("100006032922724");
		idsExcluded.add("100006032922684");
		idsExcluded.add("100006032922731");
		idsExcluded.add("0");
		idsExcluded.add("100006032922819");
		idsExcluded.add("100006032922914");
		idsExcluded.add("100006032922957");
		idsExcluded.add("100006032925508");
		idsExcluded.add("100006032926114");

	}
	
	/**
	 * Arrays.asList gives a fixed-size list, so add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static List<String> facebookPermissions = Arrays.asList("public_profile",
			"user_photos", "email", "user_birthday",
			"user_friends");

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first, because the pool, the notification labels and every static accessor
		// read ctx.
		ApplicationContext.ctx = getApplicationContext();
		cgPool = GlancePool.getInstance(ctx);
		CgSettings.getInstance();
		Intent conversationServiceIntent = new Intent(this, ConversationService.class);
		// The bind is asynchronous; mConversationSRV is set only once mConnection's
		// onServiceConnected runs.
		bindService(conversationServiceIntent, mConnection, Context.BIND_AUTO_CREATE);

		lifeCycleHandler = new LifeCycleHandler();
		registerActivityLifecycleCallbacks(lifeCycleHandler);

		s_FLURRY_KEY = getString(R.string.flurry);

		// Notifications vector
		NOTIFICATIONS = new LinkedHashMap<Integer, String>();
		// Each label goes through IOUtil.injectBoldParams for the %1$s placeholder, and the
		// String.valueOf of the result is stored.
		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_FB_ADD_FRIEND, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_FACEBOOK_REQUEST), new String[] { "%1$s" })));
		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_GLANCE, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_FRIEND_SENT_U_GLANCE), new String[] { "%1$s" })));
		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_SEARCH_U, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_SOMEONE_SEARCH_U), new String[] { "%1$s" })));
		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_ANSWER_UR_SEARCH, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_ANSWER_FOR_SEARCH), new String[] { "%1$s" })));
		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_IS_UR_FRIENDS, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_NEW_FRIEND), new String[] { "%1$s" })));

		// This label has two placeholders, so it goes through injectBoldParams twice, first for
		// %1$s and then for %2$s, before being stored.
		String label = getString(R.string.NOTIFICATION_LABEL_USER_COMMENT_OWNER_POST);
		label = String.valueOf(IOUtil.injectBoldParams(ctx, label, new String[] { "%1$s" }));
		label = String.valueOf(IOUtil.injectBoldParams(ctx, label, new String[] { "%2$s" }));
		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_COMMENT_POST_OF, label);
		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_COMMENTS_HIS_POST, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_OWNER_COMMENT_HIS_POST), new String[] { "%1$s" })));
		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_COMMENTS_YOUR_POST, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_USER_COMMENT_YOUR_POST), new String[] { "%1$s" })));
		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_LIKES_YOUR_POST, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_USER_LIKE_YOUR_POST), new String[] { "%1$s" })));
		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_WROTE_REPORT_POST, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_ALERT_POST), new String[] { "%1$s" })));

		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_SENT_MESSAGE, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_NEW_MESSAGE), new String[] { "%1$s" })));

		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_SENT_FRIEND_GLANCE, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_FRIEND_SENT_U_GLANCE), new String[] { "%1$s" })));

		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_SUBSCRIBE_TO_RENTETIA, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_FRIEND_IS_ON_RENTETIA), new String[] { "%1$s" })));

		NOTIFICATIONS.put(NotificationsTypes.NOTIFICATION_USER_CHECKED_IN_YOUR_ROUTE, String.valueOf(IOUtil.injectBoldParams(ctx, getString(R.string.NOTIFICATION_LABEL_USERS_AROUND), new String[] { "%1$s" })));

		FacebookSdk.sdkInitialize(getApplicationContext());
		FlurryAgent.setReportLocation(true);
		
		// Clearing the Picasso cache
		PicassoTools.clearCache(Picasso.with(getInstance()));

	}

	/**
	 * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY, meaning
	 * startActivity on it would find a target.
	 */
	public static boolean isCallable(Intent intent) {
		List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(
				intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Uses deleteDir to delete each entry of the parent of the cache directory, except the one
	 * named "lib", and logs every name it removes.
	 */
	public static void clearData() {

		File cache = ctx.getCacheDir();
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
					Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
				}
			}
		}
	}

	/**
	 * Works depth-first: children are removed before their directory. The first child that fails
	 * to delete stops the walk and returns false, leaving the rest in place. A plain file skips
	 * the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Reuses the cached client only when no context is passed; any non-null context builds a fresh
	 * CGClient and replaces the cache. With a null context and no cached client, one is built on
	 * the application context.
	 */
	public static CGClient api(Context context) {

		if (api != null && context == null) {
			return api;
		}

		api = new CGClient(context == null ? ctx : context);

		return api;
	}

	/**
	 * Built on the first call from the private "com.rentetia" shared preferences, then cached in
	 * the public amz field.
	 */
	public static AmazonClientManager amz() {
		if (amz == null) {
			amz = new AmazonClientManager(ctx.getSharedPreferences(
					"com.rentetia",
					Context.MODE_PRIVATE));
		}

		return amz;
	}

	public static GlancePool cgpool() {
		return cgPool;
	}

	public static CGClient api() {
		return api(null);
	}

	/**
	 * If the service is not bound yet, this starts a new bind and returns the current value, which
	 * is still null. Callers get the service only on a later call, after the connection arrives.
	 */
	public static ConversationService conversationSRV() {
		if (mConversationSRV == null) {
			Intent conversationServiceIntent = new Intent(getInstance(), ConversationService.class);
			ApplicationContext.getInstance().bindService(conversationServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		}
		return mConversationSRV;
	}

	/**
	 * Flurry Events
	 */
	public static void mylogEvent(String message) {
		mylogEvent(message, new HashMap<String, String>());
	}

	/**
	 * Adds uid, age and gender from Me's current user to params, overwriting any same keys in the
	 * caller's map, which is changed in place. The uid then drives the exclusion check in
	 * logEvent.
	 */
	public static void mylogEvent(String message, Map<String, String> params) {

		if (params == null) {
			params = new HashMap<String, String>();
		}
		params.put("uid", Me.getInstance().current().userId);
		params.put("age", Me.getInstance().current().getAge());
		params.put("gender", Me.getInstance().current().sex);

		logEvent(message, params);
	}

	public static void logEvent(String message) {
		logEvent(message, null);
	}

	public static void logEvent(String message, Map<String, String> params) {

		// Reads the FLAG_DEBUGGABLE bit from the installed application info.
		boolean isDebuggable = (0 != (ApplicationContext.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		// Excluded users are only skipped in non-debuggable builds
		if (!isDebuggable && params != null && params.containsKey("uid")) {
			if (idsExcluded.contains(params.get("uid"))) {
				return;
			}
		}

		if (params != null) {
			FlurryAgent.logEvent(message, params);
		} else {
			FlurryAgent.logEvent(message);
		}
	}

    public static GlanceImagesManager imagesManager() {

        if (glanceImagesManager == null) {
            glanceImagesManager = new GlanceImagesManager();
        }

        return glanceImagesManager;
    }

	/**
	 * Measured once from the default display. Later calls return the same Point object, so a
	 * caller that changes it changes the cached size.
	 */
	public static Point displaySize() {
		if (sDisplaySize == null) {
			Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			sDisplaySize = new Point();
			display.getSize(sDisplaySize);
		}
		return sDisplaySize;
	}

	public static void goToMainActivity(Activity ctx) {

		Intent directionIntent = new Intent(ctx, MainHostActivity.class);

		// When an instance already exists, REORDER_TO_FRONT brings it forward instead of stacking
		// a second copy.
		if (ApplicationContext.mainPagerActivity != null) {
			directionIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

		ctx.startActivity(directionIntent);
		ctx.finish();
	}

    /**
     * Shared by onCreate and conversationSRV; a disconnect resets mConversationSRV to null, so the
     * next conversationSRV call binds again.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            ConversationService.ConversationServiceBinder binder = (ConversationService.ConversationServiceBinder) service;
            mConversationSRV = binder.getService();

        }

        public void onServiceDisconnected(ComponentName className) {
            mConversationSRV = null;
        }

    };

	/**
	 * Logout the user
	 */

	public static void logout(Activity activity) {

		// Teardown runs in this order: notifications cancelled, main activity reference dropped,
		// Post objects cleared from the pool, Facebook session ended, settings flag persisted,
		// pending requests cancelled, whole pool unloaded, tokens cleared, app files deleted and
		// pool reset; only then is the authentication screen opened.
		Intent intentLogout = new Intent(activity, AuthenticationActivity.class);
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		ApplicationContext.mainPagerActivity = null;

		// Post gets its own clear, unload and reset before the later whole-pool unload(null) and
		// reset(null).
		ApplicationContext.cgpool().find(Post.class).clear();
		ApplicationContext.cgpool().unload(Post.class);
		ApplicationContext.cgpool().reset(Post.class);

		ApplicationContext.callFacebookLogout(activity);
		CgSettings.getInstance().rememberOptions.mNotificationsFirstRequest = true;
		CgSettings.getInstance().persist();

		ApplicationContext.api().cancelAllRequests();

		ApplicationContext.cgpool().unload(null);
		ApplicationContext.api().closeAndClearTokenInformation();
		ApplicationContext.clearData();
		ApplicationContext.cgpool().reset(null);
		// The intent is started from the application context, which needs NEW_TASK. CLEAR_TASK
		// removes every existing activity in that task, so back does not return into the
		// logged-out screens.
		intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intentLogout);
		activity.finish();

	}

	public static void callFacebookLogout(Context context) {
		LoginManager.getInstance().logOut();
	}


	/**
	 * Methods for generating unique ids for layout views
	 *
	 */

	public static int generateViewId() {
		// Compare-and-set loop that retries when another thread changed the counter between get
		// and set, so each caller gets a distinct value. Values stay in 1..0x00FFFFFF: at
		// 0x00FFFFFF the call returns that value and stores 1, so ids repeat after wrapping.
		for (; ; ) {
			final int result = sNextGeneratedId.get();

			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1;
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// Returns the versionCode of this package as installed.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

}
