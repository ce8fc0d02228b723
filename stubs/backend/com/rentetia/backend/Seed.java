/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * The first data of the backend: cities, transit lines, stations and places, read from /seed.json on
 * the class path, and the route computation over those lines (backend-contract.md section 5).
 */
package com.rentetia.backend;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Seed {

    /** Seconds per hop between two stations, per change of line, and the walking speed in m/s. */
    static final int HOP_SECONDS = 120, CHANGE_SECONDS = 300;
    static final double WALK_SPEED = 1.3, WALK_RADIUS_M = 1000;

    public static class City {
        public int id, active;
        public String name, province, country;
        public double lat, lng, radiusKm;
    }

    public static class Station {
        public String id, name;
        public double lat, lng;
    }

    public static class Line {
        public String name, color;
        public int type;
        public List<String> stations;
    }

    public static class Place {
        public String id, name, city, province, country;
        public double lat, lng;
        public List<String> types;
    }

    /** One way from a boarding station to an alighting one: points.get(i) to points.get(i+1) on lines.get(i). */
    public static class Route {
        public final List<Line> lines = new ArrayList<>();
        public final List<Station> points = new ArrayList<>();
        public int hops;
        public double seconds;
    }

    public List<City> cities;
    public Map<String, Station> stations;
    public List<Line> lines;
    public List<Place> places;

    public static Seed load() {
        try (Reader in = new InputStreamReader(Seed.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(in, Seed.class);
            for (Map.Entry<String, Station> e : seed.stations.entrySet()) {
                e.getValue().id = e.getKey();
            }
            return seed;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /seed.json from the class path", e);
        }
    }

    public City city(int id) {
        for (City c : cities) {
            if (c.id == id) return c;
        }
        return null;
    }

    public City city(String name) {
        for (City c : cities) {
            if (c.name.equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    public Line line(String name) {
        for (Line l : lines) {
            if (l.name.equals(name)) return l;
        }
        return null;
    }

    /** The active cities whose radius covers the point, the nearest first. */
    public List<City> coveringCities(double lat, double lng) {
        List<City> found = new ArrayList<>();
        for (City c : cities) {
            if (c.active == 1 && distance(lat, lng, c.lat, c.lng) <= c.radiusKm * 1000) found.add(c);
        }
        found.sort(Comparator.comparingDouble(c -> distance(lat, lng, c.lat, c.lng)));
        return found;
    }

    /** The active city nearest to the point among those whose radius covers it, or null when none does. */
    public City coveringCity(double lat, double lng) {
        List<City> found = coveringCities(lat, lng);
        return found.isEmpty() ? null : found.get(0);
    }

    public Place place(String id) {
        for (Place p : places) {
            if (p.id.equals(id) || ("place_" + p.id).equals(id)) return p;
        }
        return null;
    }

    public Place nearestPlace(double lat, double lng, double maxMeters) {
        Place best = null;
        for (Place p : places) {
            double d = distance(lat, lng, p.lat, p.lng);
            if (d <= maxMeters && (best == null || d < distance(lat, lng, best.lat, best.lng))) best = p;
        }
        return best;
    }

    /** Places whose name contains the text, nearest to the point first when one is given. */
    public List<Place> findPlaces(String text, final Double lat, final Double lng) {
        List<Place> found = new ArrayList<>();
        String t = text.trim().toLowerCase();
        for (Place p : places) {
            if (!t.isEmpty() && (p.name + ", " + p.city).toLowerCase().contains(t)) found.add(p);
        }
        if (lat != null && lng != null) {
            found.sort(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng)));
        }
        return found;
    }

    /**
     * Up to three routes from start to end, fastest first: the stations within walking distance of
     * each end (nearest three), every ride over at most three lines between them, the fastest ride per
     * sequence of lines. Empty when no route exists or both ends are nearest to the same station.
     */
    public List<Route> routes(double startLat, double startLng, double endLat, double endLng) {
        List<Station> boarding = nearStations(startLat, startLng);
        List<Station> alighting = nearStations(endLat, endLng);
        Map<String, Route> best = new LinkedHashMap<>();
        if (boarding.isEmpty() || alighting.isEmpty() || boarding.get(0) == alighting.get(0)) return new ArrayList<>();
        for (Station b : boarding) {
            for (Station a : alighting) {
                if (b == a) continue;
                Route r = new Route();
                r.points.add(b);
                r.seconds = distance(startLat, startLng, b.lat, b.lng) / WALK_SPEED;
                ride(r, a, distance(a.lat, a.lng, endLat, endLng) / WALK_SPEED, best);
            }
        }
        List<Route> all = new ArrayList<>(best.values());
        all.sort(Comparator.comparingDouble(r -> r.seconds));
        return all.size() > 3 ? new ArrayList<>(all.subList(0, 3)) : all;
    }

    private void ride(Route sofar, Station target, double walkAtEnd, Map<String, Route> best) {
        Station at = sofar.points.get(sofar.points.size() - 1);
        for (Line l : lines) {
            int i = l.stations.indexOf(at.id);
            if (i < 0 || sofar.lines.contains(l)) continue;
            for (int j = 0; j < l.stations.size(); j++) {
                Station s = stations.get(l.stations.get(j));
                if (j == i || sofar.points.contains(s)) continue;
                Route r = new Route();
                r.lines.addAll(sofar.lines);
                r.lines.add(l);
                r.points.addAll(sofar.points);
                r.points.add(s);
                r.hops = sofar.hops + Math.abs(j - i);
                r.seconds = sofar.seconds + Math.abs(j - i) * HOP_SECONDS + (sofar.lines.isEmpty() ? 0 : CHANGE_SECONDS);
                if (s == target) {
                    r.seconds += walkAtEnd;
                    StringBuilder key = new StringBuilder();
                    for (Line used : r.lines) key.append(used.name).append('|');
                    Route known = best.get(key.toString());
                    if (known == null || r.seconds < known.seconds) best.put(key.toString(), r);
                } else if (r.lines.size() < 3) {
                    ride(r, target, walkAtEnd, best);
                }
            }
        }
    }

    private List<Station> nearStations(final double lat, final double lng) {
        List<Station> near = new ArrayList<>();
        for (Station s : stations.values()) {
            if (distance(lat, lng, s.lat, s.lng) <= WALK_RADIUS_M) near.add(s);
        }
        near.sort(Comparator.comparingDouble(s -> distance(lat, lng, s.lat, s.lng)));
        return near.size() > 3 ? new ArrayList<>(near.subList(0, 3)) : near;
    }

    /** Metres between two points (haversine). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
