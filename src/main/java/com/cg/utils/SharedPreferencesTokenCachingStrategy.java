package com.cg.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

/**
 * Keeps the token and the per-action timestamps side by side in one SharedPreferences store.
 * save merges the given keys into the store, clear removes everything.
 */
public class SharedPreferencesTokenCachingStrategy extends TokenCachingStrategy {

	private static final String DEFAULT_CACHE_KEY = "com.glance.TokenCachingStrategy.DEFAULT_KEY";

	private SharedPreferences cache;

	public SharedPreferencesTokenCachingStrategy(Context context) {
		cache = context.getSharedPreferences(DEFAULT_CACHE_KEY, Context.MODE_PRIVATE);
	}

	/**
	 * Every stored value keeps its type, so timestamps and dates come back as Long.
	 */
	@Override
	public Bundle load() {
		Bundle settings = new Bundle();
		for (Map.Entry<String, ?> entry : cache.getAll().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Long) {
				settings.putLong(entry.getKey(), (Long) value);
			} else if (value instanceof Integer) {
				settings.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Boolean) {
				settings.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof Float) {
				settings.putFloat(entry.getKey(), (Float) value);
			} else if (value instanceof String) {
				settings.putString(entry.getKey(), (String) value);
			}
		}
		return settings;
	}

	@Override
	public void save(Bundle bundle) {
		SharedPreferences.Editor editor = cache.edit();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value == null) {
				editor.remove(key);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else {
				editor.putString(key, value.toString());
			}
		}
		editor.commit();
	}

	@Override
	public void clear() {
		cache.edit().clear().commit();
	}
}
