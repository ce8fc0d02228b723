/*
 * Lists four precision kinds, declared in order from ROOFTOP down to APPROXIMATE.
 */
package com.solberia.google.apis.geocoding.enums;

public enum LocationType {
        ROOFTOP,

        RANGE_INTERPOLATED,

        GEOMETRIC_CENTER,

        APPROXIMATE
}
