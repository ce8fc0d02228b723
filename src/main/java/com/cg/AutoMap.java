/*
 * Pairs a class to map from a response with the way it is populated, SYNC unless given; CGCallBack
 * reads both fields directly.
 */
package com.cg;

import com.cg.AboutManager.POPULATIONWAY;

public class AutoMap<T>{
         Class classTomap;
       POPULATIONWAY populationway;
       
       public AutoMap(Class classTomap){
    	 this(classTomap,POPULATIONWAY.SYNC);
       }
       
       public AutoMap(Class classTomap,POPULATIONWAY populationway) {
    	   this.classTomap=classTomap;
    	   this.populationway=populationway;
		
	}

 

      
               
}
