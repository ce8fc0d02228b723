package com.rentetia.app.dto;

/**
 * Coordinates are strings; callers must parse them before any math.
 */
public class Geopoint {

    public String mlat;
    public String mLon;

}
