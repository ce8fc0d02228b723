/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * Stands in for the Google web services the app asks (Places autocomplete and details, reverse
 * geocoding) with Google's public JSON shapes, answered from the seed's places and cities
 * (backend-contract.md 4.2):
 *   /maps/api/place/autocomplete/json?input=...[&location=lat,lng]
 *   /maps/api/place/details/json?placeid=... (or place_id=...)
 *   /maps/api/geocode/json?latlng=lat,lng
 */
package com.rentetia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.rentetia.backend.Views.arr;
import static com.rentetia.backend.Views.obj;

final class Google {

    private Google() {
    }

    /**
     * Requests without an API key are answered here, unlike Google's web services, which refuse a
     * missing or unknown key with REQUEST_DENIED.
     */
    static JsonObject answer(Seed seed, String path, Map<String, String> q) {
        if (path.startsWith("/maps/api/place/autocomplete/")) {
            if (q.get("input") == null) return obj("status", "INVALID_REQUEST", "predictions", new JsonArray());
            double[] at = latLng(q.get("location"));
            List<JsonElement> predictions = new ArrayList<>();
            for (Seed.Place p : seed.findPlaces(q.get("input"), at == null ? null : at[0], at == null ? null : at[1])) {
                if (predictions.size() < 5) predictions.add(prediction(p, q.get("input")));
            }
            return obj("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", arr(predictions));
        }
        if (path.startsWith("/maps/api/place/details/")) {
            String id = q.containsKey("placeid") ? q.get("placeid") : q.get("place_id");
            Seed.Place p = id == null ? null : seed.place(id);
            if (p == null) return obj("status", id == null ? "INVALID_REQUEST" : "NOT_FOUND");
            return obj("status", "OK", "result", obj("address_components", components(p.name, p.types.get(0), p.city, p.province, p.country),
                    "formatted_address", address(p), "geometry", obj("location", obj("lat", p.lat, "lng", p.lng)),
                    "id", p.id, "name", p.name, "place_id", "place_" + p.id, "reference", "place_" + p.id,
                    "types", strings(p.types), "vicinity", p.city));
        }
        if (path.startsWith("/maps/api/geocode/")) {
            double[] at = latLng(q.get("latlng"));
            if (at == null) return obj("status", "INVALID_REQUEST", "results", new JsonArray());
            return reverse(seed, at[0], at[1]);
        }
        return obj("status", "INVALID_REQUEST");
    }

    /**
     * The address of a point: the nearest place within 1 km as the street, and the city that covers
     * the point (as me.Citycheck picks it); outside every city, the nearest place within 5 km.
     */
    private static JsonObject reverse(Seed seed, double lat, double lng) {
        Seed.City city = seed.coveringCity(lat, lng);
        Seed.Place street = seed.nearestPlace(lat, lng, 1000);
        String streetName = null, streetType = null, cityName, province, country;
        if (city != null) {
            if (street != null && street.city.equalsIgnoreCase(city.name)) {
                streetName = street.name;
                streetType = street.types.get(0);
            }
            cityName = city.name;
            province = city.province;
            country = city.country;
        } else {
            Seed.Place p = seed.nearestPlace(lat, lng, 5000);
            if (p == null) return obj("status", "ZERO_RESULTS", "results", new JsonArray());
            streetName = p.name;
            streetType = p.types.get(0);
            cityName = p.city;
            province = p.province;
            country = p.country;
        }
        // The geocode answer here always holds exactly one result, with location_type fixed at
        // APPROXIMATE and a viewport 0.001 degrees either side of the point. Google usually
        // returns several results of different precision.
        String formatted = (streetName == null ? "" : streetName + ", ") + cityName + " " + province + ", " + country;
        JsonObject location = obj("lat", lat, "lng", lng);
        JsonObject result = obj("address_components", components(streetName, streetType, cityName, province, country),
                "formatted_address", formatted,
                "geometry", obj("location", location, "location_type", "APPROXIMATE",
                        "viewport", obj("northeast", obj("lat", lat + 0.001, "lng", lng + 0.001),
                                "southwest", obj("lat", lat - 0.001, "lng", lng - 0.001))),
                "place_id", "geo_" + lat + "_" + lng,
                "types", strings(List.of(streetName == null ? "locality" : streetType)));
        JsonArray results = new JsonArray();
        results.add(result);
        return obj("status", "OK", "results", results);
    }

    private static JsonObject prediction(Seed.Place p, String input) {
        String[] values = {p.name, p.city, p.province, p.country};
        JsonArray terms = new JsonArray();
        int offset = 0;
        for (String v : values) {
            terms.add(obj("offset", offset, "value", v));
            offset += v.length() + 2;
        }
        String description = address(p);
        int match = description.toLowerCase().indexOf(input.trim().toLowerCase());
        JsonArray matched = new JsonArray();
        if (match >= 0) matched.add(obj("length", input.trim().length(), "offset", match));
        return obj("description", description, "id", p.id, "place_id", "place_" + p.id, "reference", "place_" + p.id,
                "types", strings(p.types), "matched_substrings", matched, "terms", terms);
    }

    private static String address(Seed.Place p) {
        return p.name + ", " + p.city + ", " + p.province + ", " + p.country;
    }

    private static JsonArray components(String street, String streetType, String city, String province, String country) {
        JsonArray a = new JsonArray();
        if (street != null) a.add(component(street, street, streetType));
        a.add(component(city, city, "locality", "political"));
        a.add(component(province, province, "administrative_area_level_2", "political"));
        // Only Italy gets a two-letter short name here. Any other country keeps its full name as
        // short_name, unlike Google, which gives the ISO country code.
        a.add(component(country, country.equals("Italy") ? "IT" : country, "country", "political"));
        return a;
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        return obj("long_name", longName, "short_name", shortName, "types", strings(List.of(types)));
    }

    private static JsonArray strings(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    /** "lat,lng" as {lat, lng}, or null. */
    private static double[] latLng(String v) {
        if (v == null) return null;
        String[] parts = v.split(",");
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }
}
