/*
 * Shared defaults for the update endpoint and check interval; setConfig may overwrite both
 * non-final fields at runtime.
 */
package com.zenlanor.client.UpAndAuLib;

public class UpgradeAndAuxiliaryConstant {

    public static String HOST_URL = "https://updates.example/app/appVersion.action";

    /**
     * Five hours: 5 × 60 × 60 × 1000 = 18,000,000 ms.
     */
    public static long CHECK_HEARTBEAT = 5 * 60 * 60 * 1000;

    public static final String INTENT_CHECK_HEARTBEAT = "com.zenlanor.client.UpAndAuLib.action.ULIB_HEARTBEAT";
}
