/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * Users, friends, blocks, requests (glances, Facebook invites, search matches), searches and bug
 * reports (backend-contract.md 2.6, 2.7, 2.10, 2.11), with the notifications they give.
 */
package com.rentetia.backend;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.rentetia.backend.Views.arr;
import static com.rentetia.backend.Views.keyed;
import static com.rentetia.backend.Views.obj;

final class SocialActions {

    private SocialActions() {
    }

    static void register(Map<String, Backend.Action> m) {
        m.put("user.index", c -> Backend.Reply.ok(arr(List.of(Views.keyedUser(c.user("user_id"))))));
        m.put("friend.list", c -> {
            List<JsonElement> list = new ArrayList<>();
            for (Store.User f : c.store.friendsOf(c.me)) list.add(Views.keyedUser(f));
            return Backend.Reply.ok(arr(list));
        });
        m.put("friend.delete", SocialActions::unfriend);
        // no Facebook graph here: no Facebook friend is known to use the app
        m.put("friend.facebook", c -> Backend.Reply.empty());
        m.put("friend.facebookinvite", SocialActions::facebookInvite);
        m.put("friend.inviteByFacebook", c -> Backend.Reply.empty());
        m.put("blockeduser.insert", SocialActions::block);
        m.put("blockeduser.list", c -> {
            List<JsonElement> list = new ArrayList<>();
            for (Store.User u : c.store.blockedBy(c.me)) list.add(blocked(u));
            return Backend.Reply.ok(arr(list));
        });
        m.put("blockeduser.remove", c -> {
            c.store.unblock(c.me, c.user("user_id"));
            return Backend.Reply.empty();
        });
        m.put("request.sendglance", SocialActions::glance);
        m.put("request.index", SocialActions::requests);
        m.put("request.acceptglancerequest", c -> accept(c, -2));
        m.put("request.acceptfacebookrequest", c -> accept(c, -1));
        m.put("request.acceptreceivedrequest", SocialActions::answer);
        m.put("request.acceptsendrequest", SocialActions::confirmAnswer);
        m.put("request.ignoreglancerequest", c -> ignore(c, -2));
        m.put("request.ignorefacebookrequest", c -> ignore(c, -1));
        m.put("request.ignorereceivedrequest", c -> ignore(c, 0));
        m.put("search.insert", SocialActions::search);
        m.put("support.bugreport", c -> {
            Store.BugReport r = new Store.BugReport();
            r.userId = c.me.id;
            r.report = c.json("bugreport");
            r.time = Store.nowSeconds();
            c.store.bugReports.add(r);
            System.out.println("backend: bug report from " + c.me.id + ": " + r.report);
            return Backend.Reply.empty();
        });
    }

    private static Backend.Reply unfriend(Backend.Call c) {
        Store.User friend = c.user("friend_id");
        c.store.unfriend(c.me, friend);
        c.store.deletionMarks.put(c.me.id + ">" + friend.id, System.currentTimeMillis());
        return Backend.Reply.empty();
    }

    private static JsonElement blocked(Store.User u) {
        return keyed(u.id, obj("id", u.id, "name", u.fullName()));
    }

    private static Backend.Reply block(Backend.Call c) {
        Store.User u = c.user("user_id");
        if (u == c.me) return Backend.Reply.error(503, "Invalid parameters: cannot block yourself");
        c.store.block(c.me, u);
        return Backend.Reply.ok(arr(List.of(blocked(u))));
    }

    /** A Facebook invite: a request to the friend (searchType -1) and notification 0. */
    private static Backend.Reply facebookInvite(Backend.Call c) {
        Store.User friend = c.user("friend_id");
        if (friend != c.me && !c.store.areFriends(c.me, friend) && pending(c.store, -1, c.me, friend) == null) {
            Store.Request r = c.store.newRequest(c.store.nextSearchId(), -1, c.me, friend);
            c.store.notify(friend, 0, c.me, Views.requestContent(r, 0, c.me));
        }
        return Backend.Reply.empty();
    }

    /** A glance: to a friend a notification 21; to anyone else a request (searchType -2) and notification 1. */
    private static Backend.Reply glance(Backend.Call c) {
        Store.User target = c.user("user_id");
        if (target != c.me && !c.store.blockedEitherWay(c.me, target)) {
            if (c.store.areFriends(c.me, target)) {
                Store.Request r = new Store.Request();
                r.searchType = -2;
                r.researching = c.me.id;
                r.wanted = target.id;
                c.store.notify(target, 21, c.me, Views.requestContent(r, 21, c.me));
            } else if (pending(c.store, -2, c.me, target) == null) {
                Store.Request r = c.store.newRequest(c.store.nextSearchId(), -2, c.me, target);
                c.store.notify(target, 1, c.me, Views.requestContent(r, 1, c.me));
            }
        }
        return Backend.Reply.ok(keyed(target.id, obj("userId", target.id, "name", target.name)));
    }

    private static Store.Request pending(Store s, int searchType, Store.User researching, Store.User wanted) {
        for (Store.Request r : s.requests) {
            if (r.searchType == searchType && r.researching.equals(researching.id) && r.wanted.equals(wanted.id)
                    && r.state.equals("pending")) return r;
        }
        return null;
    }

    /** The requests waiting for the caller: received and pending, or the caller's searches that were answered. */
    private static Backend.Reply requests(Backend.Call c) {
        List<JsonElement> list = new ArrayList<>();
        for (Store.Request r : c.store.requests) {
            boolean received = r.wanted.equals(c.me.id) && r.state.equals("pending");
            boolean answered = r.searchType == 0 && r.researching.equals(c.me.id) && r.state.equals("answered");
            if (received || answered) list.add(Views.request(c.store, r, c.me));
        }
        return Backend.Reply.ok(arr(list));
    }

    /**
     * The request search_id from user_researching to the caller, of that type, in state "from"; null
     * when it is already in state "to" (a repeated call), else a 404.
     */
    private static Store.Request received(Backend.Call c, int searchType, String from, String to) {
        Store.Request r = c.store.request((int) PostActions.number(c.need("search_id")), c.need("user_researching"), c.me.id);
        if (r != null && r.searchType == searchType && r.state.equals(to)) return null;
        if (r == null || r.searchType != searchType || !r.state.equals(from)) throw new Backend.Bad(404, "no such request");
        return r;
    }

    /** Accepting a glance or a Facebook invite: friends, and notification 4 to the one who asked. */
    private static Backend.Reply accept(Backend.Call c, int searchType) {
        Store.Request r = received(c, searchType, "pending", "accepted");
        if (r == null) return Backend.Reply.empty();
        r.state = "accepted";
        befriend(c.store, c.me, c.store.user(r.researching));
        return Backend.Reply.empty();
    }

    /** The searched user answers a search: friends now, and notification 3 to the searcher, who confirms. */
    private static Backend.Reply answer(Backend.Call c) {
        Store.Request r = received(c, 0, "pending", "answered");
        if (r == null) return Backend.Reply.empty();
        r.state = "answered";
        Store.User searcher = c.store.user(r.researching);
        c.store.makeFriends(c.me, searcher);
        c.store.notify(searcher, 3, c.me, Views.requestContent(r, 3, c.me));
        return Backend.Reply.empty();
    }

    /** The searcher confirms an answered search: friends (kept), and notification 4 to the answerer. */
    private static Backend.Reply confirmAnswer(Backend.Call c) {
        Store.Request r = c.store.request((int) PostActions.number(c.need("search_id")), c.me.id, c.need("user_wanted"));
        if (r != null && r.searchType == 0 && r.state.equals("accepted")) return Backend.Reply.empty();
        if (r == null || r.searchType != 0 || !r.state.equals("answered")) throw new Backend.Bad(404, "no such request");
        r.state = "accepted";
        befriend(c.store, c.me, c.store.user(r.wanted));
        return Backend.Reply.empty();
    }

    private static void befriend(Store s, Store.User me, Store.User other) {
        s.makeFriends(me, other);
        s.notify(other, 4, me, Views.newFriendContent(me));
    }

    private static Backend.Reply ignore(Backend.Call c, int searchType) {
        Store.Request r = received(c, searchType, "pending", "ignored");
        if (r != null) r.state = "ignored";
        return Backend.Reply.empty();
    }

    /**
     * A search: the users of the caller's city, not friends nor blocked, of that sex, hair colour
     * (or unknown) and age, who checked in within the time window on a line of that network. Each
     * gets a request (searchType 0) and notification 2.
     */
    private static Backend.Reply search(Backend.Call c) {
        Store.Search search = new Store.Search();
        search.id = c.store.nextSearchId();
        search.userId = c.me.id;
        search.params = new LinkedHashMap<>(c.params);
        search.createdAt = Store.nowSeconds();
        c.store.searches.add(search);
        String sex = c.opt("sex") == null ? null : c.opt("sex").equals("0") ? "f" : "m";
        Integer hair = c.opt("hair_color") == null ? null : (int) PostActions.number(c.opt("hair_color"));
        if (hair != null && hair == 3) hair = 2;
        int[] ages = ageRange(c.opt("age_range"));
        long since = since(c.opt("date_offset"));
        Set<Integer> types = networkTypes(c.opt("network"));
        for (Store.User u : c.store.users) {
            if (u == c.me || !u.registered || u.cityId != c.me.cityId || c.store.areFriends(c.me, u)
                    || c.store.blockedEitherWay(c.me, u)) continue;
            if (sex != null && !sex.equals(u.sex)) continue;
            Integer theirHair = u.hairColor != null && u.hairColor == 3 ? Integer.valueOf(2) : u.hairColor;
            if (hair != null && theirHair != null && !hair.equals(theirHair)) continue;
            if (u.age() < ages[0] || u.age() > ages[1]) continue;
            if (!rode(c.store, u, since, types)) continue;
            search.matches.add(u.id);
            Store.Request r = c.store.newRequest(search.id, 0, c.me, u);
            c.store.notify(u, 2, c.me, Views.requestContent(r, 2, c.me));
        }
        return Backend.Reply.empty();
    }

    private static int[] ageRange(String code) {
        if (code == null) return new int[]{0, 200};
        switch (code) {
            case "4": return new int[]{16, 20};
            case "5": return new int[]{21, 30};
            case "6": return new int[]{31, 45};
            case "7": return new int[]{46, 200};
            default: return new int[]{0, 200};
        }
    }

    /** The start (epoch s) of the date_offset window: today, last week, last month, any time. */
    private static long since(String code) {
        long now = Store.nowSeconds();
        if ("0".equals(code)) return now - 86400;
        if ("1".equals(code)) return now - 7 * 86400;
        if ("2".equals(code)) return now - 30 * 86400;
        return 0;
    }

    /** The line types of a network (1 metro and train, 2 tram, 3 bus); null for any ("other"). */
    private static Set<Integer> networkTypes(String network) {
        if ("tram".equals(network)) return Set.of(2);
        if ("bus".equals(network)) return Set.of(3);
        if ("subtrain".equals(network)) return Set.of(1);
        return null;
    }

    private static boolean rode(Store s, Store.User u, long since, Set<Integer> types) {
        for (Store.Checkin ck : s.checkins) {
            if (!ck.userId.equals(u.id) || ck.createdAt < since) continue;
            if (types == null) return true;
            Set<Integer> ridden = new HashSet<>();
            for (Seed.Line l : ck.routes.get(ck.activeSequence).lines) ridden.add(l.type);
            ridden.retainAll(types);
            if (!ridden.isEmpty()) return true;
        }
        return false;
    }
}
