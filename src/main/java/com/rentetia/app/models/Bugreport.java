package com.rentetia.app.models;

import com.cg.GlanceModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bug report: named entries (the text, the user id, the Android version) kept in the order they
 * were put.
 */
public class Bugreport extends GlanceModel {

	private Map<String, String> reportMap = new LinkedHashMap<String, String>();

	public Map<String, String> getReportMap() {
		return reportMap;
	}
}
