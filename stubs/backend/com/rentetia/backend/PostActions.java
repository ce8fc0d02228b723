/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * The guestbook (backend-contract.md 2.2-2.4): posts of a city or of a user, one post, new posts,
 * comments and likes, with the notifications they give the other users.
 */
package com.rentetia.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.rentetia.backend.AccountActions.str;
import static com.rentetia.backend.Views.arr;
import static com.rentetia.backend.Views.keyed;
import static com.rentetia.backend.Views.obj;

final class PostActions {

    static final int POST_PAGE = 10, COMMENT_PAGE = 20;

    private PostActions() {
    }

    static void register(Map<String, Backend.Action> m) {
        m.put("post.list", PostActions::list);
        m.put("post.index", PostActions::index);
        m.put("post.insert", PostActions::insert);
        m.put("postcomment.list", PostActions::comments);
        m.put("postcomment.insert", PostActions::comment);
        m.put("postlike.insert", c -> like(c, true));
        m.put("postlike.delete", c -> like(c, false));
        m.put("postlike.list", PostActions::likes);
        m.put("postlike.index", PostActions::ownLikes);
    }

    /**
     * The posts of a city (city_id) or of a user (user_id), newest first, older than last_timestamp when given;
     * a user's list also has their activity rows (type 10).
     */
    private static Backend.Reply list(Backend.Call c) {
        String city = c.opt("city_id"), user = c.opt("user_id");
        if (city == null && user == null) throw new Backend.Bad(505, "insufficent parameters: city_id or user_id");
        long before = c.opt("last_timestamp") == null ? Long.MAX_VALUE : number(c.opt("last_timestamp"));
        List<JsonObject> rows = new ArrayList<>();
        for (int i = c.store.posts.size() - 1; i >= 0; i--) {
            Store.Post p = c.store.posts.get(i);
            boolean wanted = city != null ? String.valueOf(p.cityId).equals(city) : p.userId.equals(user);
            if (wanted && !c.store.blockedEitherWay(c.me, c.store.user(p.userId))) {
                rows.add(Views.keyedPost(c.store, p, c.me));
            }
        }
        Store.User owner = city == null ? c.store.user(user) : null;
        if (owner != null && !c.store.blockedEitherWay(c.me, owner)) rows.addAll(activities(c.store, owner));
        rows.removeIf(r -> r.getAsJsonObject("data").get("timestamp").getAsLong() >= before);
        rows.sort((a, b) -> Long.compare(b.getAsJsonObject("data").get("timestamp").getAsLong(),
                a.getAsJsonObject("data").get("timestamp").getAsLong()));
        return Backend.Reply.ok(arr(rows.subList(0, Math.min(POST_PAGE, rows.size()))));
    }

    /** What the user did, as profile rows: likes (0), comments (1), friendships (2) and check-ins (3). */
    private static List<JsonObject> activities(Store s, Store.User u) {
        List<JsonObject> rows = new ArrayList<>();
        for (Store.Like l : s.likes) {
            Store.Post p = s.post(l.postId);
            if (l.userId.equals(u.id)) rows.add(Views.activity("like" + p.id, u, l.timestamp, 0, s.user(p.userId).name, postKey(p)));
        }
        for (Store.Comment cm : s.comments) {
            Store.Post p = s.post(cm.postId);
            if (cm.userId.equals(u.id)) {
                rows.add(Views.activity("comment" + p.id + "-" + cm.timestamp, u, cm.timestamp, 1, s.user(p.userId).name, postKey(p)));
            }
        }
        for (Store.User f : s.friendsOf(u)) {
            rows.add(Views.activity("friend" + f.id, u, s.friendsSince.get(u.id + ">" + f.id), 2, f.name, f.id));
        }
        for (Store.Checkin ck : s.checkins) {
            if (!ck.userId.equals(u.id)) continue;
            Seed.Route r = ck.routes.get(ck.activeSequence);
            String route = r.points.get(0).name + " - " + r.points.get(r.points.size() - 1).name;
            rows.add(Views.activity("checkin" + ck.id, u, ck.createdAt, 3, route, String.valueOf(ck.id)));
        }
        return rows;
    }

    /** The extended key the app decodes to open a post: postId-authorId-timestamp. */
    private static String postKey(Store.Post p) {
        return p.id + "-" + p.userId + "-" + p.timestamp;
    }

    private static Backend.Reply index(Backend.Call c) {
        Store.Post p = post(c);
        if (p == null) return Backend.Reply.error(404, "no such post");
        return Backend.Reply.ok(arr(List.of(Views.keyedPost(c.store, p, c.me))));
    }

    /** The post named by post_id (and its author user_id), or null. */
    private static Store.Post post(Backend.Call c) {
        Store.Post p = c.store.post(number(c.need("post_id")));
        return p != null && (c.opt("user_id") == null || p.userId.equals(c.opt("user_id"))) ? p : null;
    }

    /** A new post in the caller's city, on the caller's active check-in; a warning tells the others on that line. */
    private static Backend.Reply insert(Backend.Call c) {
        JsonObject json = c.json("post");
        String text = str(json, "text");
        if (text == null) throw new Backend.Bad(505, "insufficent parameters: post text");
        Store.Post p = c.store.addPost(c.me, text, str(json, "channel"), str(json, "route"), "1".equals(str(json, "warning")));
        if (str(json, "channelColor") != null) p.channelColor = str(json, "channelColor");
        if (str(json, "photo_id") != null) p.photoId = str(json, "photo_id");
        Store.Checkin ck = c.store.activeCheckin(c.me);
        if (ck != null) p.checkinId = ck.id;
        if (p.warning) {
            for (Store.User u : c.store.users) {
                Store.Checkin theirs = c.store.activeCheckin(u);
                if (u != c.me && theirs != null && theirs.channels().contains(p.channel) && !c.store.blockedEitherWay(c.me, u)) {
                    c.store.notify(u, 15, c.me, Views.postContent(c.store, p, c.me));
                }
            }
        }
        return Backend.Reply.ok(keyed(p.userId + "-" + p.timestamp,
                obj("postId", p.id, "userId", p.userId, "timestamp", p.timestamp, "text", p.text, "type", 0)));
    }

    /** The comments of a post, newest first, older than last_timestamp when it is above 0. */
    private static Backend.Reply comments(Backend.Call c) {
        Store.Post p = post(c);
        if (p == null) return Backend.Reply.error(404, "no such post");
        long before = c.opt("last_timestamp") == null ? 0 : number(c.opt("last_timestamp"));
        List<JsonElement> page = new ArrayList<>();
        for (int i = c.store.comments.size() - 1; i >= 0 && page.size() < COMMENT_PAGE; i--) {
            Store.Comment cm = c.store.comments.get(i);
            if (cm.postId == p.id && (before <= 0 || cm.timestamp < before)) page.add(Views.comment(c.store, cm));
        }
        return Backend.Reply.ok(arr(page));
    }

    /**
     * A new comment. The author hears of it (12); so do the earlier commenters (10, or 11 when the
     * author comments).
     */
    private static Backend.Reply comment(Backend.Call c) {
        JsonObject json = c.json("postcomment");
        String text = str(json, "text"), postId = str(json, "postId");
        if (text == null || postId == null) throw new Backend.Bad(505, "insufficent parameters: postcomment");
        Store.Post p = c.store.post(number(postId));
        if (p == null) return Backend.Reply.error(404, "no such post");
        Store.User author = c.store.user(p.userId);
        Set<String> earlier = new LinkedHashSet<>();
        for (Store.Comment cm : c.store.comments) {
            if (cm.postId == p.id) earlier.add(cm.userId);
        }
        Store.Comment cm = new Store.Comment();
        cm.postId = p.id;
        cm.userId = c.me.id;
        cm.text = text;
        cm.timestamp = c.store.nextSecond();
        c.store.comments.add(cm);
        if (author != c.me) c.store.notify(author, 12, c.me, Views.postContent(c.store, p, c.me));
        for (String id : earlier) {
            Store.User u = c.store.user(id);
            if (u == author || u == c.me) continue;
            JsonObject content = Views.postContent(c.store, p, c.me);
            content.addProperty("owner", author.fullName());
            c.store.notify(u, author == c.me ? 11 : 10, c.me, content);
        }
        return Backend.Reply.ok(Views.comment(c.store, cm));
    }

    /** Adds or removes the caller's like (idempotent); a new like tells the author (13). */
    private static Backend.Reply like(Backend.Call c, boolean add) {
        String postId = str(c.json("postlike"), "postId");
        if (postId == null) throw new Backend.Bad(505, "insufficent parameters: postlike postId");
        Store.Post p = c.store.post(number(postId));
        if (p == null) return Backend.Reply.error(404, "no such post");
        Store.Like existing = null;
        for (Store.Like l : c.store.likes) {
            if (l.postId == p.id && l.userId.equals(c.me.id)) existing = l;
        }
        if (add && existing == null) {
            Store.Like l = new Store.Like();
            l.postId = p.id;
            l.userId = c.me.id;
            l.timestamp = Store.nowSeconds();
            c.store.likes.add(l);
            Store.User author = c.store.user(p.userId);
            if (author != c.me) c.store.notify(author, 13, c.me, Views.postContent(c.store, p, c.me));
        } else if (!add && existing != null) {
            c.store.likes.remove(existing);
        }
        return Backend.Reply.empty();
    }

    /** Who liked the post, newest first. */
    private static Backend.Reply likes(Backend.Call c) {
        Store.Post p = post(c);
        if (p == null) return Backend.Reply.error(404, "no such post");
        List<JsonElement> list = new ArrayList<>();
        for (int i = c.store.likes.size() - 1; i >= 0; i--) {
            if (c.store.likes.get(i).postId == p.id) list.add(Views.like(c.store, c.store.likes.get(i)));
        }
        return Backend.Reply.ok(arr(list));
    }

    /** The caller's own likes. */
    private static Backend.Reply ownLikes(Backend.Call c) {
        List<JsonElement> list = new ArrayList<>();
        for (Store.Like l : c.store.likes) {
            if (l.userId.equals(c.me.id)) list.add(Views.like(c.store, l));
        }
        return Backend.Reply.ok(arr(list));
    }

    static long number(String v) {
        try {
            return Long.parseLong(v.trim().replace("\"", ""));
        } catch (NumberFormatException e) {
            throw new Backend.Bad(503, "Invalid parameters: " + v);
        }
    }
}
