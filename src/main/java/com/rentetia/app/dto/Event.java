package com.rentetia.app.dto;

/**
 * Event data. Numeric fields are typed as Number, so callers choose intValue or longValue.
 */
public class Event {

    /**
     * Event id
     */
    public String id;

    /**
     * Event title
     */
    public String title;

    /**
     * Event page URL
     */
    public String url;

    /**
     * Event type id
     */
    public Number typeId;

    /**
     * Place id
     */
    public Number placeId;

    /**
     * Event start time
     */
    public Number startTime;

    /**
     * Event end time
     */
    public Number endTime;

    /**
     * Event icon URL
     */
    public String icon;

    /**
     * Staff id
     */
    public Number staffId;

    /**
     * Event description
     */
    public String description;

}
