/*
 * Holds one latitude and longitude pair as two doubles that Gson exposes.
 */
package com.solberia.google.apis.commons.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Location implements Serializable
{

    @Expose
    public double lat;
    @Expose
    public double lng;

}
