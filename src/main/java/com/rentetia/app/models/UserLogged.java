package com.rentetia.app.models;

/**
 * Representing users logged to the application. Extends POJO user adding mMode value status
 *
 */
public class UserLogged extends GlanceUser {

	public static final int NORMAL_MODE = 1;

	public static final int EXPLORE_MODE = 0;

	/**
	 * Starts at NORMAL_MODE (1); EXPLORE_MODE is 0, so it is never the default.
	 */
	public int mMode = NORMAL_MODE;

}
