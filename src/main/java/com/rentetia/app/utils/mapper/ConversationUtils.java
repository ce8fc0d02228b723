package com.rentetia.app.utils.mapper;

import android.util.Log;

import com.cg.utils.net.GlanceResponse;
import com.rentetia.app.dto.Conversation;
import com.rentetia.app.managers.ConversationManager;
import com.rentetia.app.models.Message;
import com.rentetia.app.utils.ApplicationContext;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ConversationUtils {
    private static ConversationUtils INSTANCE = null;

    private ConversationUtils() {
    }

    public static ConversationUtils getInstance() {
        if (null == INSTANCE) INSTANCE = new ConversationUtils();
        return INSTANCE;
    }


    /**
     * Each item is expected as {"key": k, "data": {"data": message}}. If data is not an array, an
     * empty map is returned. A conversation already held by ConversationManager is reused, so the
     * message is appended to the stored instance.
     */
    public static LinkedHashMap<String, Conversation> mapResponseToConversations(GlanceResponse response) {
        LinkedHashMap<String, Conversation> conversations = new LinkedHashMap();
        if (response.getData().isJsonArray()) {
            JsonArray jsonObjectsArray = response.getData().getAsJsonArray();
            for (int arrayItert = 0; arrayItert < jsonObjectsArray.size(); arrayItert++) {
                Log.i("manual json mapping", "conversations size is: " + conversations.size());
                JsonObject jsonConversationRow = jsonObjectsArray.get(arrayItert).getAsJsonObject();
                //get conversation key
                String key = jsonConversationRow.get("key").getAsString();
                Conversation conversation;

                if (ConversationManager.getInstance().collection() != null && ConversationManager.getInstance().collection().containsKey(key))
                    conversation = ConversationManager.getInstance().collection().get(key);
                else
                    conversation = new Conversation();

                conversation.setmWith(key);
                // The message sits two "data" levels deep here, unlike mapResponseToMessages.
                JsonObject keyAndMessageObj = jsonConversationRow.getAsJsonObject("data");
                Message message = new Gson().fromJson(keyAndMessageObj.get("data"), Message.class);

                conversation.addMessage(message);

                Log.i("manual json mapping", "Conversation key is: \n" + conversation.getWith());
                // A repeated key puts the same object again. LinkedHashMap keeps its first
                // position and it collects every message.
                conversations.put(conversation.getWith(), conversation);
            }
        }
        return conversations;
    }

    /**
     * Items are {"key": k, "data": message}, one level deep. Only the first conversation argument
     * is used. When given, it receives each message as well as the returned list.
     */
    public static ArrayList<Message> mapResponseToMessages(GlanceResponse response, Conversation...conversations) {
        Conversation conversation = null;
        if (conversations.length>0) {
            conversation = conversations[0];
        }
        ArrayList<Message> messages = new ArrayList<Message>();
        if (response.getData().isJsonArray()) {
            JsonArray jsonObjectsArray = response.getData().getAsJsonArray();
            for (int arrayItert = 0; arrayItert < jsonObjectsArray.size(); arrayItert++) {

                JsonObject jsonMessageElement = jsonObjectsArray.get(arrayItert).getAsJsonObject();
                String key = jsonMessageElement.get("key").getAsString();
                // message Model list from internal data(key-data)
                JsonElement internalData = jsonObjectsArray.get(arrayItert).getAsJsonObject().get("data");
                //map each json to message model
                Message message = new Gson().fromJson(internalData, Message.class);
                if (conversation!=null) conversation.addMessage(message);
                //add message to return list
                messages.add(message);
            }
        }
        return messages;
    }

    public static void addMessages(Message ... messagesList) {
        /**
         * logiche:
         * a) se la chiave della nuova conversazione è già presente, prende la LinkedMap, toglie la chiave, e la in testa con la chiave nuova
         * b) se la chiave della nuova conversazione NON è già presente, fai un new LinkedHashMap, mettici dentro la chiave nuova, in coda ci metti la vecchia
         */
        for (Message message: messagesList) {
            //check is message is for or from me
            String conversationKey = (message.isMine()) ? message.receiver : message.sender;
            //check if conversation already exist
            boolean conversationAlreadyKnown = (ApplicationContext.cgpool().collectionExist(Conversation.class) && ApplicationContext.cgpool().find(Conversation.class).containsKey(conversationKey));

            // An existing conversation is reused only when the pool already holds that key.
            // Otherwise a fresh one is started.
            Conversation conversation = (conversationAlreadyKnown) ? ConversationManager.getInstance().collection().get(conversationKey) : new Conversation();
            //set id of conversation
            conversation.setmWith(conversationKey);
            //add new message
            conversation.addMessage(message);

            LinkedHashMap<String, Conversation> conversationsStored = new LinkedHashMap<String, Conversation>();
            //remove old conversation from list
            ConversationManager.getInstance().collection().remove(conversationKey);
            // Inserting this key before putAll puts it first. For example, stored order [A, B, C]
            // and a message for B gives [B, A, C].
            conversationsStored.put(conversationKey, conversation);
            //copy remaining strored coversation to return LinkedHashMAp
            conversationsStored.putAll(ConversationManager.getInstance().collection());

            // The pool is replaced once per message, so with several messages the last one
            // processed ends on top.
            ApplicationContext.cgpool().put(conversationsStored, Conversation.class);
        }

    }
}
