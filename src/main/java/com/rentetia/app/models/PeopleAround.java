package com.rentetia.app.models;

import com.rentetia.app.utils.ApplicationContext;

public class PeopleAround extends GlancedUser {

	public int rowType;

	public PeopleAround() {
		rowType = 2;
	}

	/**
	 * timestamp is stored in milliseconds, as the profile's glance threshold reads it. persist runs
	 * after put so that the stored data includes this entry.
	 */
	public void saveAsGlanced() {

		GlancedUser g = new GlancedUser();
		g.userId = userId;
		g.name = name;
		g.timestamp = System.currentTimeMillis();
		g.glanced = true;

		ApplicationContext.cgpool().find(GlancedUser.class).put(userId, g);
		ApplicationContext.cgpool().persist(GlancedUser.class);
	}

}
