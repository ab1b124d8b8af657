package com.zenlanor.client.UpAndAuLib;

import android.content.Context;

import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library used as an app uses it, with Robolectric as the Android host. Not part of the test run:
 * mvn -q test -Dtest=UpgradeExample -DhostUrl=http://127.0.0.1:PORT/app/appVersion.action
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration();
        configuration.setHostUrl(System.getProperty("hostUrl"));
        UpgradeAndAuxiliaryLib lib = UpgradeAndAuxiliaryLib.getInstance().init(context, configuration);

        final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
        UpgradeAndAuxiliaryCallback callback = new UpgradeAndAuxiliaryCallback() {
            @Override
            public void onCallback(ULibResponse response) {
                answers.add(response == null ? "null" : response);
            }
        };
        lib.sync(context, callback);
        Object answer = answers.poll(30, TimeUnit.SECONDS);
        System.out.println("sync: " + describe(answer));
        if (!(answer instanceof ULibResponse) || !((ULibResponse) answer).isUpdate()) {
            lib.release(context);
            return;
        }
        ULibResponse response = (ULibResponse) answer;

        lib.download(context, response, new UlibDownloadListener() {
            @Override
            public void onPublish(long current, long size) {
                System.out.println("download: " + current + " of " + size + " bytes");
            }

            @Override
            public void onFinish(String path) {
                answers.add(path == null ? "null" : path);
            }
        });
        System.out.println("download finished: " + answers.poll(60, TimeUnit.SECONDS));
        System.out.println("findApkCache: " + lib.findApkCache(context, response));

        lib.loadSyncCache(context, callback);
        System.out.println("loadSyncCache: " + describe(answers.poll(30, TimeUnit.SECONDS)));
        lib.release(context);
    }

    private static String describe(Object answer) {
        if (!(answer instanceof ULibResponse)) {
            return String.valueOf(answer);
        }
        ULibResponse r = (ULibResponse) answer;
        return "update=" + r.isUpdate() + " force=" + r.isForceUpdate() + " level=" + r.getmLevel()
                + " app=" + r.getmAppName() + " package=" + r.getmPkgName() + " version=" + r.getmVersionCode()
                + " (" + r.getmVersionName() + ") size=" + r.getmSize() + " url=" + r.getmDownloadUrl()
                + " date=" + r.getmPublishDate() + " desc=" + r.getmDescription();
    }
}
