package com.solberia.google.apis.commons.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One part of an address (street, locality, country...), as in an address_components entry.
 */
public class AddressComponent implements Serializable {

    @Expose
    @SerializedName("short_name")
    public String shortName;
    @Expose
    public List<String> types = new ArrayList<String>();

}
