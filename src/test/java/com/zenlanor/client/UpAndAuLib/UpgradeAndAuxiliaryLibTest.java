package com.zenlanor.client.UpAndAuLib;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zenlanor.client.UpAndAuLib.cache.UpgradeMsgCache;
import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAndAuxiliaryLibTest {

    private Context mContext;
    private UpgradeAndAuxiliaryLib mLib;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mLib = UpgradeAndAuxiliaryLib.getInstance();
        UpgradeAndAuxiliaryConstant.HOST_URL = TestSupport.checkUrl();
    }

    @After
    public void tearDown() {
        mLib.release(mContext);
    }

    @Test
    public void initPointsChecksAtTheConfiguredHost() throws Exception {
        UpgradeAndAuxiliaryConstant.HOST_URL = "http://127.0.0.1:1/app/appVersion.action";
        mLib.init(mContext, configuration(TestSupport.checkUrl(), 2 * 60 * 1000));

        assertEquals(2, TestSupport.syncAndWait(mContext).getmVersionCode());
        assertEquals(2 * 60 * 1000, UpgradeAndAuxiliaryConstant.CHECK_HEARTBEAT);
    }

    @Test
    public void initKeepsEarlierValuesForEmptyUrlOrShortHeartbeat() throws Exception {
        long heartbeat = UpgradeAndAuxiliaryConstant.CHECK_HEARTBEAT;
        mLib.init(mContext, configuration("", 60 * 1000));

        assertEquals(TestSupport.checkUrl(), UpgradeAndAuxiliaryConstant.HOST_URL);
        assertEquals(heartbeat, UpgradeAndAuxiliaryConstant.CHECK_HEARTBEAT);
    }

    @Test
    public void syncGivesTheServersAnswer() throws Exception {
        ULibResponse response = TestSupport.syncAndWait(mContext);

        assertTrue(response.isUpdate());
        assertFalse(response.isForceUpdate());
        assertEquals(1, response.getmLevel());
        assertEquals("UpAndAu", response.getmAppName());
        assertEquals(mContext.getPackageName(), response.getmPkgName());
        assertEquals(2, response.getmVersionCode());
        assertEquals("1.1", response.getmVersionName());
        assertEquals(TestSupport.APK.length(), response.getmSize());
        assertEquals(TestSupport.baseUrl(), response.getmDownloadUrl().substring(0, TestSupport.baseUrl().length()));
        assertEquals(TestSupport.APK.lastModified(), response.getmPublishDate());
        assertEquals("Fixes, and more", response.getmDescription());
    }

    @Test
    public void loadSyncCacheGivesTheCachedAnswerOrNull() throws Exception {
        assertNull(loadSyncCache());
        TestSupport.syncAndWait(mContext);

        assertEquals(2, loadSyncCache().getmVersionCode());
    }

    @Test
    public void syncCachesOnlyAnAnswerNewerThanTheCachedOne() throws Exception {
        seedCache(1);
        TestSupport.syncAndWait(mContext);
        assertEquals("Fixes, and more", loadSyncCache().getmDescription());

        seedCache(2);
        TestSupport.syncAndWait(mContext);
        assertEquals("seeded", loadSyncCache().getmDescription());
    }

    @Test
    public void downloadReportsProgressAndHandsBackTheCachedApk() throws Exception {
        ULibResponse response = TestSupport.syncAndWait(mContext);
        final BlockingQueue<long[]> progress = new LinkedBlockingQueue<long[]>();
        String path = download(response, progress);

        assertArrayEquals(TestSupport.apkBytes(), Files.readAllBytes(Paths.get(path)));
        long[] last = null;
        for (long[] p : progress) {
            last = p;
        }
        assertArrayEquals(new long[] {TestSupport.APK.length(), TestSupport.APK.length()}, last);

        progress.clear();
        assertEquals(path, download(response, progress));
        assertTrue("a cached APK is handed back without a request", progress.isEmpty());
    }

    @Test
    public void findApkCacheGivesThePathOnceDownloaded() throws Exception {
        ULibResponse response = TestSupport.syncAndWait(mContext);
        assertNull(mLib.findApkCache(mContext, response));

        String path = download(response, new LinkedBlockingQueue<long[]>());
        assertEquals(path, mLib.findApkCache(mContext, response));
        response.setmDownloadUrl("");
        assertNull(mLib.findApkCache(mContext, response));
    }

    @Test
    public void downloadShutOffBetweenChunksOrBeforeARetryNeverFinishes() throws Exception {
        assertShutOffNeverFinishes(200);
        assertShutOffNeverFinishes(404);
    }

    @Test
    public void nonOkAnswersGiveNull() throws Exception {
        UpgradeAndAuxiliaryConstant.HOST_URL = TestSupport.baseUrl() + "/missing";
        assertNull(TestSupport.syncAndWait(mContext));

        ULibResponse response = new ULibResponse(null);
        response.setmDownloadUrl(TestSupport.baseUrl() + "/missing.apk");
        assertNull(download(response, new LinkedBlockingQueue<long[]>()));
        assertNull(mLib.findApkCache(mContext, response));
    }

    private void assertShutOffNeverFinishes(final int status) throws Exception {
        final CountDownLatch holding = new CountDownLatch(1);
        final CountDownLatch shutOff = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            OutputStream os = exchange.getResponseBody();
            if (status == 200) {
                exchange.sendResponseHeaders(200, 4096);
                os.write(new byte[1024]);
                os.flush();
            }
            holding.countDown();
            try {
                shutOff.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            if (status == 200) {
                os.write(new byte[3072]);
            } else {
                exchange.sendResponseHeaders(status, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            ULibResponse response = new ULibResponse(null);
            response.setmDownloadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/held.apk");
            final CountDownLatch finished = new CountDownLatch(1);
            long id = mLib.download(mContext, response, new UlibDownloadListener() {
                @Override
                public void onFinish(String path) {
                    finished.countDown();
                }

                @Override
                public void onPublish(long current, long size) {
                }
            });
            assertTrue(holding.await(10, TimeUnit.SECONDS));
            Thread thread = null;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getId() == id) {
                    thread = t;
                }
            }
            mLib.shutoff(id);
            shutOff.countDown();
            thread.join(10000);

            assertFalse(thread.isAlive());
            assertEquals("a download shut off at status " + status + " still finished", 1, finished.getCount());
            assertNull(mLib.findApkCache(mContext, response));
        } finally {
            server.stop(0);
        }
    }

    private String download(ULibResponse response, final BlockingQueue<long[]> progress) throws Exception {
        final BlockingQueue<String> paths = new LinkedBlockingQueue<String>();
        mLib.download(mContext, response, new UlibDownloadListener() {
            @Override
            public void onFinish(String path) {
                paths.add(path == null ? "" : path);
            }

            @Override
            public void onPublish(long current, long size) {
                progress.add(new long[] {current, size});
            }
        });
        String path = paths.poll(30, TimeUnit.SECONDS);
        assertTrue("download did not finish", path != null);
        return path.isEmpty() ? null : path;
    }

    private ULibResponse loadSyncCache() throws Exception {
        final BlockingQueue<ULibResponse[]> answers = new LinkedBlockingQueue<ULibResponse[]>();
        mLib.loadSyncCache(mContext, new UpgradeAndAuxiliaryCallback() {
            @Override
            public void onCallback(ULibResponse response) {
                answers.add(new ULibResponse[] {response});
            }
        });
        return answers.poll(10, TimeUnit.SECONDS)[0];
    }

    private void seedCache(long versionCode) {
        ULibResponse response = new ULibResponse(null);
        response.setmVersionCode(versionCode);
        response.setmDescription("seeded");
        UpgradeMsgCache cache = new UpgradeMsgCache(mContext, 0);
        cache.setCacheResponse(response);
        cache.serialize();
    }

    private static Configuration configuration(String hostUrl, long heartbeat) {
        Configuration configuration = new Configuration();
        configuration.setHostUrl(hostUrl);
        configuration.setCheckHeartbeat(heartbeat);
        return configuration;
    }
}
