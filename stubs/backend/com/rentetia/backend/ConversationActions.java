/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * Conversations and notifications over HTTP (backend-contract.md 2.8, 2.9) and the storing of a chat
 * message sent over the socket (section 3.3).
 */
package com.rentetia.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.rentetia.backend.Views.arr;
import static com.rentetia.backend.Views.keyed;

final class ConversationActions {

    static final int MESSAGE_PAGE = 30, MESSAGES_AHEAD = 200;

    private ConversationActions() {
    }

    static void register(Map<String, Backend.Action> m) {
        m.put("conversation.list", ConversationActions::list);
        m.put("message", ConversationActions::messages);
        m.put("conversation.delete", c -> {
            c.store.deletionMarks.put(c.me.id + ">" + c.user("friendid").id, System.currentTimeMillis());
            return Backend.Reply.empty();
        });
        m.put("pushnotification.read", c -> {
            read(c, c.need("id"));
            return Backend.Reply.empty();
        });
        m.put("pushnotification.readmany", c -> {
            JsonElement ids = c.json("list").get("ids");
            if (ids == null || !ids.isJsonArray()) throw new Backend.Bad(505, "insufficent parameters: list ids");
            for (JsonElement id : ids.getAsJsonArray()) read(c, id.getAsString());
            return Backend.Reply.empty();
        });
    }

    /** The last message with each friend (not blocked), newest conversation first. */
    private static Backend.Reply list(Backend.Call c) {
        List<Store.Message> last = new ArrayList<>();
        for (Store.User friend : c.store.friendsOf(c.me)) {
            List<Store.Message> all = c.store.conversation(c.me, friend);
            if (!all.isEmpty() && !c.store.blockedEitherWay(c.me, friend)) last.add(all.get(all.size() - 1));
        }
        last.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        List<JsonElement> list = new ArrayList<>();
        for (Store.Message m : last) {
            String partner = m.sender.equals(c.me.id) ? m.receiver : m.sender;
            list.add(keyed(partner, keyed(String.valueOf(m.id), Views.message(m))));
        }
        return Backend.Reply.ok(arr(list));
    }

    /**
     * Messages with friendid: after newest_timestamp when it is above 0, else the page before
     * oldest_timestamp when that is above 0, else the latest page.
     */
    private static Backend.Reply messages(Backend.Call c) {
        List<Store.Message> all = c.store.conversation(c.me, c.user("friendid"));
        long newest = c.opt("newest_timestamp") == null ? 0 : PostActions.number(c.opt("newest_timestamp"));
        long oldest = c.opt("oldest_timestamp") == null ? 0 : PostActions.number(c.opt("oldest_timestamp"));
        List<Store.Message> chosen = new ArrayList<>();
        if (newest > 0) {
            for (Store.Message m : all) {
                if (m.timestamp > newest && chosen.size() < MESSAGES_AHEAD) chosen.add(m);
            }
        } else {
            for (int i = all.size() - 1; i >= 0 && chosen.size() < MESSAGE_PAGE; i--) {
                if (oldest <= 0 || all.get(i).timestamp < oldest) chosen.add(all.get(i));
            }
        }
        List<JsonElement> list = new ArrayList<>();
        for (Store.Message m : chosen) list.add(keyed(String.valueOf(m.id), Views.message(m)));
        return Backend.Reply.ok(arr(list));
    }

    /** Marks the caller's notification read; ids the server never issued are ignored. */
    private static void read(Backend.Call c, String id) {
        for (Store.Notification n : c.store.notifications) {
            if (String.valueOf(n.id).equals(id.trim()) && n.userId.equals(c.me.id)) n.read = true;
        }
    }

    /**
     * Stores a message the sender's socket carried ({"messageToApi":{"message":"<json text>"}}, the inner
     * JSON with text, local_timestamp and friendid) and records notification 20 for the receiver when
     * no socket of theirs is among the online users. Null when the receiver is no friend of the sender
     * or a block stands between them.
     */
    static Store.Message send(Store s, Store.User sender, JsonObject frame, Set<Object> online) {
        JsonObject inner = JsonParser.parseString(frame.getAsJsonObject("messageToApi").get("message").getAsString())
                .getAsJsonObject();
        Store.User receiver = s.user(AccountActions.str(inner, "friendid"));
        String text = AccountActions.str(inner, "text");
        if (receiver == null || text == null || !s.areFriends(sender, receiver) || s.blockedEitherWay(sender, receiver)) {
            return null;
        }
        long local = inner.has("local_timestamp") ? inner.get("local_timestamp").getAsLong() : System.currentTimeMillis();
        Store.Message m = s.addMessage(sender, receiver, text, local);
        if (!online.contains(receiver.id)) s.notify(receiver, 20, sender, Views.messageContent(m, sender));
        return m;
    }
}
