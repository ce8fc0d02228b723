/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * All its data, in memory: users, tokens, posts, comments, likes, check-ins, friendships, requests,
 * blocks, searches, messages, notifications, the mail outbox and bug reports. The server threads work
 * on it while holding its lock; tests read and arrange it through the public members.
 */
package com.rentetia.backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class Store {

    public static final long TOKEN_LIFETIME_SECONDS = 2592000;

    public static class User {
        public final String id;
        public String mail, password, tempPassword, name, surname, sex, birthday, locale, deviceId, acquisition, lastLogin;
        public int cityId, timezone, system = 1;
        public Integer eyesColor, hairColor, heightRange, build, hairLength;
        /** registered: false for a Facebook sign-in not yet completed by `registration`. */
        public boolean registered = true, confirmed, passwordResetPending;
        /** The last location the app sent, or null. */
        public Double lat, lng;

        User(String id) {
            this.id = id;
        }

        public String fullName() {
            return name + " " + surname;
        }

        public int age() {
            try {
                return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }

    public static class Token {
        public String accessToken, userId;
        public long createTime, expire;
    }

    public static class Post {
        public long id, timestamp, checkinId;
        public String userId, text, channel, channelColor, route, photoId;
        public int cityId;
        public boolean warning;
    }

    public static class Comment {
        public long postId, timestamp;
        public String userId, text;
    }

    public static class Like {
        public long postId, timestamp;
        public String userId;
    }

    public static class Checkin {
        public long id, createdAt, expiresAt;
        public String userId;
        public int cityId, activeSequence;
        public boolean isPublic;
        public double startLat, startLng, endLat, endLng;
        public List<Seed.Route> routes;

        /** The lines of the active route. */
        public List<String> channels() {
            List<String> names = new ArrayList<>();
            for (Seed.Line l : routes.get(activeSequence).lines) names.add(l.name);
            return names;
        }
    }

    /** A glance (searchType -2), a Facebook invite (-1) or a search match (0). */
    public static class Request {
        public int searchId, searchType;
        public String researching, wanted;
        /** pending, answered (search only), accepted or ignored. */
        public String state = "pending";
        public long createdAt;
    }

    public static class Search {
        public int id;
        public String userId;
        public Map<String, String> params;
        public long createdAt;
        public final List<String> matches = new ArrayList<>();
    }

    public static class Message {
        public long id, timestamp, localTimestamp;
        public String sender, receiver, text;
    }

    public static class Notification {
        public long id, timestamp;
        public int type;
        public boolean read;
        public String userId, userFired;
        public JsonObject content;
    }

    public static class Mail {
        public String to, subject, body, link;
        public long time;

        @Override
        public String toString() {
            return "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n";
        }
    }

    public static class BugReport {
        public String userId;
        public JsonObject report;
        public long time;
    }

    public final Seed seed;
    final List<User> users = new ArrayList<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, String> fbTokens = new HashMap<>();
    final Map<String, Set<String>> friends = new HashMap<>();
    /** "user>friend" to the time (s) they became friends. */
    final Map<String, Long> friendsSince = new HashMap<>();
    final Map<String, Set<String>> blocks = new HashMap<>();
    final List<Post> posts = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Like> likes = new ArrayList<>();
    final List<Checkin> checkins = new ArrayList<>();
    final Map<String, Checkin> activeCheckins = new HashMap<>();
    final List<Request> requests = new ArrayList<>();
    final List<Search> searches = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    /** "user>partner" to the time (ms) the user deleted that conversation. */
    final Map<String, Long> deletionMarks = new HashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<Mail> outbox = new ArrayList<>();
    final Map<String, String> confirmationCodes = new HashMap<>();
    final List<BugReport> bugReports = new ArrayList<>();
    private Consumer<Mail> mailListener;
    private final SecureRandom random = new SecureRandom();
    private long lastMillis, lastSecond, nextCheckinId = 1, nextPostId = 1, nextMessageId = 1, nextNotificationId = 1;
    private int nextUserId = 1001, nextSearchId = 1;
    String confirmationBase = "http://127.0.0.1:" + Backend.HTTP_PORT + "/confirm?code=";

    public Store(Seed seed) {
        this.seed = seed;
    }

    // ---------------------------------------------------------------- users and tokens

    /** A registered, confirmed user whose password is the one typed in the app (stored as the app sends it). */
    public synchronized User addUser(String mail, String plainPassword, String name, String surname, String sex,
                                     String birthday, int cityId) {
        User u = newUser();
        u.mail = mail;
        u.password = sha1(plainPassword);
        u.name = name;
        u.surname = surname;
        u.sex = sex;
        u.birthday = birthday;
        u.cityId = cityId;
        u.acquisition = "mail";
        u.confirmed = true;
        return u;
    }

    synchronized User newUser() {
        User u = new User(String.valueOf(nextUserId++));
        u.cityId = seed.cities.get(0).id;
        u.birthday = "1990-01-01";
        u.sex = "m";
        u.locale = "en_US";
        users.add(u);
        return u;
    }

    public synchronized User user(String id) {
        for (User u : users) {
            if (u.id.equals(id)) return u;
        }
        return null;
    }

    public synchronized User userByMail(String mail) {
        for (User u : users) {
            if (u.mail != null && mail != null && u.mail.equalsIgnoreCase(mail.trim())) return u;
        }
        return null;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    /** A new access token for the user, as the OAuth endpoint issues it. */
    public synchronized String issueToken(User u) {
        Token t = new Token();
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        t.accessToken = hex(bytes);
        t.userId = u.id;
        t.createTime = nowSeconds();
        t.expire = TOKEN_LIFETIME_SECONDS;
        tokens.put(t.accessToken, t);
        return t.accessToken;
    }

    synchronized Token token(String accessToken) {
        return accessToken == null ? null : tokens.get(accessToken);
    }

    /** The user the token belongs to, or null when it is unknown or expired. */
    public synchronized User userByToken(String accessToken) {
        Token t = token(accessToken);
        if (t == null || t.createTime + t.expire < nowSeconds()) return null;
        return user(t.userId);
    }

    // ---------------------------------------------------------------- friendships and blocks

    public synchronized void makeFriends(User a, User b) {
        friends.computeIfAbsent(a.id, k -> new LinkedHashSet<>()).add(b.id);
        friends.computeIfAbsent(b.id, k -> new LinkedHashSet<>()).add(a.id);
        friendsSince.putIfAbsent(a.id + ">" + b.id, nowSeconds());
        friendsSince.putIfAbsent(b.id + ">" + a.id, nowSeconds());
    }

    public synchronized void unfriend(User a, User b) {
        friends.getOrDefault(a.id, new LinkedHashSet<>()).remove(b.id);
        friends.getOrDefault(b.id, new LinkedHashSet<>()).remove(a.id);
        friendsSince.remove(a.id + ">" + b.id);
        friendsSince.remove(b.id + ">" + a.id);
    }

    public synchronized boolean areFriends(User a, User b) {
        return friends.getOrDefault(a.id, new LinkedHashSet<>()).contains(b.id);
    }

    public synchronized List<User> friendsOf(User u) {
        List<User> list = new ArrayList<>();
        for (String id : friends.getOrDefault(u.id, new LinkedHashSet<>())) list.add(user(id));
        return list;
    }

    /** blocker blocks blocked. */
    public synchronized void block(User blocker, User blocked) {
        blocks.computeIfAbsent(blocker.id, k -> new LinkedHashSet<>()).add(blocked.id);
    }

    public synchronized void unblock(User blocker, User blocked) {
        blocks.getOrDefault(blocker.id, new LinkedHashSet<>()).remove(blocked.id);
    }

    /** True when either user blocked the other. */
    public synchronized boolean blockedEitherWay(User a, User b) {
        return blocks.getOrDefault(a.id, new LinkedHashSet<>()).contains(b.id)
                || blocks.getOrDefault(b.id, new LinkedHashSet<>()).contains(a.id);
    }

    public synchronized List<User> blockedBy(User u) {
        List<User> list = new ArrayList<>();
        for (String id : blocks.getOrDefault(u.id, new LinkedHashSet<>())) list.add(user(id));
        return list;
    }

    // ---------------------------------------------------------------- posts and check-ins

    /** A post by the user in the user's city, as post.insert makes it. */
    public synchronized Post addPost(User author, String text, String channel, String route, boolean warning) {
        Post p = new Post();
        p.id = nextPostId++;
        p.userId = author.id;
        p.cityId = author.cityId;
        p.text = text;
        p.channel = channel;
        p.channelColor = "#FF5A00";
        p.route = route;
        p.warning = warning;
        p.photoId = "none";
        p.timestamp = nextSecond();
        posts.add(p);
        return p;
    }

    public synchronized Post post(long id) {
        for (Post p : posts) {
            if (p.id == id) return p;
        }
        return null;
    }

    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    public synchronized List<Comment> comments() {
        return new ArrayList<>(comments);
    }

    public synchronized List<Like> likes() {
        return new ArrayList<>(likes);
    }

    synchronized Checkin newCheckin(User u) {
        Checkin c = new Checkin();
        c.id = nextCheckinId++;
        c.userId = u.id;
        c.cityId = u.cityId;
        c.createdAt = nowSeconds();
        checkins.add(c);
        activeCheckins.put(u.id, c);
        return c;
    }

    /** The user's check-in when it has not expired yet, else null. */
    public synchronized Checkin activeCheckin(User u) {
        Checkin c = activeCheckins.get(u.id);
        return c != null && c.expiresAt > nowSeconds() ? c : null;
    }

    /** Every check-in ever made, oldest first. */
    public synchronized List<Checkin> checkins() {
        return new ArrayList<>(checkins);
    }

    // ---------------------------------------------------------------- requests and searches

    synchronized Request newRequest(int searchId, int searchType, User researching, User wanted) {
        Request r = new Request();
        r.searchId = searchId;
        r.searchType = searchType;
        r.researching = researching.id;
        r.wanted = wanted.id;
        r.createdAt = nowSeconds();
        requests.add(r);
        return r;
    }

    synchronized int nextSearchId() {
        return nextSearchId++;
    }

    public synchronized Request request(int searchId, String researching, String wanted) {
        for (Request r : requests) {
            if (r.searchId == searchId && r.researching.equals(researching) && r.wanted.equals(wanted)) return r;
        }
        return null;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Search> searches() {
        return new ArrayList<>(searches);
    }

    // ---------------------------------------------------------------- messages

    /** Stores a chat message; its timestamp (ms) is unique within the conversation. */
    public synchronized Message addMessage(User sender, User receiver, String text, long localTimestamp) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.sender = sender.id;
        m.receiver = receiver.id;
        m.text = text;
        m.localTimestamp = localTimestamp;
        m.timestamp = System.currentTimeMillis();
        for (Message other : messages) {
            if (between(other, sender.id, receiver.id) && other.timestamp >= m.timestamp) m.timestamp = other.timestamp + 1;
        }
        messages.add(m);
        return m;
    }

    static boolean between(Message m, String a, String b) {
        return (m.sender.equals(a) && m.receiver.equals(b)) || (m.sender.equals(b) && m.receiver.equals(a));
    }

    /** The messages between two users, oldest first, as the first of them sees them (after a deletion). */
    public synchronized List<Message> conversation(User viewer, User partner) {
        long mark = deletionMarks.getOrDefault(viewer.id + ">" + partner.id, 0L);
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (between(m, viewer.id, partner.id) && m.timestamp > mark) list.add(m);
        }
        return list;
    }

    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    // ---------------------------------------------------------------- notifications, mail, reports

    synchronized Notification notify(User to, int type, User fired, JsonObject content) {
        Notification n = new Notification();
        n.id = nextNotificationId++;
        n.userId = to.id;
        n.type = type;
        n.timestamp = nowSeconds();
        n.userFired = fired.id;
        n.content = content;
        notifications.add(n);
        return n;
    }

    /** The user's notifications, newest first. */
    public synchronized List<Notification> notificationsOf(User u) {
        List<Notification> list = new ArrayList<>();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            if (notifications.get(i).userId.equals(u.id)) list.add(notifications.get(i));
        }
        return list;
    }

    synchronized Mail sendMail(String to, String subject, String body, String link) {
        Mail m = new Mail();
        m.to = to;
        m.subject = subject;
        m.body = body;
        m.link = link;
        m.time = System.currentTimeMillis();
        outbox.add(m);
        if (mailListener != null) mailListener.accept(m);
        return m;
    }

    /** Mails the user a link whose GET confirms the account. */
    synchronized Mail sendConfirmationMail(User u) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String code = hex(bytes);
        confirmationCodes.put(code, u.id);
        String link = confirmationBase + code;
        return sendMail(u.mail, "Confirm your account",
                "Hello " + u.name + ",\nopen this link to confirm your account:\n" + link, link);
    }

    /** Confirms the account the code was mailed for; false for an unknown code. */
    public synchronized boolean confirm(String code) {
        User u = code == null ? null : user(confirmationCodes.get(code));
        if (u == null) return false;
        u.confirmed = true;
        return true;
    }

    /** Every mail sent, oldest first. */
    public synchronized List<Mail> outbox() {
        return new ArrayList<>(outbox);
    }

    /** Called with each mail as it is sent. */
    public synchronized void onMail(Consumer<Mail> listener) {
        mailListener = listener;
    }

    public synchronized List<BugReport> bugReports() {
        return new ArrayList<>(bugReports);
    }

    // ---------------------------------------------------------------- time and helpers

    /** Epoch ms, strictly increasing: the `time` of every reply. */
    synchronized long nextMillis() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return lastMillis;
    }

    /** Epoch seconds, strictly increasing: post and comment timestamps are unique. */
    synchronized long nextSecond() {
        lastSecond = Math.max(nowSeconds(), lastSecond + 1);
        return lastSecond;
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    String randomPassword() {
        String letters = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
        return sb.toString();
    }

    /** Lower-case hex SHA-1 of the UTF-8 text: what the app sends for a password. */
    public static String sha1(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
