package com.zenlanor.client.UpAndAuLib;

public interface UlibDownloadListener {

    void onFinish(String path);

    void onPublish(long max, long legal);

}
