package com.zenlanor.client.UpAndAuLib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.zenlanor.client.UpAndAuLib.cache.ApkFileCache;
import com.zenlanor.client.UpAndAuLib.protocol.ULibHttpClient;
import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;
import com.zenlanor.client.UpAndAuLib.task.DownloadThread;
import com.zenlanor.client.UpAndAuLib.task.UpgradeThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAndAuxiliaryReceiverTest {

    private Context mContext;
    private File mApk;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        UpgradeAndAuxiliaryConstant.HOST_URL = TestSupport.checkUrl();
        setLastSyncTime(0);
        TestSupport.setNetwork(mContext, false, true);
        ULibResponse response = new ULibHttpClient(mContext).executeGetHttp();
        mApk = new ApkFileCache(mContext, response.getmDownloadUrl(), response.getmVersionCode()).getCacheFile();
    }

    @After
    public void tearDown() {
        UpgradeAndAuxiliaryLib.getInstance().release(mContext);
    }

    @Test
    public void initsHeartbeatDownloadsTheUpdateOnWifi() throws Exception {
        UpgradeAndAuxiliaryLib.getInstance().init(mContext);

        TestSupport.awaitFile(mApk);
        assertArrayEquals(TestSupport.apkBytes(), Files.readAllBytes(mApk.toPath()));
    }

    @Test
    public void aBroadcastOfTheHeartbeatReachesTheReceiver() throws Exception {
        mContext.sendBroadcast(new Intent(UpgradeAndAuxiliaryConstant.INTENT_CHECK_HEARTBEAT));
        shadowOf(Looper.getMainLooper()).idle();

        TestSupport.awaitFile(mApk);
    }

    @Test
    public void noDownloadWithoutNetworkWifiOrAfterARecentCheckOrWithPlay() throws Exception {
        TestSupport.setNetwork(mContext, false, false);
        assertFalse("no network, no check", check());

        TestSupport.setNetwork(mContext, false, true);
        setLastSyncTime(System.currentTimeMillis() - 30 * 60 * 1000);
        assertFalse("checked within the hour", check());

        setLastSyncTime(0);
        TestSupport.setNetwork(mContext, true, false);
        assertTrue(check());
        assertFalse("no download without Wi-Fi", downloading());

        setLastSyncTime(0);
        TestSupport.setNetwork(mContext, false, true);
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(mContext.getPackageManager()).installPackage(play);
        assertTrue(check());
        assertFalse("no download with the Play store", downloading());
    }

    /** Runs the receiver and waits for the check it starts; false where it starts none. */
    private boolean check() throws Exception {
        new UpgradeAndAuxiliaryReceiver().onReceive(mContext, new Intent(UpgradeAndAuxiliaryConstant.INTENT_CHECK_HEARTBEAT));
        boolean started = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof UpgradeThread) {
                thread.join(10000);
                started = true;
            }
        }
        return started;
    }

    private boolean downloading() {
        return TestSupport.running(DownloadThread.class) || mApk.exists();
    }

    private static void setLastSyncTime(long time) throws Exception {
        Field field = UpgradeAndAuxiliaryReceiver.class.getDeclaredField("lastSyncTime");
        field.setAccessible(true);
        field.set(null, time);
    }
}
