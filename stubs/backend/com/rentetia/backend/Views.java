/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * The JSON the app reads for each kind of data, with the keys the app's models carry
 * (backend-contract.md 1.7 and 4.3).
 */
package com.rentetia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;

final class Views {

    private Views() {
    }

    /** An object from name, value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            JsonElement v = element(pairs[i + 1]);
            if (!v.isJsonNull()) o.add((String) pairs[i], v);
        }
        return o;
    }

    static JsonElement element(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(Collection<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /** The {key, data} pair that the app's pool keeps under key. */
    static JsonObject keyed(Object key, JsonElement data) {
        return obj("key", key, "data", data);
    }

    static JsonObject user(Store.User u) {
        return obj("userId", u.id, "glanceId", u.id, "name", u.name, "surname", u.surname, "sex", u.sex,
                "birthday", u.birthday, "cityId", u.cityId, "locale", u.locale, "acquisition", u.acquisition,
                "eyesColor", u.eyesColor, "hairColor", u.hairColor, "heightRange", u.heightRange, "build", u.build,
                "hairLength", u.hairLength);
    }

    static JsonObject keyedUser(Store.User u) {
        return keyed(u.id, user(u));
    }

    static JsonObject city(Seed.City c) {
        return keyed(String.valueOf(c.id), obj("id", c.id, "name", c.name, "active", c.active));
    }

    static JsonObject post(Store s, Store.Post p, Store.User viewer) {
        int likes = 0, comments = 0, mine = 0;
        for (Store.Like l : s.likes) {
            if (l.postId == p.id) {
                likes++;
                if (l.userId.equals(viewer.id)) mine = 1;
            }
        }
        for (Store.Comment c : s.comments) {
            if (c.postId == p.id) comments++;
        }
        return obj("postId", p.id, "userId", p.userId, "username", s.user(p.userId).name, "text", p.text,
                "timestamp", p.timestamp, "likes", likes, "comments", comments, "isLikedByMe", mine,
                "cityId", String.valueOf(p.cityId), "photoId", p.photoId, "type", 0,
                "extends", obj("channel", p.channel, "channelColor", p.channelColor, "checkinRoute", p.route,
                        "warning", p.warning, "checkinId", p.checkinId, "ownerId", p.userId));
    }

    static JsonObject keyedPost(Store s, Store.Post p, Store.User viewer) {
        return keyed(p.userId + "-" + p.timestamp, post(s, p, viewer));
    }

    /** A profile activity row (type 10) of the user: what they did (activityType) and to whom or what (subject). */
    static JsonObject activity(String key, Store.User u, long timestamp, int activityType, String subjectName, String subjectId) {
        return keyed(key, obj("userId", u.id, "username", u.name, "timestamp", timestamp, "type", 10,
                "extends", obj("activityType", activityType, "subjectName", subjectName, "subjectId", subjectId)));
    }

    static JsonObject comment(Store s, Store.Comment c) {
        Store.Post p = s.post(c.postId);
        return keyed(c.postId + "-" + c.userId + "-" + c.timestamp,
                obj("postId", String.valueOf(c.postId), "userComment", c.userId, "userCommentUsername", s.user(c.userId).name,
                        "userId", p.userId, "comment", c.text, "timestamp", c.timestamp));
    }

    static JsonObject like(Store s, Store.Like l) {
        Store.Post p = s.post(l.postId);
        return keyed(l.postId + "-" + p.userId + "-" + l.userId,
                obj("postId", String.valueOf(l.postId), "userId", p.userId, "userLiked", l.userId,
                        "userLikedUsername", s.user(l.userId).fullName(), "timestamp", String.valueOf(l.timestamp)));
    }

    /** A request as the given user sees it: name is the other party's. */
    static JsonObject request(Store s, Store.Request r, Store.User viewer) {
        Store.User other = s.user(r.researching.equals(viewer.id) ? r.wanted : r.researching);
        int type = r.searchType == -1 ? 0 : r.searchType == -2 ? 1 : "answered".equals(r.state) ? 3 : 2;
        return keyed(r.searchId + "-" + r.researching + "-" + r.wanted,
                obj("searchId", r.searchId, "userResearching", r.researching, "userWanted", r.wanted,
                        "name", other.fullName(), "searchType", r.searchType, "type", type));
    }

    static JsonObject message(Store.Message m) {
        return obj("sender", m.sender, "receiver", m.receiver, "text", m.text, "timestamp", m.timestamp,
                "localTimestamp", m.localTimestamp, "mDelivered", 1);
    }

    static JsonObject notification(Store.Notification n) {
        return obj("id", String.valueOf(n.id), "type", n.type, "timestamp", n.timestamp, "read", n.read ? 1 : 0,
                "userFired", n.userFired, "content", n.content);
    }

    // ---------------------------------------------------------------- notification contents (4.3)

    static JsonObject postContent(Store s, Store.Post p, Store.User sender) {
        Store.User author = s.user(p.userId);
        JsonObject inner = post(s, p, author);
        inner.addProperty("postId", String.valueOf(p.id));
        JsonObject data = obj("postid", String.valueOf(p.id), "author", author.name, "authorid", author.id,
                "cityid", String.valueOf(p.cityId), "channel", p.channel, "route", p.route, "warning", p.warning ? "1" : "0");
        for (String k : inner.keySet()) data.add(k, inner.get(k));
        return obj("sender", sender.fullName(), "post", keyed(p.userId + "-" + p.timestamp, data));
    }

    static JsonObject requestContent(Store.Request r, int type, Store.User sender) {
        return obj("sender", sender.fullName(), "request", keyed(r.searchId + "-" + r.researching + "-" + r.wanted,
                obj("searchId", r.searchId, "searchType", r.searchType, "type", type, "userResearching", r.researching,
                        "userWanted", r.wanted, "name", sender.fullName(), "surname", "")));
    }

    static JsonObject newFriendContent(Store.User friend) {
        return obj("sender", friend.fullName(), "newfriend", obj("key", Long.parseLong(friend.id),
                "data", obj("userId", friend.id, "name", friend.name, "surname", friend.surname, "age", friend.age(),
                        "city", friend.cityId)));
    }

    static JsonObject messageContent(Store.Message m, Store.User sender) {
        return obj("sender", sender.fullName(), "mex", keyed(String.valueOf(m.id),
                obj("sender", m.sender, "receiver", m.receiver, "text", m.text, "timestamp", m.timestamp)));
    }
}
