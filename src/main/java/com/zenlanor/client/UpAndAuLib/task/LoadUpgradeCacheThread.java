/*
 * Reads, on a background thread, the upgrade response cached under the app's current version code
 * and hands it to onLoadCacheOver. It passes null when there is no cache entry or the entry holds
 * no response.
 */
package com.zenlanor.client.UpAndAuLib.task;

import android.content.Context;

import com.zenlanor.client.UpAndAuLib.cache.UpgradeMsgCache;
import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;
import com.zenlanor.client.UpAndAuLib.utils.ManifestUtil;

public abstract class LoadUpgradeCacheThread extends Thread {

	private Context mContext;
	
	public LoadUpgradeCacheThread( Context context ){
		mContext = context;
	}
	
	@Override
	public void run() {
		UpgradeMsgCache upCache = new UpgradeMsgCache(mContext, ManifestUtil.getVersionCode(mContext));
		upCache = (UpgradeMsgCache) upCache.findCache();
		if(upCache != null && upCache.getCacheResponse() != null){
			onLoadCacheOver(upCache.getCacheResponse());
		}else{
			onLoadCacheOver(null);
		}
	}
	
	
	
	/**
	 * Called once per run on this worker thread.
	 */
	protected abstract void onLoadCacheOver(ULibResponse response);
}
