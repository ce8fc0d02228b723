/*
 * Formats a timestamp given in seconds into localized date and time strings. getInstance reuses
 * one shared instance and overwrites its calendar on every call, so a caller must format right
 * after getInstance, before any other caller resets it. Each formatter reads mCalendar; month and
 * weekday names use Me's locale, and templates come from string resources.
 */
package com.rentetia.app.utils.time;

import com.rentetia.app.R;
import com.rentetia.app.managers.Me;
import com.rentetia.app.utils.ApplicationContext;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class GlanceTimeUtil {

	public enum CG_TIME_FORMAT {

		LONG;
	}

	private Calendar mCalendar;
	private long mTimestamp;
	
	private String week = ApplicationContext.getInstance().getString(R.string.week);
	private String weeks = ApplicationContext.getInstance().getString(R.string.weeks);
	private String ago = ApplicationContext.getInstance().getResources().getString(R.string.ago);
	private String days = ApplicationContext.getInstance().getResources().getString(R.string.day_short);
	
	private static GlanceTimeUtil instance;

	private GlanceTimeUtil() {

	}

	// timestamp is expressed in seconds
	public static GlanceTimeUtil getInstance(long timestamp) {

		// The same object is returned to every caller, so a previously returned reference now
		// reflects the new timestamp.
		instance = instance != null ? instance : new GlanceTimeUtil();
		instance.mTimestamp = timestamp;
		instance.mCalendar = GregorianCalendar.getInstance();
		// Seconds become milliseconds, so 90 becomes 90000 ms, that is 90 seconds after the epoch.
		Timestamp timeStampDate = new Timestamp(timestamp * 1000);
		instance.mCalendar.setTimeInMillis(timeStampDate.getTime());

		return instance;

	}

	public String toString(CG_TIME_FORMAT format) {

		String formattedString = null;

		switch (format) {

		case LONG:
			// Zero-padded 24-hour fields, so 9:05 gives "09" and "05".
			String hours = String.format("%02d", mCalendar.get(Calendar.HOUR_OF_DAY));
			String minutes = String.format("%02d", mCalendar.get(Calendar.MINUTE));

			// The template's {day} becomes the weekday name plus day of month, such as "Monday 3",
			// and {month} becomes the full month name.
			String time = ApplicationContext.getInstance().getResources().getString(R.string.cg_date_long_format)
					.replace("{month}", mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Me.getInstance().getLocale()))
					.replace("{day}", mCalendar.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG, Me.getInstance().getLocale()) + " " + mCalendar.get(Calendar.DAY_OF_MONTH)).replace("{hours}", hours)
					.replace("{minutes}", minutes);
			formattedString = time;
			break;

		}

		return formattedString;
	}
	
	
	
	public String getDateWithYear(CG_TIME_FORMAT format) {

		String formattedString = null;

		switch (format) {
		case LONG:

			// Day number, full month name and four-digit year are joined by single spaces.
			String date = mCalendar.get(Calendar.DAY_OF_MONTH) + " "
					+ mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Me.getInstance().getLocale()) + " " + mCalendar.get(Calendar.YEAR);
			
			formattedString = date;
			break;

		}

		return formattedString;
	}
	
	public String getDate(){
		
		// Uses the device's default locale and time zone, unlike the other methods, which name
		// month and weekday in Me's locale.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

		String date = format.format(new Date(mCalendar.getTimeInMillis()));
	    
		return date;
		
	}

	public String getTimeFromTimestamp(CG_TIME_FORMAT format) {

		String formattedTime = null;

		switch (format) {
		case LONG:

			String hours = String.format("%02d", mCalendar.get(Calendar.HOUR_OF_DAY));
			String minutes = String.format("%02d", mCalendar.get(Calendar.MINUTE));

			String time = hours + ":" + minutes;
			formattedTime = time;

			break;

		}

		return formattedTime;
	}

	/**
	 * The result is in seconds and includes daylight saving in force now, so a zone one hour ahead
	 * gives 3600.
	 */
	public static int getCurrentTimezoneOffset() {

		TimeZone tz = TimeZone.getDefault();
		Date currenTimeZone = new Date();
		return tz.getOffset(currenTimeZone.getTime()) / 1000;
	}
	
	public String timeAgo(){
		
        Calendar now = GregorianCalendar.getInstance();
		
		// Uses abbreviated relative wording measured against the current time; a minimum
		// resolution of 0 places no lower bound on the unit used.
		CharSequence dateTimeAgoStr = android.text.format.DateUtils.getRelativeTimeSpanString(mCalendar.getTimeInMillis(), now.getTimeInMillis(),0, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE);

		return (String)dateTimeAgoStr;
		
	}
}
