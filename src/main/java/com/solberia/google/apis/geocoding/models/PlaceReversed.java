/*
 * Models one place record of address parts, a formatted address, geometry, a place id and type
 * strings, which Gson fills by reading snake_case JSON keys through SerializedName into camelCase
 * fields.
 */
package com.solberia.google.apis.geocoding.models;

import com.solberia.google.apis.commons.models.AddressComponent;
import com.solberia.google.apis.commons.models.Geometry;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlaceReversed implements Serializable {
    /**
     * Both lists start empty rather than null, so a new instance can be iterated before any data
     * is assigned.
     */
    @SerializedName("address_components")
    @Expose
    public List<AddressComponent> addressComponents = new ArrayList<AddressComponent>();
    @SerializedName("formatted_address")
    @Expose
    public String formattedAddress;
    @Expose
    public Geometry geometry;
    @SerializedName("place_id")
    @Expose
    public String placeId;
    @Expose
    public List<String> types = new ArrayList<String>();

}
