/*
 * Singleton access to the blocked-user collection kept in the shared object pool: it tells whether
 * that collection exists, returns it as a string-keyed map and asks the pool to write it to disk.
 * It holds no state of its own.
 */
package com.rentetia.app.managers;

import com.cg.AboutManager;
import com.rentetia.app.models.BlockedUser;
import com.rentetia.app.utils.ApplicationContext;

import java.util.LinkedHashMap;

public class BlockedUserManager {
	
	//
	// Definition Area
	//
	private static BlockedUserManager INSTANCE=new BlockedUserManager();
	
	
	//
	// Constructors Area
	//
	private BlockedUserManager(){
	
	}
	public static BlockedUserManager getInstance() {
		return INSTANCE;
	}
	/**
	 * The argument is ignored; this overload returns the same eagerly created instance.
	 */
	public static BlockedUserManager getInstance(AboutManager.POPULATIONWAY pw) {
		return INSTANCE;
	}

	public boolean collectionIsLoaded()
	{
		return ApplicationContext.cgpool().collectionExist(BlockedUser.class);
		
	}

	public LinkedHashMap<String, BlockedUser> collection()
	{
		return ApplicationContext.cgpool().find(BlockedUser.class);
	}

	public void saveMyCollectionToDisk()
	{
		ApplicationContext.cgpool().persist(BlockedUser.class);
	}

}
