package com.zenlanor.client.UpAndAuLib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.zenlanor.client.UpAndAuLib.protocol.ULibHttpClient;
import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ULibHttpClientTest {

    private Context mContext;
    private ULibHttpClient mClient;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mClient = new ULibHttpClient(mContext);
        UpgradeAndAuxiliaryConstant.HOST_URL = TestSupport.checkUrl();
    }

    @Test
    public void executePostHttpSendsTheRequestFieldsAsAForm() throws Exception {
        ULibResponse response = mClient.executePostHttp();

        assertTrue(response.isUpdate());
        assertEquals(2, response.getmVersionCode());

        UpgradeAndAuxiliaryConstant.HOST_URL = TestSupport.baseUrl() + "/missing";
        assertNull(mClient.executePostHttp());
    }

    @Test
    public void executePostHttpWithDataSendsParamsInTheQueryAndDataAsTheBody() throws Exception {
        Map<String, String> params = Collections.singletonMap("a", "b c");
        assertNull(mClient.executePostHttp(TestSupport.baseUrl() + "/missing", params, new byte[] {1}));

        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getRawQuery());
            received.add(exchange.getRequestBody().readAllBytes());
            byte[] answer = "{\"code\":\"304\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            ULibResponse response = mClient.executePostHttp(url, params, new byte[] {7, 8});
            assertFalse(response.isUpdate());
            assertEquals("a=b+c", received.poll(10, TimeUnit.SECONDS));
            assertArrayEquals(new byte[] {7, 8}, (byte[]) received.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void requestParamsCarryTheAppAndItsLanguage() {
        PackageInfo info = shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName());
        info.versionCode = 5;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("channelid", "store7");
        mContext.getResources().getConfiguration().locale = Locale.CANADA_FRENCH;
        assertEquals("pkgname=" + mContext.getPackageName() + ", vercode=5, channelid=store7, location="
                + Locale.getDefault().getCountry() + ", applanguage=fr-CA", fields(mClient.getRequestParams()));

        mContext.getResources().getConfiguration().locale = new Locale("fr");
        assertTrue(fields(mClient.getRequestParams()).endsWith("applanguage=fr"));
    }

    @Test
    public void responseReadsCodeAndLevel() throws Exception {
        ULibResponse other = new ULibResponse(new JSONObject("{code:'304',level:'0',data:{vercode:'3',size:'1',publishdate:'1'}}"));
        assertFalse(other.isUpdate());
        assertEquals(0, other.getmVersionCode());
        assertTrue("level 0 forces the update", other.isForceUpdate());

        assertEquals(-1, new ULibResponse(new JSONObject("{code:'200'}")).getmLevel());
        ULibResponse nonNumeric = new ULibResponse(new JSONObject("{code:'200',level:'high'}"));
        assertEquals(-1, nonNumeric.getmLevel());
        assertFalse(nonNumeric.isForceUpdate());
    }

    private static String fields(List<NameValuePair> params) {
        return params.toString().replaceAll("^\\[|\\]$", "");
    }
}
