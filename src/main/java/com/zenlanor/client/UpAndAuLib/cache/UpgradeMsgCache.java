package com.zenlanor.client.UpAndAuLib.cache;

import android.content.Context;

import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The upgrade answer cached for one version code of the app.
 */
public class UpgradeMsgCache extends BaseCache {

    private long mVersionCode;

    private ULibResponse mResponse;

    public UpgradeMsgCache(Context context, long versionCode) {
        super(context);

        this.mVersionCode = versionCode;
    }

    public ULibResponse getCacheResponse() {
        return mResponse;
    }

    public void setCacheResponse(ULibResponse response) {
        mResponse = response;
    }

    public void serialize() {
        File file = getCacheFile();
        if (file == null) {
            return;
        }
        file.getParentFile().mkdirs();
        try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file))) {
            os.writeObject(mResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getKey() {
        return new StringBuilder(getClass().getSimpleName()).append(mVersionCode).toString();
    }

    @Override
    protected BaseCache parseCache(File cacheFile) {
        try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(cacheFile))) {
            mResponse = (ULibResponse) is.readObject();
            return this;
        } catch (Exception e) {
            return null;
        }
    }

}
