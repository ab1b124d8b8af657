/*
 * Holds caller overrides for the update host URL and the heartbeat interval in milliseconds, which
 * setConfig copies into the shared constants.
 */
package com.zenlanor.client.UpAndAuLib;

public class Configuration {

    private long checkHeartbeat;
    private String hostUrl;

    public long getCheckHeartbeat() {
        return checkHeartbeat;
    }

    public void setCheckHeartbeat(long checkHeartbeat) {
        this.checkHeartbeat = checkHeartbeat;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }
}
