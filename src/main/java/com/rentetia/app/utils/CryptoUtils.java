package com.rentetia.app.utils;

import org.droidparts.util.Strings;

/**
 * Hashing helpers.
 */
public class CryptoUtils {

    /**
     * @return the SHA-1 of the UTF-8 bytes of text as 40 lower-case hex digits
     */
    public static String sha1(String text) {
        return Strings.getSHA1(text);
    }
}
