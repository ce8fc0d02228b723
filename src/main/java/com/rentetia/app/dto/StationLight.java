/*
 * Light station record; its id, distance and coordinates are all strings.
 */
package com.rentetia.app.dto;

import java.io.Serializable;

public class StationLight implements Serializable {
    public String stationId, distance, lat, lon;
}
