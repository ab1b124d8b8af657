package com.zenlanor.client.UpAndAuLib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the upgrade-server stand-in once, offering version 2 of this package with pom.xml as its APK. */
final class TestSupport {

    static final File APK = new File("pom.xml");

    private static String sCheckUrl;

    static synchronized String checkUrl() throws Exception {
        if (sCheckUrl == null) {
            final Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/UpgradeServer.java", "0",
                    "com.zenlanor.client.UpAndAuLib,2,1.1,1,UpAndAu,pom.xml,Fixes, and more")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            sCheckUrl = line.substring(line.indexOf("http"));
        }
        return sCheckUrl;
    }

    static String baseUrl() throws Exception {
        return checkUrl().substring(0, checkUrl().indexOf("/app/"));
    }

    static void setNetwork(Context context, boolean mobile, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
    }

    private static NetworkInfo network(int type, boolean up) {
        return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Calls sync and waits for its thread to end, so that the answer is cached too. */
    static ULibResponse syncAndWait(Context context) throws Exception {
        final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
        UpgradeAndAuxiliaryLib.getInstance().sync(context, new UpgradeAndAuxiliaryCallback() {
            @Override
            public void onCallback(ULibResponse response) {
                answers.add(new Object[] {response, Thread.currentThread()});
            }
        });
        Object[] answer = answers.poll(30, TimeUnit.SECONDS);
        assertNotNull("sync gave no callback", answer);
        ((Thread) answer[1]).join(10000);
        return (ULibResponse) answer[0];
    }

    static boolean running(Class<?> type) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Waits, bounded, until the file exists. */
    static void awaitFile(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (WatchService watch = FileSystems.getDefault().newWatchService()) {
            file.getParentFile().toPath().register(watch, StandardWatchEventKinds.ENTRY_CREATE);
            while (!file.exists()) {
                WatchKey key = watch.poll(30, TimeUnit.SECONDS);
                assertNotNull("no " + file, key);
                key.pollEvents();
                key.reset();
            }
        }
    }

    static byte[] apkBytes() throws Exception {
        return Files.readAllBytes(APK.toPath());
    }

    private TestSupport() {
    }
}
