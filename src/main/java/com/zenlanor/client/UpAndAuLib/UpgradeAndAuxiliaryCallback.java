/*
 * Receives the response produced when an upgrade check or cache load ends.
 */
package com.zenlanor.client.UpAndAuLib;

import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;

public interface UpgradeAndAuxiliaryCallback {

    void onCallback(ULibResponse uLibResponse);
}
