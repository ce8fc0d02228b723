/*
 * Plain model holding a blocked user's id and name as public fields.
 */
package com.rentetia.app.models;

import com.cg.GlanceModel;

public class BlockedUser extends GlanceModel {

	public String id;

	public String name;

}
