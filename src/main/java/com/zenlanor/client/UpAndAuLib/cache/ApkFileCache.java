/*
 * Locates a downloaded APK in the cache directory by a key built from the download URL and version
 * code. BaseCache.findCache hashes getKey into a file name, and when a non-empty file exists,
 * parseCache records its absolute path for getCacheLocalPath.
 */
package com.zenlanor.client.UpAndAuLib.cache;

import android.content.Context;

import java.io.File;

public class ApkFileCache extends BaseCache {

    private String mUrl;

    private long mVersionCode;

    private String mPath;

    public ApkFileCache(Context context, String url, long versionCode) {
        super(context);

        this.mUrl = url;
        this.mVersionCode = versionCode;
    }

    public String getCacheLocalPath() {
        return mPath;
    }

    public void setLocalPath(String path) {
        mPath = path;
    }

    @Override
    protected String getKey() {
        // A different version code for the same URL yields a different key and so a different
        // file.
        return new StringBuilder(getClass().getSimpleName()).append(mUrl).append(mVersionCode).toString();
    }

    @Override
    protected BaseCache parseCache(File cacheFile) {
        if (cacheFile != null && cacheFile.exists()) {
            mPath = cacheFile.getAbsolutePath();
            return this;
        }
        return null;
    }

}
