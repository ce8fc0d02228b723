package com.squareup.picasso;

/**
 * Lives in Picasso's package to reach its package-private memory cache.
 */
public class PicassoTools {

    /**
     * Empties the memory cache of the given Picasso instance.
     */
    public static void clearCache(Picasso p) {
        p.cache.clear();
    }
}
