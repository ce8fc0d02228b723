/*
 * Plain model of a saved route: start and end places and stations, timestamps that default to 0,
 * channel and change lists, and privacy and day settings.
 */
package com.rentetia.app.models;

import com.cg.GlanceModel;

public class Route extends GlanceModel {

	public int pathId;

	public String start;

	public String stationStart;

	public long start_timestamp = 0;

	public String end;

	public long end_timestamp = 0;

	public long return_timestamp = 0;

	public String[] channels;

	public int updates;

	public int privacy;

	public String days;

	public String stationEnd;

	public String[] changes;
	
	public long createTime;
	
	public long routeTimestamp;

}
