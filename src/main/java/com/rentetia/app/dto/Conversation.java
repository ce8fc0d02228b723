package com.rentetia.app.dto;

import com.rentetia.app.managers.Me;
import com.rentetia.app.models.GlanceUser;
import com.rentetia.app.models.Message;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.time.GlanceTimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * One chat with a single partner. Messages are kept ordered by MKey.
 */
public class Conversation implements Serializable {

    /**
     * manage messages
     */
    private TreeMap<MKey, Message> mMessages = new TreeMap<>();

    /**
     * with
     */
    private String mWith;

    /**
     * Get with
     */
    public String getWith() {
        return mWith;
    }

    public void setmWith(String mWith) {
        this.mWith = mWith;
    }

    /**
     * Return with (user model)
     */
    public GlanceUser with() {
        // Returns null when the GlanceUser collection is missing or empty.
        return ApplicationContext.cgpool().collectionExistNotEmpty(GlanceUser.class) ? ApplicationContext.cgpool().find(GlanceUser.class).get(mWith) : null;
    }

    /**
     * Add mex
     *
     * @param mex Message to add
     */
    public void addMessage(Message mex) {
        MKey key = new MKey(mex);
        // A timestamp of -1 means there is no server time, so localTimestamp is used. Both are
        // milliseconds, divided by 1000 to get seconds, e.g. 1500000000123 becomes 1500000000.
        mex.dateString = GlanceTimeUtil.getInstance((mex.timestamp == -1) ? mex.localTimestamp / 1000 : mex.timestamp / 1000).getDate();
        mex.timeString = GlanceTimeUtil.getInstance((mex.timestamp == -1) ? mex.localTimestamp / 1000 : mex.timestamp / 1000).getTimeFromTimestamp(GlanceTimeUtil.CG_TIME_FORMAT.LONG);
        // The same message held before (e.g. still undelivered) is taken out first, so the new key
        // goes where its times sort it rather than keeping the old key's place.
        for (Iterator<MKey> held = mMessages.keySet().iterator(); held.hasNext(); ) {
            if (key.compareTo(held.next()) == 0) held.remove();
        }
        mMessages.put(key, mex);
    }

    /**
     * Add mexs
     *
     * @param messagesList List of messages
     */
    public void addMessages(ArrayList<Message> messagesList) {
        for (Message mex : messagesList) {
            addMessage(mex);
        }
    }

    /**
     * Return all messages
     *
     * @return List of messages
     */
    public ArrayList<Message> messagesList() {
        // A new list each call; changing it leaves the conversation untouched.
        return new ArrayList<Message>(mMessages.values());
    }

    /**
     * Return all messages
     *
     * @return List of messages
     */
    public TreeMap<MKey, Message> messages() {
        // The live map, not a copy.
        return mMessages;
    }

    /**
     * Build message
     *
     * @return New undelivered message to the conversation partner
     */
    public Message buildMessage(String text) {
        Message messageObj = new Message();
        messageObj.receiver = getWith();
        messageObj.sender = Me.getInstance().current().userId;
        messageObj.text = text;
        messageObj.localTimestamp = System.currentTimeMillis();
        // Local time is in milliseconds, and the server timestamp is left unset.
        messageObj.mDelivered = 0;
        return messageObj;
    }

    /**
     * Mex key
     */
    public class MKey implements Serializable, Comparable<MKey> {

        public long localTimestamp;

        public long deliveredTimestamp;

        public String m;

        public MKey(Message message) {
            this.localTimestamp = message.localTimestamp;
            this.deliveredTimestamp = message.timestamp;
            this.m = message.text;
        }

        @Override
        public int compareTo(MKey another) {

            // -1 in either timestamp means unset. Delivered keys sort before undelivered ones,
            // delivered keys among themselves by delivered time, undelivered ones by local time.
            int type = -1;
            int result = 1;
            if (deliveredTimestamp != -1 && another.deliveredTimestamp != -1) {
                type = 1;
            }
            if (deliveredTimestamp != -1 && another.deliveredTimestamp == -1) {
                type = 2;
            }
            if (deliveredTimestamp == -1 && another.deliveredTimestamp != -1) {
                type = 3;
            }
            if (deliveredTimestamp == -1 && another.deliveredTimestamp == -1) {
                type = 4;
            }

            // Keys are equal when their delivered times match (and are set) or their local times
            // match (and are set), so re-adding the same message replaces the entry.
            if (deliveredTimestamp != -1 && deliveredTimestamp == another.deliveredTimestamp || (localTimestamp == another.localTimestamp && localTimestamp != -1)) {
                result = 0;
                another.deliveredTimestamp = deliveredTimestamp;
                another.localTimestamp = localTimestamp;
            } else {
                switch (type) {

                    case 1:
                        // The sign of the difference is checked, not cast, which avoids int
                        // overflow on long timestamps.
                        result = deliveredTimestamp - another.deliveredTimestamp < 0 ? -1 : 1;
                        break;
                    case 2:
                        result = -1;
                        break;
                    case 3:
                        result = 1;
                        break;
                    case 4:
                        result = localTimestamp - another.localTimestamp < 0 ? -1 : 1;
                        break;
                    default:
                        // Not reached: the four types above cover every pair of keys.
                        result = 1;
                        break;

                }
            }
            return result;
        }
    }

}
