package com.valderex.valderex_flutter_image_cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class YZGlideUrlWithCacheKeyTest {

    /** N6: the given key is the cache key; without one, Glide's key from the URL. */
    @Test
    public void cacheKeyIsTheGivenKeyElseTheUrl() {
        assertEquals("pig-1", new YZGlideUrlWithCacheKey("http://127.0.0.1/a.jpg?t=1", "pig-1").getCacheKey());
        assertEquals("http://127.0.0.1/a.jpg?t=2", new YZGlideUrlWithCacheKey("http://127.0.0.1/a.jpg?t=2", null).getCacheKey());
    }
}
