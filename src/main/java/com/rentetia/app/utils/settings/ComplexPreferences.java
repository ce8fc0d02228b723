/*
 * Saves arbitrary objects as JSON text under string keys of a named SharedPreferences store, and
 * turns them back into objects of a given class. One shared Gson instance does the conversion,
 * with Location going through a small adapter. Writes go through a single editor kept per
 * instance, so putObject calls pile up until commit, and getObject reads only what has been
 * committed.
 */
package com.rentetia.app.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Stores whole objects as Gson JSON strings in a SharedPreferences store.
 */
public class ComplexPreferences {

    /**
     * nullSafe writes a null Location as JSON null and reads JSON null back as null, so
     * LocationAdapter never sees null.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Location.class, new LocationAdapter().nullSafe())
            .create();

    private SharedPreferences preferences;
    /**
     * Created once and reused, so values put before commit are not visible to getObject and are
     * lost if commit is never called.
     */
    private SharedPreferences.Editor editor;

    private ComplexPreferences(Context context, String namePreferences, int mode) {
        preferences = context.getSharedPreferences(namePreferences, mode);
        editor = preferences.edit();
    }

    public static ComplexPreferences getComplexPreferences(Context context, String namePreferences, int mode) {
        return new ComplexPreferences(context, namePreferences, mode);
    }

    /**
     * A null object is stored as the text null, which getObject turns back into null.
     */
    public void putObject(String key, Object object) {
        editor.putString(key, GSON.toJson(object));
    }

    public void commit() {
        editor.commit();
    }

    /**
     * @return the object stored under key, or null when nothing is stored there
     */
    public <T> T getObject(String key, Class<T> a) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        return GSON.fromJson(json, a);
    }

    /**
     * A Location is kept as its provider, latitude and longitude only.
     */
    private static class LocationAdapter extends TypeAdapter<Location> {

        @Override
        public void write(JsonWriter out, Location location) throws IOException {
            out.beginObject();
            out.name("provider").value(location.getProvider());
            out.name("lat").value(location.getLatitude());
            out.name("lng").value(location.getLongitude());
            out.endObject();
        }

        @Override
        public Location read(JsonReader in) throws IOException {
            // Fields missing from the JSON keep these defaults, so an object without lat gives
            // latitude 0; unknown names are skipped below.
            String provider = null;
            double lat = 0;
            double lng = 0;
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                if (name.equals("provider")) {
                    provider = in.nextString();
                } else if (name.equals("lat")) {
                    lat = in.nextDouble();
                } else if (name.equals("lng")) {
                    lng = in.nextDouble();
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            return location;
        }
    }
}
