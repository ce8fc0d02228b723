/*
 * Model of a city whose private name, id and active values are read and written only through the
 * matching getters and setters.
 */
package com.rentetia.app.models;

import com.cg.GlanceModel;

public class City extends GlanceModel {

	private String name;

	private Number id;

	private Number active;

	public Number getId() {
		return id;
	}

	public void setId(Number cityId) {
		this.id = cityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String cityName) {
		this.name = cityName;
	}

	public Number getActive() {
		return active;
	}

	public void setActive(Number active) {
		this.active = active;
	}
}
