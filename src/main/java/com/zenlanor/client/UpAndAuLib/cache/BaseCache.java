/*
 * Template for file-backed caches: subclasses supply a key and a parser, and findCache maps the
 * key to a file and hands existing, non-empty files to the parser. The file name is the MD5 of the
 * key from Md5Util. The directory is the external cache directory when storage is mounted and that
 * directory is available, otherwise the internal cache directory.
 */
package com.zenlanor.client.UpAndAuLib.cache;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zenlanor.client.UpAndAuLib.utils.Md5Util;

import java.io.File;

public abstract class BaseCache {

    protected Context mContext;

    protected abstract String getKey();

    protected abstract BaseCache parseCache(File cacheFile);

    protected BaseCache(Context context) {
        this.mContext = context;
    }

    public BaseCache findCache() {
        File file = getCacheFile();
        if (file == null) {
            return null;
        }
        // A zero-length file counts as missing and is never parsed.
        if (!file.exists() || file.length() <= 0) {
            return null;
        }
        return parseCache(file);
    }

    public File getCacheFile() {
        String fileName = getCacheFileName();
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        String cacheDir = getCacheDir();
        if (TextUtils.isEmpty(cacheDir)) {
            return null;
        }
        return new File(cacheDir, fileName);
    }

    private String getCacheFileName() {
        // A null key means no file name, so getCacheFile and findCache return null.
        String strKey = getKey();
        if (strKey == null) {
            return null;
        }
        return Md5Util.getStringMD5(strKey);
    }

    private String getCacheDir() {
        if (mContext == null) {
            return null;
        }
        if (isSdcardMounted()) {
            // getExternalCacheDir can return null even when storage reports mounted, so internal
            // storage is used instead.
            if (mContext.getExternalCacheDir() == null) {
                return mContext.getCacheDir().getAbsolutePath();
            }
            return mContext.getExternalCacheDir().getAbsolutePath();
        }
        return mContext.getCacheDir().getAbsolutePath();
    }

    private boolean isSdcardMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
}
