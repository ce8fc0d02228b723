/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * The OAuth /token grants and the account actions (backend-contract.md 1.3 and 2.1): session
 * situation, sign-up, city check, password recovery and change, confirmation mail, profile update.
 */
package com.rentetia.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.rentetia.backend.Views.arr;
import static com.rentetia.backend.Views.keyed;
import static com.rentetia.backend.Views.keyedUser;
import static com.rentetia.backend.Views.obj;

final class AccountActions {

    private AccountActions() {
    }

    static void register(Map<String, Backend.Action> m) {
        m.put("me.situation", AccountActions::situation);
        m.put("registration.me", c -> Backend.Reply.ok(arr(List.of(keyedUser(c.me)))));
        m.put("registration", AccountActions::registration);
        m.put("me.Citycheck", AccountActions::cityCheck);
        m.put("city.index", AccountActions::cityIndex);
        m.put("recover.password", AccountActions::recoverPassword);
        m.put("me.changepassword", AccountActions::changePassword);
        m.put("me.sendregistrationmail", c -> {
            c.store.sendConfirmationMail(c.me);
            return Backend.Reply.empty();
        });
        m.put("me.update", AccountActions::update);
        m.put("me.profileImageUploaded", c -> {
            c.backend.objects.deriveProfileSizes(c.me.id);
            return Backend.Reply.empty();
        });
    }

    // ---------------------------------------------------------------- OAuth /token

    /** The /oauth/token reply: a Facebook exchange, a sign-up (attributes) or a log-in (mail, password). */
    static JsonObject token(Backend b, Map<String, String> q) {
        Store s = b.store;
        Backend.Reply reply;
        synchronized (s) {
            reply = grant(s, q);
        }
        return b.envelope(reply, "OAUTH");
    }

    private static Backend.Reply grant(Store s, Map<String, String> q) {
        if (q.get("client_id") == null) return Backend.Reply.error(510, "invalid client");
        String grantType = q.get("grant_type");
        Store.User u;
        if ("fbtoken".equals(grantType)) {
            String fbtoken = q.get("fbtoken");
            if (fbtoken == null || fbtoken.isEmpty()) return Backend.Reply.error(521, "facebook token denied");
            u = s.user(s.fbTokens.get(fbtoken));
            if (u == null) {
                // no Facebook graph here: the token starts an account that `registration` completes
                u = s.newUser();
                u.name = "Facebook";
                u.surname = "User";
                u.acquisition = "facebook";
                u.registered = false;
                u.confirmed = true;
                s.fbTokens.put(fbtoken, u.id);
            }
        } else if ("password".equals(grantType) && q.get("attributes") != null) {
            JsonObject a;
            try {
                a = JsonParser.parseString(q.get("attributes")).getAsJsonObject();
            } catch (RuntimeException e) {
                return Backend.Reply.error(520, "invalid request");
            }
            String mail = str(a, "mail"), password = str(a, "password");
            if (mail == null || mail.trim().isEmpty() || password == null || str(a, "name") == null) {
                return Backend.Reply.error(520, "invalid request");
            }
            if (s.userByMail(mail) != null) return Backend.Reply.error(516, "invalid grant: mail already registered");
            u = s.newUser();
            u.mail = mail.trim();
            u.password = password;
            u.acquisition = "mail";
            fill(u, a);
            s.sendConfirmationMail(u);
        } else if ("password".equals(grantType)) {
            String mail = q.get("mail"), password = q.get("password");
            if (mail == null || password == null) return Backend.Reply.error(520, "invalid request");
            u = s.userByMail(mail);
            if (u == null || !(password.equals(u.password) || password.equals(u.tempPassword))) {
                return Backend.Reply.error(516, "invalid grant");
            }
            if (password.equals(u.tempPassword)) u.passwordResetPending = true;
        } else {
            return Backend.Reply.error(520, "invalid request");
        }
        Store.Token t = s.token(s.issueToken(u));
        return Backend.Reply.ok(obj("state", "valid", "accessToken", t.accessToken, "refreshToken", Store.sha1(t.accessToken),
                "tokenType", "bearer", "createTime", t.createTime, "expire", t.expire));
    }

    /** Copies the sign-up / registration user JSON onto the user (birthday as epoch seconds or yyyy-MM-dd). */
    private static void fill(Store.User u, JsonObject a) {
        if (str(a, "name") != null) u.name = str(a, "name");
        if (str(a, "surname") != null) u.surname = str(a, "surname");
        if ("f".equals(str(a, "sex")) || "m".equals(str(a, "sex"))) u.sex = str(a, "sex");
        if (str(a, "timezone") != null && str(a, "timezone").matches("-?\\d+")) u.timezone = Integer.parseInt(str(a, "timezone"));
        String birthday = str(a, "birthday");
        if (birthday != null && birthday.matches("-?\\d+")) {
            // the date the user picked: the epoch seconds of a moment of that day on the phone's clock
            u.birthday = Instant.ofEpochSecond(Long.parseLong(birthday)).atOffset(ZoneOffset.ofHours(u.timezone)).toLocalDate().toString();
        } else if (birthday != null && birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
            u.birthday = birthday;
        }
        if (str(a, "locale") != null) u.locale = str(a, "locale");
        if (str(a, "deviceId") != null) u.deviceId = str(a, "deviceId");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Integer integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    // ---------------------------------------------------------------- actions

    /** The start of every session: who the caller is, the friends, the version and the notifications. */
    private static Backend.Reply situation(Backend.Call c) {
        Store.User me = c.me;
        if (c.opt("deviceId") != null) me.deviceId = c.opt("deviceId");
        if (c.opt("system") != null) me.system = Integer.parseInt(c.need("system"));
        me.lastLogin = String.valueOf(Store.nowSeconds());
        if (!me.registered) return Backend.Reply.error(403, "Unauthorized request");
        if (me.passwordResetPending) return Backend.Reply.error(301, "password reset pending");
        if (!me.confirmed) return Backend.Reply.error(300, "registration not confirmed");
        List<JsonElement> friends = new ArrayList<>();
        for (Store.User f : c.store.friendsOf(me)) friends.add(keyedUser(f));
        List<JsonElement> notifications = new ArrayList<>();
        for (Store.Notification n : c.store.notificationsOf(me)) {
            if (notifications.size() < 50) notifications.add(Views.notification(n));
        }
        return Backend.Reply.ok(obj(
                "me", part(arr(List.of(keyedUser(me)))),
                "friends", part(arr(friends)),
                "version", part(obj("version", Backend.APP_VERSION, "forceUpdate", false)),
                "notifications", part(arr(notifications))));
    }

    private static JsonObject part(JsonElement data) {
        return obj("status", 200, "data", data);
    }

    /** Completes a sign-up (e-mail or Facebook): the user's fields and the city of the location. */
    private static Backend.Reply registration(Backend.Call c) {
        Store.User me = c.me;
        if (c.opt("user") != null) fill(me, c.json("user"));
        double[] at = c.location("location");
        if (at != null) {
            me.lat = at[0];
            me.lng = at[1];
            Seed.City city = c.store.seed.coveringCity(at[0], at[1]);
            if (city != null) me.cityId = city.id;
        }
        if (!me.registered) {
            me.registered = true;
            me.confirmed = true;
        }
        JsonObject data = Views.user(me);
        data.addProperty("user_id", me.id);
        data.addProperty("city_id", me.cityId);
        if (me.deviceId != null) {
            data.addProperty("deviceId", me.deviceId);
            data.addProperty("device_id", me.deviceId);
        }
        return Backend.Reply.ok(keyed(me.id, data));
    }

    /**
     * The cities that cover the location, the nearest first (the app lets the user choose when there
     * are several); the nearest becomes the user's. 704 when no city covers it.
     */
    private static Backend.Reply cityCheck(Backend.Call c) {
        double[] at = c.location("location");
        if (at == null) throw new Backend.Bad(505, "insufficent parameters: location");
        c.me.lat = at[0];
        c.me.lng = at[1];
        List<Seed.City> cities = c.store.seed.coveringCities(at[0], at[1]);
        if (cities.isEmpty()) return Backend.Reply.error(704, "city not covered");
        c.me.cityId = cities.get(0).id;
        List<JsonElement> list = new ArrayList<>();
        for (Seed.City city : cities) list.add(Views.city(city));
        return Backend.Reply.ok(arr(list));
    }

    private static Backend.Reply cityIndex(Backend.Call c) {
        List<JsonElement> list = new ArrayList<>();
        for (Seed.City city : c.store.seed.cities) {
            if (city.active == 1) list.add(Views.city(city));
        }
        return Backend.Reply.ok(arr(list));
    }

    /** Mails a temporary password; signing in with it leads to the password renewal (301). */
    private static Backend.Reply recoverPassword(Backend.Call c) {
        Store.User u = c.store.userByMail(c.need("mail"));
        if (u != null && u.mail != null) {
            String temporary = c.store.randomPassword();
            u.tempPassword = Store.sha1(temporary);
            c.store.sendMail(u.mail, "Your temporary password", "Hello " + u.name
                    + ",\nsign in with this temporary password, then choose a new one:\n" + temporary, null);
        }
        return Backend.Reply.empty();
    }

    private static Backend.Reply changePassword(Backend.Call c) {
        c.me.password = c.need("password");
        c.me.tempPassword = null;
        c.me.passwordResetPending = false;
        return Backend.Reply.empty();
    }

    /** The profile characteristics; an absent one is unknown. */
    private static Backend.Reply update(Backend.Call c) {
        JsonObject u = c.json("user");
        c.me.eyesColor = integer(u, "eyesColor");
        c.me.hairColor = integer(u, "hairColor");
        c.me.heightRange = integer(u, "heightRange");
        c.me.build = integer(u, "build");
        c.me.hairLength = integer(u, "hairLength");
        return Backend.Reply.ok(arr(List.of(keyedUser(c.me))));
    }
}
