/*
 * Reads the "checkin" object from a server response into counters and a list of routes. Each route
 * gets an optional id, a start, a list of changes, an end and a list of channels. The constructor
 * never sets whenHasDone, so it stays 0 until a caller assigns it. isExpire compares the current
 * time in seconds with whenHasDone plus secondsLeft.
 */
package com.rentetia.app.dto;

import com.cg.GlanceModel;
import com.cg.utils.net.GlanceResponse;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LastCheckin extends GlanceModel {

    /**
     * Seconds left before this data is stale, it must be deleted accordingly
     */
    public int secondsLeft;

    public int activeSequence;

    /**
     * Stop number
     */
    public int stops;

    /**
     * Routes
     */
    public ArrayList<CheckinRoute> routes;

    /**
     * UnitTimestamp.
     * Indicates when the hasDone has happened.
     * It is used to understand if its content is too old to show.
     */
    public long whenHasDone;

    public LastCheckin(GlanceResponse response) {
        // Gson's get returns null for a missing key, so a missing key here throws on the next
        // call. Every key read without a has() check is therefore required.
        JsonElement internalData = response.getData().getAsJsonObject().get("checkin");
        this.secondsLeft = internalData.getAsJsonObject().get("secondsLeft").getAsInt();
        this.activeSequence = internalData.getAsJsonObject().get("activeSequence").getAsInt();
        this.stops = internalData.getAsJsonObject().get("stops").getAsInt();
        this.routes = new ArrayList<>();
        JsonElement routes = internalData.getAsJsonObject().get("routes");
        // "routes" is read as a JSON object and walked in its entry order. The entry keys are
        // ignored.
        Set<Map.Entry<String, JsonElement>> routesMap = routes.getAsJsonObject().entrySet();
        Iterator<Map.Entry<String, JsonElement>> iter = routesMap.iterator();

        /**
         * Iterate routes
         */
        int routeIndex = 0;

        while (iter.hasNext()) {

            CheckinRoute r = new CheckinRoute();
            // The sequence is the route's position in the object. For example, routes {"a":…,
            // "b":…} give sequences 0 and 1.
            r.sequence = routeIndex;
            Map.Entry<String, JsonElement> pairs = iter.next();
            JsonElement route = pairs.getValue();
            // id is optional. When the key is absent, r.id stays null. When present, it is read as
            // an int and boxed.
            if (route.getAsJsonObject().has("id")) {
                r.id = (route.getAsJsonObject().get("id")).getAsInt();
            }
            /**
             *  ------------------------------------------------------------------------------------------
             *                              Start Location
             *  ------------------------------------------------------------------------------------------
            */
            CheckinLocation startLocation = new CheckinLocation();
            JsonElement start = route.getAsJsonObject().get("start");
            startLocation.name = start.getAsJsonObject().get("name").getAsString();
            startLocation.type = start.getAsJsonObject().get("type").getAsInt();
            r.start = startLocation;
            /**
             *  ------------------------------------------------------------------------------------------
             *                              Changes Location
             *  ------------------------------------------------------------------------------------------
             */
            ArrayList<CheckinLocation> changes = new ArrayList<>();
            // "changes" must be an array but may be empty, which gives an empty list. The array is
            // looked up again on every pass.
            for (int changeIndex = 0; changeIndex < route.getAsJsonObject().get("changes").getAsJsonArray().size(); changeIndex++) {
                CheckinLocation changeLocation = new CheckinLocation();
                JsonElement change = route.getAsJsonObject().get("changes").getAsJsonArray().get(changeIndex);
                changeLocation.name = change.getAsJsonObject().get("name").getAsString();
                changeLocation.type = change.getAsJsonObject().get("type").getAsInt();
                changes.add(changeLocation);
            }
            r.changes = changes;
            /**
             *  ------------------------------------------------------------------------------------------
             *                              End Location
             *  ------------------------------------------------------------------------------------------
             */
            CheckinLocation endLocation = new CheckinLocation();
            JsonElement end = route.getAsJsonObject().get("end");
            endLocation.name = end.getAsJsonObject().get("name").getAsString();
            endLocation.type = end.getAsJsonObject().get("type").getAsInt();
            r.end = endLocation;
            /**
             *  ------------------------------------------------------------------------------------------
             *                             Channels
             *  ------------------------------------------------------------------------------------------
             */
            ArrayList<CheckinChannel> channels = new ArrayList<>();
            // Channels follow the same rule: a required array that may be empty.
            for (int channelIndex = 0; channelIndex < route.getAsJsonObject().get("channels").getAsJsonArray().size(); channelIndex++) {
                CheckinChannel channel = new CheckinChannel();
                JsonElement jsonChannel = route.getAsJsonObject().get("channels").getAsJsonArray().get(channelIndex);
                channel.name = jsonChannel.getAsJsonObject().get("name").getAsString();
                // When "color" is missing, the channel gets "" instead of null.
                if (jsonChannel.getAsJsonObject().has("color")) {
                    channel.color = jsonChannel.getAsJsonObject().get("color").getAsString();
                } else {
                    channel.color = "";
                }
                channels.add(channel);
            }
            r.channels = channels;
            this.routes.add(r);
            routeIndex ++;
        }
    }

    public boolean isExpire() {
        // Both values are in seconds. For example, whenHasDone=1000 and secondsLeft=60 give false
        // at now=1060 and true at now=1061.
        long timeStampNow = System.currentTimeMillis() / 1000;
        return (timeStampNow - whenHasDone > secondsLeft);
    }

    /**************************************************************************************************************
     *
     *                                      Routes internal class
     *
     ****************************************************************************************************************/
    public static class CheckinRoute extends GlanceModel {

        /**
         * Id can be null
         */
        public Number id;

        /**
         * Sequence int
         */
        public int sequence;

        /**
         * Start location
         */
        public CheckinLocation start;

        /**
         * Changes location
         */
        public ArrayList<CheckinLocation> changes;

        /**
         * End location
         */
        public CheckinLocation end;

        /**
         * Channels
         */
        public ArrayList<CheckinChannel> channels;
    }

    /****************************************************************************************************************
     *
     *                                      Location internal class
     *
     ****************************************************************************************************************/
    public static class CheckinLocation extends GlanceModel {
        /**
         * Location name
         */
        public String name;

        /**
         * Copied as an int from the location's "type" key.
         */
        public int type;
    }
}
