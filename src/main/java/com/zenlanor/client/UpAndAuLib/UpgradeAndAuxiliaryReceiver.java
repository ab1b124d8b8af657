/*
 * Runs a throttled background upgrade check and, when an update is reported, downloads it without
 * user interaction. onReceive requires an available network and more than one hour since the last
 * sync. The timestamp is static, so the limit holds across the new receiver instances created per
 * heartbeat. The check thread starts the download only on Wi-Fi and when PackageUtil.isGPAvailable
 * reports false, and the finished file is made readable by all users.
 */
package com.zenlanor.client.UpAndAuLib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;
import com.zenlanor.client.UpAndAuLib.task.DownloadThread;
import com.zenlanor.client.UpAndAuLib.task.UpgradeThread;
import com.zenlanor.client.UpAndAuLib.utils.NetworkUtil;
import com.zenlanor.client.UpAndAuLib.utils.PackageUtil;

import java.io.File;

public class UpgradeAndAuxiliaryReceiver extends BroadcastReceiver {

    /**
     * Zero makes the first call pass the throttle.
     */
    private static long lastSyncTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }

        if (NetworkUtil.isNetworkAvailable(context)) {
            // Example: 40 minutes after the last sync gives 2,400,000 ms, below 3,600,000, so
            // nothing runs.
            long time = System.currentTimeMillis() - lastSyncTime;
            long allowTime = 1 * 60 * 60 * 1000;
            if (time > allowTime) {
                // Stamped before the thread starts, so a second trigger within the hour is skipped
                // even while the check is still running.
                lastSyncTime = System.currentTimeMillis();
                sync(context);
            }
        }
    }

    private void sync(Context context) {
        new UpgradeThread(context) {

            @Override
            protected void onUpgradeCheckOver(ULibResponse response) {
                // A missing response or one without an update ends the flow here.
                if (response == null || !response.isUpdate()) {
                    return;
                }

                if (NetworkUtil.isWifiNetworkAvailable(context) && !PackageUtil.isGPAvailable(context)) {
                    download(context, response);
                }
            }
        }.start();
    }

    private void download(Context context, ULibResponse response) {
        new DownloadThread(context, response) {

            @Override
            protected void onPublish(long current, long max) {
            }

            @Override
            protected void onDownloadOver(String path) {
                try {
                    new File(path).setReadable(true, false);
                } catch (Exception e) {
                }
                try {
                    File parent = new File(path).getParentFile();
                    if (parent != null) {
                        parent.setReadable(true, false);
                        parent.setExecutable(true, false);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }
}
