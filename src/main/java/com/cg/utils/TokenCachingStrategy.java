package com.cg.utils;

import android.os.Bundle;

import java.util.Date;

/**
 * Stores the token information (and other values kept beside it) between runs.
 */
public abstract class TokenCachingStrategy {

	public static final String TOKEN_KEY = "com.glance.TokenCachingStrategy.Token";

	public static final String EXPIRATION_DATE_KEY = "com.glance.TokenCachingStrategy.ExpirationDate";

	public abstract Bundle load();

	public abstract void save(Bundle bundle);

	public abstract void clear();

	/**
	 * @return true when the bundle holds a non-empty token and its expiration date
	 */
	public static boolean hasTokenInformation(Bundle bundle) {
		if (bundle == null) {
			return false;
		}
		String token = bundle.getString(TOKEN_KEY);
		if (token == null || token.length() == 0) {
			return false;
		}
		return bundle.containsKey(EXPIRATION_DATE_KEY);
	}

	/** dates are kept as milliseconds; null when the key is absent */
	public static Date getDate(Bundle bundle, String key) {
		if (bundle == null || !bundle.containsKey(key)) {
			return null;
		}
		return new Date(bundle.getLong(key));
	}

	public static void putDate(Bundle bundle, String key, Date date) {
		bundle.putLong(key, date.getTime());
	}
}
