/*
 * Receives download progress as current and max, then the finished file path.
 */
package com.zenlanor.client.UpAndAuLib;

public interface UlibDownloadListener {

    void onFinish(String path);

    void onPublish(long current, long max);

}
