/*
 * Calls the Places autocomplete and details services and the reverse geocoding service over HTTP
 * GET, and maps their JSON answers onto model classes with Gson. One instance, made on the first
 * call to api, holds the Places and Geocoding helpers. Each helper builds its URL through
 * endpoint; get then adds the key, fetches the body and parses it into a private answer class,
 * whose status is checked before the results are returned. HTTP failures and error statuses
 * surface as IOException, and unreadable JSON as JSONException.
 */
package com.solberia.google.apis;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.rentetia.app.R;
import com.solberia.google.apis.geocoding.models.PlaceReversed;
import com.solberia.google.apis.places.models.Place;
import com.solberia.google.apis.places.models.PlaceDetails;
import com.solberia.google.apis.places.query.AutoCompleteSearchQuery;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Places (autocomplete, details) and reverse geocoding web services. The base URL and the key
 * are the string resources google_apis_base_url and google_apis_key. Every call is a blocking HTTP
 * request: call it off the UI thread.
 */
public class G {

    private static final String STATUS_OK = "OK";
    private static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
    /**
     * Applied separately to connecting and to reading.
     */
    private static final int TIMEOUT_MS = 15000;

    private static G sInstance;

    private final Context mContext;
    private final Gson mGson = new Gson();
    private final Places mPlaces = new Places();
    private final Geocoding mGeocoding = new Geocoding();

    private G(Context ctx) {
        // The application context is kept when there is one, so the shared instance does not hold
        // on to the activity it was first asked from.
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * Synchronized so that two threads calling at once get the same instance; the context of the
     * first call is the one kept, and later ones are ignored.
     */
    public static synchronized G api(Context ctx) {
        if (sInstance == null) {
            sInstance = new G(ctx);
        }
        return sInstance;
    }

    public Places places() {
        return mPlaces;
    }

    public Geocoding geocoder() {
        return mGeocoding;
    }

    /**
     * Places autocomplete and details.
     */
    public class Places {

        /**
         * Predictions for the query's input (maps/api/place/autocomplete/json). An answer without
         * predictions (ZERO_RESULTS) gives an empty list.
         */
        public List<Place> getPredictions(AutoCompleteSearchQuery query) throws JSONException, IOException {
            Uri.Builder builder = endpoint("maps/api/place/autocomplete/json");
            // A null input is sent as an empty parameter rather than left out.
            builder.appendQueryParameter("input", query.getInput() != null ? query.getInput() : "");
            if (query.getLocation() != null) {
                // Sent as "lat,lng", e.g. latitude 45.5 and longitude 9.2 give "45.5,9.2".
                builder.appendQueryParameter("location", query.getLocation().getLatitude() + "," + query.getLocation().getLongitude());
            }
            if (query.getRadius() != null) {
                builder.appendQueryParameter("radius", String.valueOf(query.getRadius()));
            }
            if (query.getTypes() != null && query.getTypes().length > 0) {
                // Types are joined with a pipe, e.g. {"geocode", "establishment"} gives
                // "geocode|establishment".
                builder.appendQueryParameter("types", TextUtils.join("|", query.getTypes()));
            }
            if (query.getLanguage() != null) {
                builder.appendQueryParameter("language", query.getLanguage());
            }
            AutocompleteAnswer answer = get(builder, AutocompleteAnswer.class);
            checkStatus(answer.status);
            // The predictions are copied into a new list, and a missing list becomes an empty one.
            return answer.predictions != null ? new ArrayList<Place>(answer.predictions) : new ArrayList<Place>();
        }

        /**
         * Details of the place with that place_id (maps/api/place/details/json).
         */
        public PlaceDetails getDetails(String placeId) throws JSONException, IOException {
            Uri.Builder builder = endpoint("maps/api/place/details/json");
            builder.appendQueryParameter("placeid", placeId);
            DetailsAnswer answer = get(builder, DetailsAnswer.class);
            // Stricter than checkStatus: ZERO_RESULTS, a missing status or a missing result all
            // throw here.
            if (!STATUS_OK.equals(answer.status) || answer.result == null) {
                throw new IOException("place details status " + answer.status);
            }
            return answer.result;
        }
    }

    /**
     * Reverse geocoding.
     */
    public class Geocoding {

        /**
         * The addresses at that point (maps/api/geocode/json?latlng=lat,lng), best match first. An
         * answer without results (ZERO_RESULTS) gives an empty list.
         */
        public List<PlaceReversed> reverseByLocation(android.location.Location location) throws JSONException, IOException {
            Uri.Builder builder = endpoint("maps/api/geocode/json");
            builder.appendQueryParameter("latlng", location.getLatitude() + "," + location.getLongitude());
            GeocodeAnswer answer = get(builder, GeocodeAnswer.class);
            checkStatus(answer.status);
            return answer.results != null ? new ArrayList<PlaceReversed>(answer.results) : new ArrayList<PlaceReversed>();
        }
    }

    private Uri.Builder endpoint(String path) {
        // appendEncodedPath adds the path as is, keeping its slashes as segment separators instead
        // of encoding them.
        return Uri.parse(mContext.getString(R.string.google_apis_base_url)).buildUpon().appendEncodedPath(path);
    }

    private void checkStatus(String status) throws IOException {
        // Only OK and ZERO_RESULTS pass; any other status, or none at all, throws.
        if (!STATUS_OK.equals(status) && !STATUS_ZERO_RESULTS.equals(status)) {
            throw new IOException("google apis status " + status);
        }
    }

    /**
     * GETs the url (with the key added) and maps the JSON answer on answerClass.
     */
    private <T> T get(Uri.Builder builder, Class<T> answerClass) throws JSONException, IOException {
        // Adds the key to the builder passed in, so each builder should go through get only once.
        builder.appendQueryParameter("key", mContext.getString(R.string.google_apis_key));
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        String body;
        try {
            int code = connection.getResponseCode();
            // Any code but 200 throws before the body is read, and the disconnect in the finally
            // still runs.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            body = read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        T answer;
        try {
            // Gson parse errors are rethrown as JSONException, so callers handle a single parse
            // exception type.
            answer = mGson.fromJson(body, answerClass);
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        }
        // Gson gives null for an empty body, which is reported as an empty answer.
        if (answer == null) {
            throw new JSONException("empty answer");
        }
        return answer;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole body is buffered and decoded as UTF-8, and the stream is closed even when
            // a read fails.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The field names match the JSON keys of the answers, since Gson maps by field name; keys of
     * the JSON not listed here are ignored.
     */
    private static class AutocompleteAnswer {
        String status;
        List<Place> predictions;
    }

    private static class DetailsAnswer {
        String status;
        PlaceDetails result;
    }

    private static class GeocodeAnswer {
        String status;
        List<PlaceReversed> results;
    }
}
