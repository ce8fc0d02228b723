/*
 * Plain model holding a Facebook id, a display name and a username.
 */
package com.rentetia.app.models;

import com.cg.GlanceModel;

public class FacebookUser extends GlanceModel {

	public Long fbId;
	public String name;
	public String username;

}
