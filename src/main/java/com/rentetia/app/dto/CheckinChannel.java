package com.rentetia.app.dto;

import com.cg.GlanceModel;

/**
 * Color is set to "" when the server sends none.
 */
public class CheckinChannel extends GlanceModel {

    /**
     * Channel name
     */
    public String name;

    /**
     * Channel color
     * Can be an empty string
     */
    public String color;
}
