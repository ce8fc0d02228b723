/*
 * Serializable station with aliases, distance, position and line references.
 */
package com.rentetia.app.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Station implements Serializable {
    /**
     * Reference and Position are inner classes, so serializing one also brings along its enclosing
     * Station.
     */
    public class Reference implements Serializable {
        public int segment, stationId;
        public String color, name;
    }
    public class Position implements Serializable {
        public double lat, lon;
    }
    public String alias1, alias2, stationName, distance;
    public int singleStationId;
    public Position position;
    public Reference[] references;
    /**
     * Keeps the first reference for each name. For example, A(seg 1), A(seg 2), B yields A(seg 1)
     * and B, in HashMap order.
     */
    public ArrayList<Reference> getUniqueReference () {
        HashMap<String, Reference> uniqueReference = new HashMap<>();
        for (Reference ref : references) {
            if (!uniqueReference.containsKey(ref.name))
                uniqueReference.put(ref.name, ref);
        }
        return new ArrayList<>(uniqueReference.values());
    }
}
