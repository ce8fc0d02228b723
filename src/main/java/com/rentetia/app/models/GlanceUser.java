/*
 * User profile model that Gson writes to JSON with version filtering. getUserAsJsonString takes a
 * version, and Gson leaves out every field whose @Until value is at or below that version. getAge
 * turns the birthday string into a year count, and getCompleteName joins name and surname.
 */
package com.rentetia.app.models;

import com.cg.GlanceModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Until;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GlanceUser extends GlanceModel {

	/**
	 * Written to JSON under the name glanceId instead of the field name.
	 */
	@SerializedName(value = "glanceId")
	@Until(3)
	public String identityId;

	@Until(3)
	public String deviceId;

	@Until(1)
	public Long fbId;

	@Until(3)
	public String name;

	@Until(3)
	public String surname;

	@Until(1)
	public String mail;

	@Until(1)
	public String lastIdentityUpdate;

	@Until(2)
	public String lastLogin;

	@Until(2)
	public String lastLogout;

	@Until(1)
	public String password;

	@Until(1)
	public String sex;

	@Until(3)
	public String birthday;

	@Until(3)
	public String locale;

	@Until(2)
	public String userId;

	@SerializedName(value = "eyesColor")
	@Until(2)
	public Integer eyes_color = null;

	@SerializedName(value = "hairColor")
	@Until(2)
	public Integer hair_color = null;

	@SerializedName(value = "heightRange")
	@Until(2)
	public Integer height_range = null;

	@Until(2)
	public Integer build = null;

	@SerializedName(value = "hairLength")
	@Until(2)
	public Integer hair_length = null;

	@Until(1)
	public int timezone;

	@Until(3)
	public String acquisition;

	@Until(2)
	public int cityId;

	@Expose(deserialize = false)
	@Until(3)
	int system = 1;

	public String getUserAsJsonString(double gsonVersion) {
		GsonBuilder builder = new GsonBuilder();
		builder.setVersion(gsonVersion);
		Gson gson = builder.create();
		return gson.toJson(this);
	}

	public GlanceUser() {
	}

	/**
	 * Age is the current year minus the birth year, so it ignores whether this year's birthday has
	 * passed yet. A birth year ten years back gives "10" on any day of the year.
	 */
	public String getAge() {
		DateFormat formatter;
		Date birthdayDate;
		formatter = new SimpleDateFormat("yyyy-mm-dd");
		try {
			birthdayDate = formatter.parse(birthday);
		} catch (ParseException e) {
			// fall back to the legacy Date string parser
			birthdayDate = new Date(birthday);
		}
		Calendar c = Calendar.getInstance();
		c.setTime(birthdayDate);
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		return "" + (now.get(Calendar.YEAR) - c.get(Calendar.YEAR));
	}

	/**
	 * A null surname returns the name alone; otherwise the two are joined with a single space.
	 */
	public String getCompleteName() {
		return surname == null ? name : name + " " + surname;

	}

}
