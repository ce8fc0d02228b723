/*
 * Turns application-metadata endpoints into API and OAuth request URLs, sends requests on a lazily
 * created Volley queue and keeps the access token in a SharedPreferences-backed cache. The
 * constructor must run first, since it fills the static URL parts and the static application
 * context that URL building, the queue and the network check use. API calls pack the action, its
 * parameters and a cached last-update timestamp into one actionkey query parameter, attach the
 * token when there is one, and route the response to a CGCallBack. Token calls POST credentials to
 * the OAuth token path and cache the returned token.
 */
package com.cg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.cg.model.GlanceToken;
import com.cg.utils.GlanceRequestCallBack;
import com.cg.utils.GlanceUtility;
import com.cg.utils.SharedPreferencesTokenCachingStrategy;
import com.cg.utils.TokenCachingStrategy;
import com.cg.utils.net.GlanceResponse;
import com.cg.utils.net.status.GlanceHttpResponces;
import com.cg.utils.net.threads.GsonApiRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CGClient{


     public static final String GLANCE_APPLICATION_ID = "com.glanceauth.ApplicationId";
    public static final String GLANCE_OAUTH_ENDPOINT = "com.glanceauth.endPoint";


    /**
     * Null when no cached token exists or it has expired; makeApiUrl then sends no atoken.
     */
    public GlanceToken mGlanceToken;
    /**
     * Only one token callback is held; each token method overwrites it, so a response to an
     * earlier pending token request reaches the latest callback.
     */
    private  GlanceRequestCallBack onTokenReceived;



    public static final String CG_API_ENDPOINT = "com.cg.endPoint";

  
    /**
     * Besides the token, its loaded Bundle is read for per-action last-update timestamps in
     * makeQueryString and giveLastExecution.
     */
    public SharedPreferencesTokenCachingStrategy mTokenCaching=null;

    /**
     * Filled only by requestActionImpl and walked by stopAllTasks; no-token requests are never
     * added.
     */
    private ArrayList<CGCallBack> mCallbacks= new ArrayList<CGCallBack>();
    private  String mAppId;
    protected Uri mLastUriCalled;








    /**
     * Static URL parts are shared by all instances and overwritten by each new CGClient.
     */
    private static String sApiFullUrl=null;
    private static String sOauthFullUrl=null;


    private static  String sApiUrl= null;
    private static  String sApiPath= null;

    private static  String sOauthUrl= null;
    private static  String sOauthPath= null;


    /**
     * A null map, which makeQueryString treats as no parameters.
     */
    public static final HashMap<String, String> NO_PARAMETERS = null;


    public static final String vTAG=  "VolleyPatterns";
    public GsonApiRequest mApiRequest;
    private final String TAG = "CGClient";

    /**
     * Application context kept for the queue, the network check and the token cache; set once by
     * initializeStaticContext.
     */
    private static volatile Context staticContext ;

 



	public CGClient(Context context) {

        Uri apiendpoint = Uri.parse(GlanceUtility.getMetadataApplication(
                context, CG_API_ENDPOINT));
        sApiFullUrl = apiendpoint.toString();
        sApiUrl = apiendpoint.getAuthority();
        sApiPath= apiendpoint.getPath().substring(1);


        //avoid slash at start of the path

        Uri oauhtEndpoint = Uri.parse(GlanceUtility.getMetadataApplication(
                context, GLANCE_OAUTH_ENDPOINT));
        sOauthFullUrl = oauhtEndpoint.toString();
        sOauthUrl = oauhtEndpoint.getAuthority();
        sOauthPath = oauhtEndpoint.getPath().substring(1);

        mAppId = GlanceUtility.getMetadataApplicationId(context);

        initializeStaticContext(context);

        if (mTokenCaching == null) {
            mTokenCaching = new SharedPreferencesTokenCachingStrategy(staticContext);
        }

        Bundle storeSetting = mTokenCaching.load();
        // A cached token is used only if its stored expiration date exists and is not past;
        // otherwise the cache is cleared and mGlanceToken stays null.
        if (SharedPreferencesTokenCachingStrategy.hasTokenInformation(storeSetting)) {
            Date date = TokenCachingStrategy.getDate(storeSetting, "com.glance.TokenCachingStrategy.ExpirationDate");
            Date now = new Date();
            if (date == null || date.before(now)) {
                mTokenCaching.clear();
                mGlanceToken = null;
            }else{
                mGlanceToken =GlanceToken.createFromCache(storeSetting);
            }
        }


  


    }

    private RequestQueue mRequestQueue;

    /**
     * Created once, on first use, with the static application context, and reused for every
     * request.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(staticContext);
        }
        return mRequestQueue;
    }


    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    /**
     * Uses the fixed TAG; the two-argument overload also falls back to it for an empty tag.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        VolleyLog.d("Adding VOLLEY request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    // Actions methods

    private void requestActionImpl(String action, HashMap<String, String> params,
                                   CGCallBack callback, boolean forceupdate) {
        // A null uri, from a failed URL build, ends the call with nothing queued and the callback
        // not told.
        Uri uri = makeApiUrl(action, callback.mCacheDiscriminator, params, forceupdate);

        if (uri != null) {
            // the access token is kept out of the log
            Log.v(TAG, "request to api : " + uri.getPath() + " " + uri.getQueryParameter("actionkey"));
            mLastUriCalled = uri;
            callback.mUri = uri;

            // Registered before the network check, so even an offline request's callback is
            // reached by stopAllTasks.
            mCallbacks.add(callback);
            mApiRequest = new GsonApiRequest(uri, callback, mTokenCaching);


            // Offline, the callback gets a ConnectException response at once; beforeCall is not
            // run and nothing is queued.
            if(!isNetworkAvailable()){
                callback.giveBack(new GlanceResponse(new ConnectException()));
            }else{
                // FORCE_UPDATE is static, so it holds the value of the latest request for every
                // CGCallBack that maps afterwards.
                CGCallBack.FORCE_UPDATE=forceupdate;
                callback.beforeCall();
	    		 // Volley retry policy: initial timeout MY_SOCKET_TIMEOUT_MS, one retry, and
	    		 // backoff multiplier 1 so the timeout is not grown between tries.
	    		 mApiRequest.setRetryPolicy(
                  	       new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f));	
	    		 addToRequestQueue(mApiRequest);
            }

        }
    }

    /**
     * Same flow as requestActionImpl but the URL has no atoken, the callback isn't put in
     * mCallbacks and Volley's default retry policy stays.
     */
    private void requestNoTokenAction(String action, HashMap<String, String> params, CGCallBack callback, boolean forceupdate) {
        Uri uri = makeNoTokenApiUrl(action, callback.mCacheDiscriminator, params, forceupdate);

        if (uri != null) {
            Log.v(TAG, "no token request to api : " + uri.toString());
            mLastUriCalled = uri;
            callback.mUri = uri;

            mApiRequest = new GsonApiRequest(uri, callback, mTokenCaching);


            if(!isNetworkAvailable()){
                callback.giveBack(new GlanceResponse(new ConnectException()));
            }else{
                CGCallBack.FORCE_UPDATE=forceupdate;
                callback.beforeCall();
                addToRequestQueue(mApiRequest);
            }

        }
    }

    /**
     * Overloads without the flag pass forceupdate false, so a cached lastupdate is sent when
     * present.
     */
    public void requestAction(String action, HashMap<String, String> params, CGCallBack callback) {
        requestActionImpl(action, params, callback, false);
    }

    public void requestAction(String action, HashMap<String, String> params, CGCallBack callback,boolean forceUpdate) {
        requestActionImpl(action, params, callback, forceUpdate);
    }

    public void requestNoTokenAction(String action,HashMap<String, String> params, CGCallBack callback) {
         requestNoTokenAction(action,params,callback,false);
    }




    /**
     * The filter accepts every request, so all queued and running requests, token exchanges
     * included, are cancelled; each one's tag is logged first.
     */
    public void cancelAllRequests() {
        RequestQueue requestQueue = getRequestQueue();
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
                Log.v(TAG, "request running: " + request.getTag().toString());
                return true;
            }
        });

    }

    public Uri makeApiUrl(String action,String cacheDiscriminator, HashMap<String, String> params, boolean forceupdate) {

        try {

            Uri.Builder uri = new Uri.Builder();

            // The scheme is https if the configured endpoint string contains https anywhere, else
            // http.
            String scheme = sApiFullUrl.contains("https") ? "https" : "http";

            uri.scheme(scheme);
            uri.encodedAuthority(sApiUrl);
            if (sApiPath != null)
                uri.appendEncodedPath(this.sApiPath);

            // The whole string from makeQueryString, including its own question mark and commas,
            // is encoded as the one value of actionkey.
            uri.appendQueryParameter("actionkey", makeQueryString(action,cacheDiscriminator,params,forceupdate));
            // without a token the server answers "invalid token", and the callback hears of it
            if (mGlanceToken != null)
                uri.appendQueryParameter("atoken", mGlanceToken.accessToken);

            return uri.build();
        } catch (Exception e) {
            // Any exception while building is logged and turned into a null return, which callers
            // treat as no request.
            Log.w(TAG, "warning make api url:" + e.toString());
            try {
                return null;
            } catch (Exception e1) {
            }
        }
        return null;
    }

    /**
     * Builds the same URL as makeApiUrl minus the atoken parameter.
     */
    public Uri makeNoTokenApiUrl(String action,String cacheDiscriminator, HashMap<String, String> params, boolean forceupdate) {

        try {

            Uri.Builder uri = new Uri.Builder();

            String scheme = sApiFullUrl.contains("https") ? "https" : "http";
            uri.scheme(scheme);
            uri.encodedAuthority(sApiUrl);
            if (sApiPath != null)
                uri.appendEncodedPath(this.sApiPath);

            uri.appendQueryParameter("actionkey", makeQueryString(action,cacheDiscriminator,params,forceupdate));

            return uri.build();
        } catch (Exception e) {
            Log.w(TAG, "warning make api url:" + e.toString());
            try {
                return null;
            } catch (Exception e1) {
            }
        }
        return null;
    }

    /**
     * Exceptions here reach the caller. Each caller passes an empty map, so the result is the
     * OAuth endpoint plus /token and the credentials travel in the POST body.
     */
    private Uri makeOauthUrl(String action, HashMap<String, String> params) {
        Uri.Builder uri = new Uri.Builder();

        String scheme = sOauthFullUrl.contains("https") ? "https" : "http";
        uri.scheme(scheme);
        uri.encodedAuthority(sOauthUrl);
        if (sOauthPath != null)
            uri.appendEncodedPath(this.sOauthPath);
        uri.appendEncodedPath(action);

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value != null) {

                uri.appendQueryParameter(key, value);
            }
        }

        return uri.build();
    }

    /**
     * Looks up the timestamp saved under action or action-discriminator, using only the first
     * discriminator given; returns null when none is stored.
     */
    public Long giveLastExecution(String string,String... cacheDiscriminatorP) {
        String cacheDiscriminator = cacheDiscriminatorP.length == 0 ? null
                : cacheDiscriminatorP[0];
        Bundle storeSetting = mTokenCaching.load();
      
        String mixActionKey=null;
        if(cacheDiscriminator!=null){
        	mixActionKey=string+"-"+cacheDiscriminator;
        }else{
        	mixActionKey=string;
        }
        return (Long) storeSetting.get(mixActionKey);
	}

    /**
     * Builds action?k1=v1,k2 from params, a key with a null value standing alone, then adds
     * lastupdate from the cache. With action news, discriminator it, params {page=2} and 1500
     * stored under news-it, the result is news?page=2,lastupdate=1500; with forceupdate it is
     * news?page=2, and with no params news?lastupdate=1500.
     */
    private String makeQueryString(String actionkey,String cacheDiscriminator,HashMap<String, String> params,boolean forceupdate) {
    	  Log.d(TAG, "MAKE QUERY STRING ...." + actionkey);
    	  Log.d(TAG, "find cached timestamp for action " + actionkey);
    	  Bundle storeSetting = mTokenCaching.load();
    	  String queryString=actionkey;
    	  Long result=null;
    	  String mixActionKey=null;
    	  if(cacheDiscriminator!=null){
    		  mixActionKey=actionkey+"-"+cacheDiscriminator;
    	  }else{
    		  mixActionKey=actionkey;
    	  }
    	  result=(Long) storeSetting.get(mixActionKey);
		  Log.d(TAG,"result...."+result);

		   if(params!=null && params.size()!=0){
    		   queryString=queryString+"?";
    		   int count=1;
               for(Map.Entry<String, String> param: params.entrySet()){
                   if(param.getValue()==null){
                       queryString=queryString+param.getKey();
                   }else{
                       queryString=queryString+param.getKey()+"="+param.getValue();
                   }

                   // Compares the running count to the map size so a comma goes between entries
                   // but not after the last; entry order follows HashMap iteration.
                   if(count!=params.keySet().size()){
                       queryString=queryString+",";
                   }
                   count++;
               }
    	   }else{
    		   Log.i(TAG, "No parameters for query String");
    	   }
    	   
    	if(!forceupdate && result!=null){
    	    // Joins with a comma when parameters already opened the query, otherwise opens it with
    	    // a question mark.
    	    queryString=queryString+(queryString.indexOf("?") != -1? "," :"?");
    		queryString=queryString+"lastupdate="+result;
    	}
    
	   Log.d(TAG, "QUERY STRING CREATED: "+queryString);
    	
		return queryString;
	}



    /**
     * Volley request that posts form parameters to the OAuth token URL and reports through
     * onTokenReceived rather than a listener.
     */
    private class PullOutTokenRequest extends Request<GlanceResponse> {

        private final Map<String, String> mParams;

        // the credentials go in the POST body, so they stay out of the URL and its logs
        public PullOutTokenRequest(Uri uri, Map<String, String> params) {
            // A null error listener is passed; errors arrive through the overridden deliverError.
            super(Method.POST, uri.toString(), null);
            mParams = params;
        }

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        public void deliverError(VolleyError error) {
            Log.e(TAG, "error in  token exchange " + error.toString());
            onTokenReceived.failure(new GlanceResponse(error));
        }

        @Override
        protected Response<GlanceResponse> parseNetworkResponse(NetworkResponse response) {
            Response<GlanceResponse> result = null;
            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                // Unsupported charsets and malformed JSON become ParseError results, which Volley
                // hands to deliverError.
                result = Response.success(new GsonBuilder().create().fromJson(json, GlanceResponse.class), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                result = Response.error(new ParseError(e));
            } catch (JsonSyntaxException e) {
                result = Response.error(new ParseError(e));
            }
            return result;
        }

        @Override
        protected void deliverResponse(GlanceResponse response) {
            Log.d(TAG, "request state:" + response.getStatus());
            // Only JSON_OK is treated as a token; the data part is re-serialized and parsed as a
            // GlanceToken.
            if (response.status == GlanceHttpResponces.JSON_OK.code) {
                mGlanceToken = new Gson().fromJson(response.getData().toString(), GlanceToken.class);
                // loadExpireDate runs before toCacheBundle, so whatever it sets is part of the
                // cached bundle.
                mGlanceToken.loadExpireDate();

                mTokenCaching.save(mGlanceToken.toCacheBundle());
                onTokenReceived.success(response);
            } else {

                onTokenReceived.failure(response);
            }
        }
    }


    /**
     * Sends grant_type fbtoken with the given token and client_id to the OAuth token endpoint; the
     * outcome goes to onResponse.
     */
    public void exchangeFbtokenAsync(String fbtoken, GlanceRequestCallBack onResponse) {
        Log.d(TAG, "INIT EXCHANGE FBTOKEN");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fbtoken", fbtoken);
        params.put("grant_type", "fbtoken");

        params = addParamsKeys(params);
        Uri uri = makeOauthUrl("token", new HashMap<String, String>());

        Log.d(TAG, "start request " + uri.getPath());
        onTokenReceived = onResponse;
        PullOutTokenRequest pullOutTokenRequest = new PullOutTokenRequest(uri, params);


        addToRequestQueue(pullOutTokenRequest);
    }

    /**
     * Password grant carrying only an attributes value and client_id; response handling is shared
     * with the login and fbtoken calls.
     */
    public void getRegistrationToken(String attributes, GlanceRequestCallBack onResponse) {
        Log.d(TAG, "INIT GET REGISTRATION TOKEN");


        HashMap<String, String> params = new HashMap<String, String>();
        params.put("attributes", attributes);
        params.put("grant_type", "password");

        params = addParamsKeys(params);
        Uri uri = makeOauthUrl("token", new HashMap<String, String>());

        Log.d(TAG, "start request " + uri.getPath());
        onTokenReceived = onResponse;


        PullOutTokenRequest pullOutTokenRequest = new PullOutTokenRequest(uri, params);
        addToRequestQueue(pullOutTokenRequest);
    }

    /**
     * Password grant with mail and password in the POST body; a JSON_OK reply replaces
     * mGlanceToken and the cache.
     */
    public void executeGlanceLogin(String mail, String password, GlanceRequestCallBack onResponse) {
        Log.d(TAG, "INIT GLANCE LOGIN");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mail", mail);
        params.put("password", password);
        params.put("grant_type", "password");
        params = addParamsKeys(params);
        Uri uri = makeOauthUrl("token", new HashMap<String, String>());

        Log.d(TAG, "start request " + uri.getPath());
        onTokenReceived = onResponse;
        PullOutTokenRequest pullOutTokenRequest = new PullOutTokenRequest(uri, params);


        addToRequestQueue(pullOutTokenRequest);
    }

    /**
     * Adds client_id to the given map in place and returns that same map.
     */
    protected HashMap<String, String> addParamsKeys(HashMap<String, String> params) {
        params.put("client_id", mAppId);
        return params;
    }

    /**
     * Forgets the token both in the cache and in memory; later API URLs carry no atoken.
     */
    public final void closeAndClearTokenInformation() {
        if (mTokenCaching != null) {
            mTokenCaching.clear();
            mGlanceToken = null;
        }
    }



    /**
     * Only the first non-null context is kept; its application context is preferred, falling back
     * to the context itself when that is null.
     */
    static void initializeStaticContext(Context currentContext) {
        if ((currentContext != null) && (staticContext == null)) {
            Context applicationContext = currentContext.getApplicationContext();
            if (applicationContext == null) {
                applicationContext = currentContext;
            }

            staticContext = applicationContext;
        }
    }



    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) staticContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or one not connected, counts as unavailable.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        return isConnected;
    }


   private static final int MY_SOCKET_TIMEOUT_MS = 0;


	/**
	 * Cancels the async mapping tasks of every callback registered by requestAction on this
	 * client.
	 */
	public void stopAllTasks() {
		for(CGCallBack manager: mCallbacks){
			manager.stopAllAsyncTask();
		}
		
	}





 
	
}
