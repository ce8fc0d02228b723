/*
 * Holds an OAuth-style access token with its refresh token and expiry date, and converts it to and
 * from an Android Bundle for caching. createFromCache and toCacheBundle use the same three keys,
 * so a bundle written by one is read back by the other.
 */
package com.cg.model;

import android.os.Bundle;

import com.cg.utils.TokenCachingStrategy;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class GlanceToken {
	private static final String VALID = "valid";
	
 	  public  String state;
	  public  String accessToken;
	  public  String refreshToken;
	  public String tokenType;
	  public Long createTime;
	  public Long expire;
	  public Date expireDate;

	  public GlanceToken(String token, Date expireDate, String refresh){
		  this.accessToken = token;
		  this.expireDate = expireDate;
		  this.refreshToken = refresh;
		  this.expireDate = expireDate;
		  this.state=VALID;
	  }
	  
	  public void loadExpireDate(){
		  Calendar timeNow = new GregorianCalendar();			  
		  // createTime and expire are seconds, so their sum is scaled to milliseconds: createTime
		  // 1000 plus expire 3600 gives 4600000 ms. Either value being null throws on unboxing.
		  timeNow.setTimeInMillis((createTime+expire)*1000L);
		  this.expireDate= timeNow.getTime();
	  }
	  
    /**
     * Tokens read this way always start in the "valid" state, as the constructor sets it.
     */
    public static GlanceToken createFromCache(Bundle bundle) {
        return new GlanceToken(bundle.getString("com.glance.TokenCachingStrategy.Token"),
                TokenCachingStrategy.getDate(bundle, "com.glance.TokenCachingStrategy.ExpirationDate"),
                bundle.getString("com.glance.TokenCachingStrategy.RefreshToken"));
    }

    public Bundle toCacheBundle(){
    	
    	Bundle bundle = new Bundle();
    	bundle.putString("com.glance.TokenCachingStrategy.Token", accessToken);
        TokenCachingStrategy.putDate(bundle, "com.glance.TokenCachingStrategy.ExpirationDate", expireDate);
        bundle.putString("com.glance.TokenCachingStrategy.RefreshToken", refreshToken);
    	
    	return bundle;
    }
}
