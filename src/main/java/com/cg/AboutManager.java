/*
 * Holds a manager's availability and population way, starting at YEAH and SYNC; the
 * package-private accessors let code in com.cg change them, and reset puts both back.
 */
package com.cg;

public class AboutManager 
{
	
	 private AVAILABILITY availability=AVAILABILITY.YEAH;
     private POPULATIONWAY populationWay= POPULATIONWAY.SYNC;
	
	 public AboutManager(){
		 
	 }
       
      
       public enum POPULATIONWAY {
   	    ASYNC(1), SYNC(0);
   	    
   	    private int value;
   	    POPULATIONWAY(int value) {
   	      this.value = value;
   	    }
       }
       
       public enum AVAILABILITY {
      	    YEAH(1), LOCK(0);
      	    
      	    private int value;
      	    AVAILABILITY(int value) {
      	      this.value = value;
      	    }
         }

       
       AVAILABILITY availability()  {
		 return this.availability;
	 }
	
	 void setAvailability(AVAILABILITY availability)  {
		 this.availability=availability;
	 }
       
	 POPULATIONWAY getPopulationWay( ) {
		return populationWay;
	}
	
	 void setPopulationWay(POPULATIONWAY populationWay ) {
		this.populationWay = populationWay;
	}
	 
	 
	public int minIndex=0;
	public int maxIndex=0;
       
	/**
	 * Puts availability back to YEAH and population way back to SYNC, the field defaults; minIndex
	 * and maxIndex keep their current values.
	 */
	public void reset() {
		availability=AVAILABILITY.YEAH;
	     populationWay= POPULATIONWAY.SYNC;
	}

	
	
}
