/*
 * A process-wide settings singleton holding check-in preferences and remembered options.
 * getInstance loads it lazily from the private "cg_preferences" store under the key "cgsettings",
 * the lowercased simple class name. If the stored object is missing or loading throws, it falls
 * back to a fresh instance. Field changes live only in memory until persist writes the whole
 * object back under the same key.
 */
package com.rentetia.app.utils.settings;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.rentetia.app.dto.Station;
import com.rentetia.app.utils.ApplicationContext;

public class CgSettings {

	public class PreferencesCheckin {

		public int mVisibility;
		public Station msource;
		public Station mDestination;
		public boolean mFbShare;

		/**
		 * Visibility is kept as an ordinal, so PUBLIC is stored as 1 and reordering
		 * CheckInVisibility would change what stored values mean.
		 */
		public PreferencesCheckin() {
			mFbShare = false;
			mVisibility = CheckInVisibility.PUBLIC.ordinal();
		}
	}

	public class RememberOptions {

		public boolean mNotificationsFirstRequest = true;
		public boolean mFirstPostInserted = false;
		public boolean firstOpen = true;
		public boolean resetdone = false;
		public int cityId = -1;
		public long guestbook_stream_lastupdate = 0;

		public Location me_last_location = null;

		public String tempusername;
		public String temppwd;
	}

	public static enum CheckInVisibility {
		PRIVATE, PUBLIC
	}

	private final static String sTag = "CgSettings";

	private static final String sCG_PREFERENCES = "cg_preferences";

	public PreferencesCheckin mcheckInSettings = new PreferencesCheckin();

	public RememberOptions rememberOptions = new RememberOptions();

	private static CgSettings instance;

	private CgSettings() {
	}

	/**
	 * The lazy initialisation has no synchronisation, and after the first call the stored data is
	 * never reread.
	 */
	public static CgSettings getInstance() {

		if (instance == null) {
			Log.v(sTag, "try to retrieve settings from storage");
			try {
				ComplexPreferences preferences = ComplexPreferences
						.getComplexPreferences(
								ApplicationContext.getInstance(),
								sCG_PREFERENCES, Context.MODE_PRIVATE);
				instance = preferences.getObject(CgSettings.class
						.getSimpleName().toLowerCase(), CgSettings.class);

			} catch (Exception e) {
				Log.v(sTag, "no retrieve from storage");
				// Clearing the field lets the null check below create a default instance for any
				// read error.
				instance = null;

			}
			if (instance == null) {
				Log
						.v(sTag, "setting in storage are null will be create new instance");
				instance = new CgSettings();
			}
			Log.d(sTag, "return new setting instance");
		}
		return instance;

	}

	public void persist() {

		Log.v(sTag, "save setting instance on storage");

		ComplexPreferences preferences = ComplexPreferences
				.getComplexPreferences(ApplicationContext.getInstance(),
						sCG_PREFERENCES, Context.MODE_PRIVATE);

		// Writes under the same "cgsettings" key that getInstance reads, so the two must stay in
		// step.
		preferences.putObject(getClass().getSimpleName().toLowerCase(),
				this);
		preferences.commit();

		Log.v(sTag, "save has been successfly");
	}

}
