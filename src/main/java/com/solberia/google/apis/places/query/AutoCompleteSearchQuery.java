package com.solberia.google.apis.places.query;

import android.location.Location;

/**
 * Parameters of a place autocomplete request. Unset (null) values are not sent.
 */
public class AutoCompleteSearchQuery {

    private String mInput;
    private Location mLocation;
    private Integer mRadius;
    private String[] mTypes;
    private String mLanguage;

    public String getInput() {
        return mInput;
    }

    public void setInput(String input) {
        mInput = input;
    }

    public Location getLocation() {
        return mLocation;
    }

    /** The point to bias predictions around; may be null (no bias). */
    public void setLocation(Location location) {
        mLocation = location;
    }

    public Integer getRadius() {
        return mRadius;
    }

    /** Radius in metres around the location. */
    public void setRadius(int radius) {
        mRadius = radius;
    }

    public String[] getTypes() {
        return mTypes;
    }

    /** Place types to restrict the predictions to, e.g. {"address"}. */
    public void setTypes(String[] types) {
        mTypes = types;
    }

    public String getLanguage() {
        return mLanguage;
    }

    /** Language code of the answers, e.g. "en". */
    public void setLanguage(String language) {
        mLanguage = language;
    }
}
