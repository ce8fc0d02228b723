/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * Check-in and the people around (backend-contract.md 2.5): routes over the seed's lines, the active
 * route, the people on the same lines, and the suggested people.
 */
package com.rentetia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.rentetia.backend.Views.arr;
import static com.rentetia.backend.Views.keyed;
import static com.rentetia.backend.Views.obj;

final class CheckinActions {

    private CheckinActions() {
    }

    static void register(Map<String, Backend.Action> m) {
        m.put("checkin.insert", CheckinActions::insert);
        m.put("checkin.changeroad", CheckinActions::changeRoad);
        m.put("checkin.situation", CheckinActions::situation);
        m.put("usersuggested.list", CheckinActions::suggested);
    }

    /** The routes from start to end become the caller's active check-in; 404 when there is none. */
    private static Backend.Reply insert(Backend.Call c) {
        JsonObject json = c.json("checkin");
        String start = AccountActions.str(json, "start"), end = AccountActions.str(json, "end");
        if (start == null || end == null) throw new Backend.Bad(505, "insufficent parameters: checkin start/end");
        double[] from = Backend.lngLat(start), to = Backend.lngLat(end);
        List<Seed.Route> routes = c.store.seed.routes(from[0], from[1], to[0], to[1]);
        if (routes.isEmpty()) return Backend.Reply.error(404, "no routes");
        Store.Checkin ck = c.store.newCheckin(c.me);
        ck.startLat = from[0];
        ck.startLng = from[1];
        ck.endLat = to[0];
        ck.endLng = to[1];
        ck.isPublic = "1".equals(AccountActions.str(json, "privacy"));
        ck.routes = routes;
        ck.expiresAt = ck.createdAt + secondsLeft(ck);
        c.me.lat = from[0];
        c.me.lng = from[1];
        if (ck.isPublic) {
            for (Store.User other : sameLines(c.store, c.me, ck)) {
                c.store.notify(other, 100, c.me, obj("sender", c.me.fullName(),
                        "newfriend", obj("key", Long.parseLong(c.me.id), "data", obj("userId", c.me.id))));
            }
        }
        JsonObject routesJson = new JsonObject();
        boolean walk = !"1".equals(c.opt("skipwalk"));
        for (int i = 0; i < routes.size(); i++) routesJson.add(String.valueOf(i), route(routes.get(i), i + 1, walk));
        return Backend.Reply.ok(obj("checkin", obj("secondsLeft", secondsLeft(ck), "activeSequence", 0,
                "stops", routes.get(0).hops, "routes", routesJson)));
    }

    /** The time the check-in stays valid: route 0's travel time, at least five minutes. */
    static long secondsLeft(Store.Checkin ck) {
        return Math.max(300, Math.round(ck.routes.get(0).seconds));
    }

    private static JsonObject route(Seed.Route r, int id, boolean walk) {
        JsonArray changes = new JsonArray();
        for (int i = 1; i < r.lines.size(); i++) {
            changes.add(obj("name", r.points.get(i).name, "type", r.lines.get(i).type));
        }
        JsonArray channels = new JsonArray();
        if (walk) channels.add(obj("name", "WALK"));
        for (Seed.Line l : r.lines) channels.add(obj("name", l.name, "color", l.color));
        if (walk) channels.add(obj("name", "WALK"));
        return obj("id", id,
                "start", obj("name", r.points.get(0).name, "type", r.lines.get(0).type),
                "changes", changes,
                "end", obj("name", r.points.get(r.points.size() - 1).name, "type", r.lines.get(r.lines.size() - 1).type),
                "channels", channels);
    }

    /** Switches the active check-in to another of its routes and restarts its validity, as the app does. */
    private static Backend.Reply changeRoad(Backend.Call c) {
        Store.Checkin ck = c.store.activeCheckin(c.me);
        if (ck == null) return Backend.Reply.error(404, "no active check-in");
        int sequence;
        try {
            sequence = Integer.parseInt(c.need("sequence"));
        } catch (NumberFormatException e) {
            throw new Backend.Bad(503, "Invalid parameters: sequence");
        }
        if (sequence < 0 || sequence >= ck.routes.size()) return Backend.Reply.error(503, "Invalid parameters: sequence");
        ck.activeSequence = sequence;
        ck.expiresAt = Store.nowSeconds() + secondsLeft(ck);
        return Backend.Reply.empty();
    }

    /** The people around: others whose active public check-in shares a line with the caller's. */
    private static Backend.Reply situation(Backend.Call c) {
        Store.Checkin mine = c.store.activeCheckin(c.me);
        List<JsonElement> list = new ArrayList<>();
        if (mine != null) {
            for (Store.User u : sameLines(c.store, c.me, mine)) list.add(keyed(u.id, obj("userId", u.id, "name", u.name)));
        }
        return Backend.Reply.ok(arr(list));
    }

    /** Users other than me, not blocked either way, with an active public check-in sharing a line with ck. */
    private static List<Store.User> sameLines(Store s, Store.User me, Store.Checkin ck) {
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : s.users) {
            Store.Checkin theirs = s.activeCheckin(u);
            if (u == me || theirs == null || !theirs.isPublic || s.blockedEitherWay(me, u)) continue;
            Set<String> shared = new HashSet<>(theirs.channels());
            shared.retainAll(ck.channels());
            if (!shared.isEmpty()) found.add(u);
        }
        return found;
    }

    /**
     * People of the caller's city to discover: not friends, no pending request between them, not
     * blocked; those who rode the caller's lines first, then the nearest last destination, then the
     * newest. Pages of 10 from offset.
     */
    private static Backend.Reply suggested(Backend.Call c) {
        final Store s = c.store;
        final Store.User me = c.me;
        double[] at = c.location("location");
        if (at != null) {
            me.lat = at[0];
            me.lng = at[1];
        }
        int offset;
        try {
            offset = c.opt("offset") == null ? 0 : Integer.parseInt(c.opt("offset"));
        } catch (NumberFormatException e) {
            throw new Backend.Bad(503, "Invalid parameters: offset");
        }
        final Set<String> myLines = linesRidden(s, me);
        List<Store.User> candidates = new ArrayList<>();
        for (Store.User u : s.users) {
            if (u != me && u.registered && u.cityId == me.cityId && !s.areFriends(me, u) && !s.blockedEitherWay(me, u)
                    && !pendingFrom(s, u, me)) {
                candidates.add(u);
            }
        }
        final Double lat = me.lat, lng = me.lng;
        candidates.sort(Comparator.<Store.User>comparingInt(u -> {
            Set<String> shared = linesRidden(s, u);
            shared.retainAll(myLines);
            return -shared.size();
        }).thenComparingDouble(u -> {
            Store.Checkin last = lastCheckin(s, u);
            return last == null || lat == null ? Double.MAX_VALUE : Seed.distance(lat, lng, last.endLat, last.endLng);
        }).thenComparing(u -> -Long.parseLong(u.id)));
        List<JsonElement> page = new ArrayList<>();
        for (int i = Math.max(0, offset); i < candidates.size() && page.size() < 10; i++) {
            Store.User u = candidates.get(i);
            page.add(keyed(u.id, obj("userId", u.id, "name", u.name, "age", String.valueOf(u.age()), "cityId", me.cityId)));
        }
        return Backend.Reply.ok(arr(page));
    }

    /**
     * A request of one user to the other still open. Only the other's requests to the caller leave them out: whom the
     * caller glanced at or added stays listed (shown as added), so that the order, and the pages, stay stable.
     */
    private static boolean pendingFrom(Store s, Store.User from, Store.User to) {
        for (Store.Request r : s.requests) {
            boolean between = r.researching.equals(from.id) && r.wanted.equals(to.id);
            if (between && (r.state.equals("pending") || r.state.equals("answered"))) return true;
        }
        return false;
    }

    /** Every line of the user's check-ins (their active routes). */
    static Set<String> linesRidden(Store s, Store.User u) {
        Set<String> lines = new HashSet<>();
        for (Store.Checkin ck : s.checkins) {
            if (ck.userId.equals(u.id)) lines.addAll(ck.channels());
        }
        return lines;
    }

    private static Store.Checkin lastCheckin(Store s, Store.User u) {
        Store.Checkin last = null;
        for (Store.Checkin ck : s.checkins) {
            if (ck.userId.equals(u.id)) last = ck;
        }
        return last;
    }
}
