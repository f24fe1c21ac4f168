/*
 * Glide URL whose cache key can differ from its URL: a non-null key given at construction replaces
 * the default key from GlideUrl.
 */
package com.valderex.valderex_flutter_image_cache;

import com.bumptech.glide.load.model.GlideUrl;

class YZGlideUrlWithCacheKey extends GlideUrl {

    private String cacheKey;

    public YZGlideUrlWithCacheKey(String url, String cacheKey) {
        super(url);
        this.cacheKey = cacheKey;
    }

    @Override
    public String getCacheKey() {
        if(cacheKey == null){
            return super.getCacheKey();
        }else{
            return cacheKey;
        }
    }
}
