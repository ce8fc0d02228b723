/*
 * Models a detailed place record of address data, geometry, identifiers, links, naming and types,
 * which Gson fills by mapping snake_case JSON keys to camelCase fields through SerializedName.
 * Every field is exposed, and the two lists start empty so a fresh instance can be iterated.
 */
package com.solberia.google.apis.places.models;

import com.solberia.google.apis.commons.models.AddressComponent;
import com.solberia.google.apis.commons.models.Geometry;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlaceDetails implements Serializable {

    @Expose
    @SerializedName("address_components")
    public List<AddressComponent> addressComponents = new ArrayList<AddressComponent>();
    @Expose
    @SerializedName("adr_address")
    public String adrAddress;
    @Expose
    @SerializedName("formatted_address")
    public String formattedAddress;
    @Expose
    public Geometry geometry;
    @Expose
    public String icon;
    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    @SerializedName("place_id")
    public String placeId;
    @Expose
    public String reference;
    @Expose
    public String scope;
    @Expose
    public String url;
    @Expose
    public String vicinity;

    /**
     * Starts as an empty list, so a fresh instance can be iterated without a null check.
     */
    @Expose
    public List<String> types = new ArrayList<String>();


}
