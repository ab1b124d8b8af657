/*
 * Singleton entry point that runs upgrade checks, cached-response loads and APK downloads on
 * background threads and hands results to caller callbacks. init stores the application context,
 * tears down any earlier timer and tasks, applies configuration, and starts a Timer that fires a
 * heartbeat intent into a fresh receiver at once and then every interval. Each started thread is
 * recorded in mTasks under its thread id, which is returned to the caller. The thread removes
 * itself on completion, and shutoff or release interrupt the ones still tracked. Task-map access
 * is synchronized on the instance.
 */
package com.zenlanor.client.UpAndAuLib;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenlanor.client.UpAndAuLib.cache.ApkFileCache;
import com.zenlanor.client.UpAndAuLib.cache.BaseCache;
import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;
import com.zenlanor.client.UpAndAuLib.task.DownloadThread;
import com.zenlanor.client.UpAndAuLib.task.LoadUpgradeCacheThread;
import com.zenlanor.client.UpAndAuLib.task.UpgradeThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class UpgradeAndAuxiliaryLib {

    private Context mContext;

    private static UpgradeAndAuxiliaryLib sInstance;

    /**
     * Running worker threads keyed by Thread.getId(); callers pass the same id to shutoff.
     */
    private Map<Long, Thread> mTasks;

    private Timer mTimer;

    /**
     * Lazily creates the single instance; the second null check inside the class lock stops two
     * racing callers from each constructing one.
     */
    public static UpgradeAndAuxiliaryLib getInstance() {
        if (sInstance == null) {
            synchronized (UpgradeAndAuxiliaryLib.class) {
                if (sInstance == null) {
                    sInstance = new UpgradeAndAuxiliaryLib();
                }
            }
        }
        return sInstance;
    }

    private UpgradeAndAuxiliaryLib() {
    }

    public UpgradeAndAuxiliaryLib init(Context context) {
        return init(context, null);
    }

    public UpgradeAndAuxiliaryLib init(Context context, Configuration configuration) {

        // A null context keeps the previously stored application context.
        if (context != null) {
            mContext = context.getApplicationContext();
        }

        // Cancels the previous timer and interrupts tracked tasks, so calling init again does not
        // leave two heartbeat schedules running.
        release(context);

        mTasks = new HashMap<Long, Thread>();
        // Configuration is applied before scheduling so that a custom heartbeat becomes the timer
        // period.
        if (configuration != null) {
            setConfig(configuration);
        }
        mTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Intent intent = new Intent(UpgradeAndAuxiliaryConstant.INTENT_CHECK_HEARTBEAT);
                // The receiver is called directly rather than through a broadcast; its one-hour
                // throttle still limits how often a sync actually runs.
                UpgradeAndAuxiliaryReceiver receiver = new UpgradeAndAuxiliaryReceiver();
                receiver.onReceive(mContext, intent);
            }
        };
        // Initial delay 0 triggers a check right away; with the default the period is 18,000,000
        // ms.
        mTimer.scheduleAtFixedRate(task, 0, UpgradeAndAuxiliaryConstant.CHECK_HEARTBEAT);

        return this;
    }

    private void setConfig(Configuration configuration) {
        if (configuration == null) {
            return;
        }
        // A null or empty host keeps the current URL.
        if (!TextUtils.isEmpty(configuration.getHostUrl())) {
            UpgradeAndAuxiliaryConstant.HOST_URL = configuration.getHostUrl();
        }
        // Intervals of one minute (60,000 ms) or less are ignored, so a value of 30,000 keeps the
        // current heartbeat.
        if (configuration.getCheckHeartbeat() > 1 * 60 * 1000) {
            UpgradeAndAuxiliaryConstant.CHECK_HEARTBEAT = configuration.getCheckHeartbeat();
        }
    }

    /**
     * The map is recreated if missing so tasks can be added before init; null ids or threads are
     * dropped.
     */
    private synchronized void addTask(Long id, Thread thread) {
        if (mTasks == null) {
            mTasks = new HashMap<Long, Thread>();
        }
        if (id == null || thread == null) {
            return;
        }
        mTasks.put(id, thread);
    }

    private synchronized Thread removeTask(Long id) {
        if (mTasks != null && mTasks.containsKey(id)) {
            return mTasks.remove(id);
        }
        return null;
    }

    /**
     * Removes every entry holding this thread, using the iterator so removal during the walk is
     * allowed.
     */
    private synchronized void removeTask(Thread t) {
        if (mTasks == null || !mTasks.containsValue(t)) {
            return;
        }
        Set<Entry<Long, Thread>> es = mTasks.entrySet();
        Iterator<Entry<Long, Thread>> iterator = es.iterator();
        for (; iterator.hasNext();) {
            Entry<Long, Thread> en = iterator.next();
            Thread thread = en.getValue();
            if (thread.equals(t)) {
                iterator.remove();
            }
        }
    }

    /**
     * Starts an upgrade check and returns its thread id; the thread unregisters itself before
     * invoking the callback.
     */
    public long sync(Context context, final UpgradeAndAuxiliaryCallback callback) {
        Thread t = new UpgradeThread(context) {
            @Override
            protected void onUpgradeCheckOver(ULibResponse response) {
                removeTask(this);

                if (callback != null) {
                    callback.onCallback(response);
                }
            }
        };
        // Registering before start ensures the entry exists before the thread can run and remove
        // it.
        addTask(t.getId(), t);
        t.start();
        return t.getId();
    }

    public long loadSyncCache(Context context, final UpgradeAndAuxiliaryCallback callback) {
        Thread t = new LoadUpgradeCacheThread(context) {
            @Override
            protected void onLoadCacheOver(ULibResponse response) {
                removeTask(this);

                if (callback != null) {
                    callback.onCallback(response);
                }
            }
        };
        addTask(t.getId(), t);
        t.start();
        return t.getId();
    }

    /**
     * Progress is forwarded unchanged; on completion the listener gets the path before permissions
     * are widened.
     */
    public long download(Context context, ULibResponse response, final UlibDownloadListener listener) {
        Thread t = new DownloadThread(context, response) {
            @Override
            protected void onPublish(long current, long max) {
                if (listener != null) {
                    listener.onPublish(current, max);
                }
            }

            @Override
            protected void onDownloadOver(String path) {
                removeTask(this);

                if (listener != null) {
                    listener.onFinish(path);
                }
                try {
                    // Makes the file readable by all users, not only the owner; failures are
                    // swallowed.
                    new File(path).setReadable(true, false);
                } catch (Exception e) {
                }
                try {
                    // The parent directory also gets read and execute for everyone so the file can
                    // be reached by its path.
                    File parent = new File(path).getParentFile();
                    if (parent != null) {
                        parent.setReadable(true, false);
                        parent.setExecutable(true, false);
                    }
                } catch (Exception e) {
                }
            }
        };
        addTask(t.getId(), t);
        t.start();
        return t.getId();
    }

    /**
     * Returns the local path of a cached APK matching the response's URL and version code, or null
     * when the URL is empty or no non-empty file exists.
     */
    public String findApkCache(Context context, ULibResponse response) {
        String url = response.getmDownloadUrl();
        long versionCode = response.getmVersionCode();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        BaseCache cache = new ApkFileCache(context, url, versionCode);
        cache = cache.findCache();
        if (cache != null) {
            return ((ApkFileCache) cache).getCacheLocalPath();
        }
        return null;
    }

    /**
     * Unknown or already finished ids do nothing; a tracked thread is removed and, if still alive,
     * interrupted.
     */
    public void shutoff(long threadId) {
        Thread t = removeTask(threadId);
        if (t != null && t.isAlive()) {
            t.interrupt();
        }
    }

    public void release(Context context) {
        if (mTasks != null && mTasks.size() > 0) {
            // Ids are copied first because shutoff removes entries from mTasks during the loop.
            List<Long> tids = new ArrayList<Long>();
            tids.addAll(mTasks.keySet());
            for (int i = 0; i < tids.size(); i++) {
                shutoff(tids.get(i));
            }
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

}
