/*
 * Asks the server through ULibHttpClient whether an update exists and reports the response, or
 * null on error, to onUpgradeCheckOver. When an update is offered, it stores the response in the
 * upgrade-message cache keyed by the installed version code.
 */
package com.zenlanor.client.UpAndAuLib.task;

import android.content.Context;

import com.zenlanor.client.UpAndAuLib.cache.UpgradeMsgCache;
import com.zenlanor.client.UpAndAuLib.protocol.ULibHttpClient;
import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;
import com.zenlanor.client.UpAndAuLib.utils.ManifestUtil;

public abstract class UpgradeThread extends Thread{
	private Context mContext;
	
	public UpgradeThread(Context context){
		mContext = context;
	}
	
	@Override
	public void run() {
		ULibHttpClient client = new ULibHttpClient(mContext);
		ULibResponse response = null;
		try {
			response = client.executeGetHttp();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(response == null){
			onUpgradeCheckOver(null);
			return;
		}
		// An interrupt after the request suppresses both the callback and the caching.
		if(Thread.currentThread().isInterrupted()){
			return;
		}
		onUpgradeCheckOver(response);
		// Only responses flagged as updates are cached; the callback has already fired in either
		// case.
		if(!response.isUpdate()){
			return ;
		}
		
		UpgradeMsgCache localCache = new UpgradeMsgCache(mContext , ManifestUtil.getVersionCode(mContext));
		localCache = (UpgradeMsgCache) localCache.findCache();
		// Overwrites the stored response only when none exists or the new one is higher, e.g.
		// cached 12 against server 13 is replaced, but 13 against 13 is kept.
		if(localCache == null || localCache.getCacheResponse().getmVersionCode() < response.getmVersionCode()){
			UpgradeMsgCache cache = new UpgradeMsgCache(mContext , ManifestUtil.getVersionCode(mContext));
			cache.setCacheResponse(response);
			cache.serialize();
		}
	}
	
	
	
	protected abstract void onUpgradeCheckOver(ULibResponse response);

}
