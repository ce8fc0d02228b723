/*
 * Holds a latitude and longitude pair, plus a map that starts empty for any other properties.
 */
package com.solberia.google.apis.commons.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Northeast implements Serializable {

    public double lat;
    public double lng;
    public Map<String, Object> additionalProperties = new HashMap<String, Object>();

}
