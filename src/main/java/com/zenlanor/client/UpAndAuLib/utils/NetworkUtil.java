/*
 * Static connectivity checks through ConnectivityManager that count a network as available when
 * its state is CONNECTED or CONNECTING.
 */
package com.zenlanor.client.UpAndAuLib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

public class NetworkUtil {
	/**
	 * Checks mobile data first and then Wi-Fi; a null context, a missing service or missing
	 * network info all count as unavailable.
	 */
	public static boolean isNetworkAvailable(Context context){
		if(context == null) {
			return false;
		}
		
		ConnectivityManager conmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(conmgr == null){
			return false;
		}
		
		NetworkInfo net3g = conmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(net3g != null){
			State mobile = net3g.getState();
			// CONNECTING also counts, so true does not guarantee that traffic can flow yet.
			if(mobile == State.CONNECTED || mobile == State.CONNECTING){
				return true;
			}
		}
		
		NetworkInfo netwifi = conmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(netwifi != null){
			State wifi = netwifi.getState() ;
			if(wifi == State.CONNECTED || wifi == State.CONNECTING){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The same test limited to Wi-Fi; it calls getSystemService on the context directly, so the
	 * context must be non-null.
	 */
	public static boolean isWifiNetworkAvailable(Context context){
		ConnectivityManager conmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(conmgr == null){
			return false;
		}
		
		NetworkInfo netwifi = conmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(netwifi == null){
			return false;
		}
		State wifi = netwifi.getState();
		if(wifi == State.CONNECTED || wifi == State.CONNECTING){
			return true;
		}
		
		return false;
	}
}
