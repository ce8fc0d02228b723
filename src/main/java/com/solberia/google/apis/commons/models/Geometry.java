package com.solberia.google.apis.commons.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Where a place is: its geometry.location point.
 */
public class Geometry implements Serializable {

    @Expose
    public Location location;

}
