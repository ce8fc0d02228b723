/*
 * Sends a Volley GET request, turns the JSON body into a GlanceResponse with Gson, and hands the
 * result or the failure to a GlanceRequestCallBack. The constructor takes the action key from the
 * URL's "actionkey" query parameter and uses it as the request tag. Volley calls
 * parseNetworkResponse off the main thread, then deliverResponse or deliverError. After a
 * successful delivery, if the callback reports EVERYTHING_OK, the response time is saved in the
 * token cache under the same key as the tag.
 */
package com.cg.utils.net.threads;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cg.utils.GlanceRequestCallBack;
import com.cg.utils.SharedPreferencesTokenCachingStrategy;
import com.cg.utils.net.GlanceResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * Volley adapter for JSON requests that will be parsed into Java objects by Gson.
 */
public class GsonApiRequest extends Request<GlanceResponse> {

    public static final String TAG = "gsonApiRequest";

    /**
     * Gson with default settings, built once per request in the constructor.
     */
    private final Gson gson;

    public final GlanceRequestCallBack callback;

    /**
     * Receives the last-updated timestamp of each successful response.
     */
    private final SharedPreferencesTokenCachingStrategy cache;
    /**
     * Action key from the request URL, with anything after a '?' removed; also the base of the tag
     * and the cache key.
     */
    public String actionkey;

    /**
     * Make a GET request and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     */
    public GsonApiRequest(Uri url, GlanceRequestCallBack callback, SharedPreferencesTokenCachingStrategy cache) {
        super(Method.GET, url.toString(), null);
        GsonBuilder builder = new GsonBuilder();
        gson = builder.create();

        this.callback = callback;
        this.cache = cache;

        // The URL must carry an actionkey parameter, because the next line reads the value without
        // checking it.
        this.actionkey = url.getQueryParameter("actionkey");
        // strip anything appended to the action key after a '?'
        int queryStringLocation=this.actionkey.indexOf("?");
        // For example, a value of "feed?page=2" is cut to "feed"; a value with no '?' is kept
        // whole.
        if(queryStringLocation!=-1){
            this.actionkey = this.actionkey.substring(0,queryStringLocation);
        }
        // The tag is the key alone or "key-discriminator", for example "feed-42"; deliverResponse
        // builds the same string as its cache key.
        setTag(callback.mCacheDiscriminator != null ? actionkey + "-" + callback.mCacheDiscriminator : actionkey);

    }

    @Override
    protected void deliverResponse(GlanceResponse response) {
        Log.v("CGClient", "responseReceived:"+response.getData().toString());

        // EVERYTHING_OK is read only after giveBack, so whatever the callback sets while handling
        // this response decides whether a timestamp is stored.
        callback.giveBack(response);

        if(callback.EVERYTHING_OK) {
            Log.d(TAG, "store " + (callback.mCacheDiscriminator != null ? actionkey + "-" + callback.mCacheDiscriminator : actionkey) + " lastUpdated");
            Bundle bundle = new Bundle();
            // Stores the response's time as a long under the same key as the tag, so each
            // discriminator has its own entry.
            bundle.putLong(callback.mCacheDiscriminator != null ? actionkey + "-" + callback.mCacheDiscriminator : actionkey, response.getTime());
            cache.save(bundle);
            Log.d(TAG, "SAVE QUERY STRING OK....");
        }
    }

    @Override
    public void deliverError(VolleyError error) {

        // Failures are wrapped in a GlanceResponse, so the callback has one entry point for both
        // outcomes.
        callback.giveBack(new GlanceResponse(error));

    }



    @Override
    protected Response<GlanceResponse> parseNetworkResponse(NetworkResponse response) {

        Response<GlanceResponse> result = null;
        try {
            // Decodes with the charset from the Content-Type header; Volley falls back to
            // ISO-8859-1 when none is given.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry built from the response headers goes to Volley's own HTTP cache,
            // apart from the timestamp cache above.
            result = Response.success(
                    gson.fromJson(json, GlanceResponse.class),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset and malformed JSON both become a ParseError result, which Volley
            // passes to deliverError.
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            result = Response.error(new ParseError(e));
        }


        return result;
    }


}
