package com.cg.utils.net.status;

import java.lang.reflect.Field;

public class ResponsesManager {

    /** 
     * get a status code by int status code
     * @param cls class to seach responses by int code value
     * @param value search int value in static class fiels
     * @return static status
     *  */
    public static Status getStatusByCode(Class cls, int value){
    	// Field.get ignores its argument for static fields, so status is only a placeholder. Every
    	// declared field must be a static Status or the cast throws. The first code match wins, in
    	// getDeclaredFields order.
    	Status status = new Status();
    	Field[] fields = cls.getDeclaredFields();
    	
    	for (Field field : fields) {
    		try {
    			status = (Status) field.get(status);
    			if (status.code == value) {
                    return status;
                }						
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		} catch (IllegalAccessException e) {
    			e.printStackTrace();
    		}			
    	}
        return null;
    }
	
    /** 
     * boolean class check same situation where ocur an exception upon httpcall
     */
    public static boolean isException(int value){
    	 return getStatusByCode(InternalResponces.class,value)!=null;
    }


    
    /**
     * 
     * @param cls extender of resonsesManager 
     * @param name name of static status constant class
     * @return static status
     * 
     * *  */
    
    public static Status getStatusByName(Class cls, String name){
     	Status status = new Status();
    	Field[] fields = cls.getDeclaredFields();
    	// Matching ignores case, and a null name throws here. The method returns null when no
    	// field matches.
    	name = name.toUpperCase();
    	for (Field field : fields) {
    		try {
  				if (field.getName().toUpperCase().equals(name)) {
					status = (Status) field.get(status);
    				return status;
                }						
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		} catch (IllegalAccessException e) {
    			e.printStackTrace();
     		}			
     	
    	}
        return null;
    	
    }
    

}
