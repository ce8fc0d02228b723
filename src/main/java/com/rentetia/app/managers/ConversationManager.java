/*
 * Singleton access to the shared pool's conversation collection: it merges incoming conversations
 * into it, reports whether it holds any, returns it and asks the pool to persist it.
 */
package com.rentetia.app.managers;

import com.rentetia.app.dto.Conversation;
import com.rentetia.app.utils.ApplicationContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConversationManager {
	
	//
	// Definition Area
	//
	private static ConversationManager INSTANCE=new ConversationManager();
	
	
	//
	// Constructors Area
	//
	private ConversationManager(){
	
	}
	public static ConversationManager getInstance() {
		return INSTANCE;
	}
	public void updateMyCollection(LinkedHashMap<String,Conversation> conversations)
	{
		// For each incoming key, an unknown conversation is first added as is; then the incoming
		// messages are passed to addMessages on whichever conversation the pool holds under that
		// key.
		for (Map.Entry<String,Conversation> conversationsReceivedEntry : conversations.entrySet())
		{
			String key = conversationsReceivedEntry.getKey();
			LinkedHashMap<String,Conversation> collectionStored = ApplicationContext.cgpool().find(Conversation.class);

			if(!collectionStored.containsKey(key))
			{
				collectionStored.put(conversationsReceivedEntry.getKey(), conversationsReceivedEntry.getValue());
			}
			Conversation storedConversation = collectionStored.get(key);
			storedConversation.addMessages(conversationsReceivedEntry.getValue().messagesList());
		}
	}

	public boolean collectionIsLoaded()
	{
			// Unlike a plain existence check, an existing but empty collection counts as not
			// loaded.
			return ApplicationContext.cgpool().collectionExistNotEmpty(Conversation.class);
		
	}

	public LinkedHashMap<String, Conversation> collection()
	{
		return ApplicationContext.cgpool().find(Conversation.class);
	}

	public void saveMyCollectionToDisk()
	{
		ApplicationContext.cgpool().persist(Conversation.class);
	}

}
