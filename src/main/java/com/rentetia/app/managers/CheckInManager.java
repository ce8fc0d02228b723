/*
 * Starts check-ins through the server API and tracks how long the current one has left,
 * broadcasting progress, expiry and result events to registered listeners. insert builds the
 * request. InternalCheckInCallback then stores the returned check-in in the shared pool, stamps
 * its start time and starts a Timer whose CheckerTask polls every CHECKIN_CHECK_INTERVAL ms.
 * Events reach listeners through fire, which maps event codes to listener methods. The singleton
 * keeps one host activity, one timer and a copy-on-write listener list, so listeners may be added
 * or removed while an event is being delivered.
 */
package com.rentetia.app.managers;

import android.app.Activity;

import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.dto.LastCheckin;
import com.rentetia.app.models.DiscoveredUser;
import com.rentetia.app.models.PeopleAround;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.network.RentetiaCallBack;
import com.facebook.AccessToken;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInManager {

	//
	// Definition Area
	//
	public static final int                           CHECKIN_EXECUTED = 50;
	public static final int                           CHECKIN_EXECUTION_ERROR = 51;
	public static final int                           CHECKIN_ROUTES_NOT_AVAILABLE =72;
	/**
	 * Polling period in milliseconds, so CheckerTask runs every 10 seconds.
	 */
	public static final int CHECKIN_CHECK_INTERVAL = 10000;
	private static CheckInManager         INSTANCE = new CheckInManager();
	private Activity                             mHostActivity;
	private Timer mCheckinCheckerTimer;
	private List<CheckinListener> mCheckinListeners = new CopyOnWriteArrayList<CheckinListener>();


	//
	// Constructors Area
	//
	private CheckInManager()
	{
	}

	/**
	 * With no argument the previously stored activity is kept; insert passes it to the request
	 * callback, so an activity should be supplied at least once before calling insert.
	 */
	public static CheckInManager util(Activity... context)
	{
		INSTANCE.mHostActivity= context.length > 0 ? context[0] : INSTANCE.mHostActivity;
		return INSTANCE;
	}

	public void addListener(CheckinListener callback){mCheckinListeners.add(callback);}
	public void removeListener(CheckinListener listener){mCheckinListeners.remove(listener);}



	//
	// Methods Area
	//
	public void insert(double lng, double lat, boolean visibility, boolean facebookShare)
	{

        JSONObject checkInJson = new JSONObject();
        HashMap<String, String> params = new HashMap<>();

        try
		{
			// The Facebook token is attached only when sharing is requested and a current access
			// token exists.
			if(facebookShare  && AccessToken.getCurrentAccessToken() != null )
			{
				checkInJson.put("fbtoken", AccessToken.getCurrentAccessToken().getToken());
			}

            // Both endpoints are encoded as longitude|latitude strings; start is the user's last
            // known location, end is the given coordinates.
            checkInJson.put("start", Me.getInstance().lastLocation().getLongitude()+"|"+Me.getInstance().lastLocation().getLatitude());
            checkInJson.put("end", lng+"|"+lat);
            checkInJson.put("privacy", visibility ? "1" : "0");
            params.put("checkin", checkInJson.toString());
            params.put("skipwalk", "1");
            ApplicationContext.api().requestAction("checkin.insert", params, new InternalCheckInCallback());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Starts the periodic checker when a checkin is still active and no checker is running.
	 */
	public void onResume()
	{

		// The null test on the timer keeps repeated resumes from scheduling a second checker.
		if(Me.getInstance().lastCheckIn() != null && !Me.getInstance().lastCheckIn().isExpire() && mCheckinCheckerTimer == null)
		{
			mCheckinCheckerTimer = new Timer();
			mCheckinCheckerTimer.schedule(new CheckerTask() , 0 , CHECKIN_CHECK_INTERVAL);
		}
	}


	/**
	 * Stops the periodic checker.
	 */
	public void onDestroy()
	{
		if(mCheckinCheckerTimer != null)
		{
			mCheckinCheckerTimer.cancel();
			mCheckinCheckerTimer=null;
		}
	}


	/**
	 * Util method, can be used but is not compulsory
	 */
	public void fire(int eventCode, int codeResult)
	{
		// Turns the int into a string so it goes through the varargs overload; the DONE branch
		// parses it back.
		fire(eventCode, "" + codeResult);
	}

	/**
	 * Util method, can be used but is not compulsory
	 */
	public void fire(int eventCode, String... params)
	{
		switch (eventCode)
		{
			case CheckinListener.CHECKIN_PROGRESS_EVENT:
				for(CheckinListener cl : mCheckinListeners)
				{
					// PROGRESS events need two numeric params, elapsed seconds then seconds left;
					// with fewer params the array index fails.
					cl.onCheckinProgress(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
				}
				break;
			case CheckinListener.CHECKIN_EXPIRE_EVENT:
				// Cancelling and nulling the timer lets a later onResume or successful check-in
				// schedule a fresh checker; the stored LastCheckin collection is reset before
				// listeners hear of the expiry.
				if(mCheckinCheckerTimer != null)
				{
					mCheckinCheckerTimer.cancel();
				}
				mCheckinCheckerTimer=null;
                ApplicationContext.cgpool().reset(LastCheckin.class);
				for (CheckinListener cl : mCheckinListeners)
				{
					cl.onCheckinExpire();
				}
				break;
			case CheckinListener.DONE:
				if(Integer.parseInt(params[0]) == CHECKIN_EXECUTED)
				{
					for(CheckinListener responseCB : mCheckinListeners)
					{
						responseCB.onCheckinSuccess(Integer.parseInt(params[0]));
					}
				}
				else
				{
					for(CheckinListener responseCB : mCheckinListeners)
					{
						responseCB.onCheckinSuccess(Integer.parseInt(params[0]));
					}
				}
				break;
		}
	}


	//
	// Inner Classes
	//
	public interface CheckinListener
	{

		public int CHECKIN_PROGRESS_EVENT = 33332;
		public int CHECKIN_EXPIRE_EVENT = 33333;
		public int DONE = 33334;

		public void onCheckinProgress(int expired, int expiringIn);

		public void onCheckinExpire();


		/**
		 * CODE VALUE CAN BE 50 | 72
		 */
		public void onCheckinSuccess(int code);

		/**
		 * CODE VALUE CAN BE ONLY 72
		 */
		public void onCheckinFailure(int code);

	}

	private class CheckerTask extends TimerTask
	{

		/**
		 * Runs on the Timer's own background thread, so listener methods called from here are not
		 * on the Android UI thread.
		 */
		@Override
		public void run()
		{
			// A missing check-in is treated as expired.
			if(Me.getInstance().lastCheckIn() == null )
			{
				fire(CheckinListener.CHECKIN_EXPIRE_EVENT);
			}
			else
            {
                long timeStampNow = System.currentTimeMillis() / 1000 ;
                // Both values are epoch seconds. For example, a check-in stamped at 1000 with
                // secondsLeft 600 gives a progress event (300, 600) at 1300, and at 1601 an
                // expiry, since 601 > 600.
                int timeElapsed = (int) (timeStampNow - Me.getInstance().lastCheckIn().whenHasDone);
                if(timeElapsed > Me.getInstance().lastCheckIn().secondsLeft)
                {
                    fire(CheckinListener.CHECKIN_EXPIRE_EVENT);
                }
                else
                {
                    fire(CheckinListener.CHECKIN_PROGRESS_EVENT, ""+timeElapsed, "" + Me.getInstance().lastCheckIn().secondsLeft );
                }
            }
		}
	}

	/**
	 * INNER CALLBACK CLASS
	 */
	private class InternalCheckInCallback extends RentetiaCallBack
	{

		// DEFINITION block
		private boolean isEvent = false;

		// Constructor Block
		public InternalCheckInCallback()
		{

			super(mHostActivity, false, true);
			isEvent = true;
			this.skipMutiResponces = true;
		}


		// METHOD BLOCK
		@Override
		public void success(GlanceResponse response)
		{

			// Only status 200 is stored; any other status is reported as a DONE event carrying
			// CHECKIN_ROUTES_NOT_AVAILABLE.
			if (response.status == 200)
			{
                LinkedHashMap<String, LastCheckin> checkinMap = new LinkedHashMap<>();
				LastCheckin checkin = new LastCheckin(response);
				// The check-in is stored under the single key "0" in the LastCheckin collection.
				checkinMap.put("0", checkin);
				ApplicationContext.cgpool().find(LastCheckin.class);
				ApplicationContext.cgpool().updatePersist(checkinMap, LastCheckin.class);
				// The start stamp is taken locally in epoch seconds, the unit CheckerTask
				// subtracts from.
				Me.getInstance().lastCheckIn().whenHasDone = System.currentTimeMillis() / 1000 ;
                ApplicationContext.cgpool().persist(LastCheckin.class);
                // The discovered-user and people-around collections are reset once a new check-in
                // is stored.
                ApplicationContext.cgpool().reset(DiscoveredUser.class);
                ApplicationContext.cgpool().reset(PeopleAround.class);
				// Any running checker is cancelled before its replacement is created, so only one
				// polls; the zero delay sends a first progress event at once.
				if(mCheckinCheckerTimer != null)
				{
					mCheckinCheckerTimer.cancel();
				}
				mCheckinCheckerTimer = new Timer();
				mCheckinCheckerTimer.schedule(new CheckerTask() , 0 , CHECKIN_CHECK_INTERVAL);
				fire(CheckinListener.DONE, CHECKIN_EXECUTED);
			}
			else
			{
				fire(CheckinListener.DONE, CHECKIN_ROUTES_NOT_AVAILABLE);
			}

		}

		@Override
		public void failure(GlanceResponse response)
		{
			// Transport failures reach listeners through onCheckinFailure, always with
			// CHECKIN_ROUTES_NOT_AVAILABLE.
			for (Iterator<CheckinListener> iterator = mCheckinListeners.iterator(); iterator.hasNext();)
			{
				CheckinListener listener = iterator.next();
				listener.onCheckinFailure(CHECKIN_ROUTES_NOT_AVAILABLE);
			}
		}
	}

	}
