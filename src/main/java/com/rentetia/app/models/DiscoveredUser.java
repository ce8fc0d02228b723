/*
 * A PeopleAround row with a selection flag, an age string and a city id. toGlanceUser copies only
 * userId, name and cityId into a new GlanceUser.
 */
package com.rentetia.app.models;

public class DiscoveredUser extends PeopleAround{

	public boolean selected;
	
	public String age;
	
	public int cityId;

	public DiscoveredUser(){
		super();
		selected = false;
		age = "";
	}
	
	public GlanceUser toGlanceUser(){
		GlanceUser gu = new GlanceUser();
		gu.userId=userId;
		gu.name=name;
		gu.cityId = cityId;
		return gu;
	}

}
