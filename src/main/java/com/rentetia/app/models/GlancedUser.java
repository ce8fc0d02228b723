package com.rentetia.app.models;

import com.cg.GlanceModel;

public class GlancedUser extends GlanceModel{

	public String userId;

	public String name;

	public boolean glanced;

	public long timestamp;

	/**
	 * glanced starts false; saveAsGlanced in PeopleAround sets it true with a timestamp in
	 * milliseconds.
	 */
	public GlancedUser() {
		super();
		glanced = false;
	}
}
