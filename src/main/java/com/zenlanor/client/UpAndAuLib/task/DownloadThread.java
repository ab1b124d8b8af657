/*
 * Downloads the APK described by a ULibResponse on its own thread, and reuses an already cached
 * file when one matches the URL and version code. Otherwise it writes into a sibling file with a
 * suffix, retries failed transfers, and then renames the finished file onto the cache path.
 * Subclasses get progress through onPublish and the result through onDownloadOver, which receives
 * the final path or null on failure.
 */
package com.zenlanor.client.UpAndAuLib.task;

import android.content.Context;
import android.text.TextUtils;

import com.zenlanor.client.UpAndAuLib.cache.ApkFileCache;
import com.zenlanor.client.UpAndAuLib.protocol.ULibResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DownloadThread extends Thread{
	/**
	 * Retry limit: doDownload(0) tries once and then retries at time 1, 2 and 3, so there are at
	 * most four requests.
	 */
	private static final int MAX_DOWNLOAD_TIME = 3;
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout of each attempt.
	 */
	private static final int TIME_OUT_TIME = 5000;
	/**
	 * Suffix added to the cache path to name the in-progress file, so a partial download never
	 * sits at the final path.
	 */
	private static final String DIRTY = "DIRTY";
	private Context mContext;
	private ULibResponse mResponse;
	private String mFilePath;
	private String mDirtyFilePath;
	public DownloadThread(Context context , ULibResponse response){
		mContext = context;
		mResponse = response;
	}
	
	@Override
	public void run() {
		String url = mResponse.getmDownloadUrl();
		long versionCode = mResponse.getmVersionCode();
		if(TextUtils.isEmpty(url)){
			return ;
		}
		
		//verify apk exists
		ApkFileCache cache = new ApkFileCache(mContext , url , versionCode);
		// findCache gives null when nothing matches; a non-null result means a finished file
		// exists and is reported without any network access.
		cache = (ApkFileCache) cache.findCache();
		if(cache != null){
			onDownloadOver(cache.getCacheLocalPath());
			return;
		}
		
		
		// A new cache object is built here because the variable above is null at this point.
		mFilePath = new ApkFileCache(mContext , url , versionCode).getCacheFile().getAbsolutePath();
		mDirtyFilePath = mFilePath + DIRTY;

		if(TextUtils.isEmpty(mFilePath)){
			onDownloadOver(null);
			return;
		}
		
		// Short-circuit order: prepare the partial file, download into it, then move it; a false
		// at any step skips the steps after it.
		if(readyForDownload() && doDownload() && checkDirty()){
			onDownloadOver(mFilePath);
			return;
		}
		// An interrupted thread ends without any callback, so cancellation is not reported as a
		// failure.
		if(Thread.currentThread().isInterrupted()){
			return;
		}
		onDownloadOver(null);
		
	}

	/**
	 * Makes sure the parent directory exists and that a fresh, empty partial file is created;
	 * returns false if any of these steps fails.
	 */
	private boolean readyForDownload() {
		boolean retVal = true;
		File file = new File(mDirtyFilePath);
		if(!file.getParentFile().exists()){
			retVal = file.getParentFile().mkdirs();
		}
		if(retVal && file.exists()){
			retVal = file.delete();
		}
		if(retVal){
			try {
				retVal = file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				retVal = false;
			}
		}
		return retVal;
	}
	
	private boolean doDownload(){
		return doDownload(0);
	}
	
	private boolean doDownload(int time){
		boolean success = false;
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(mResponse.getmDownloadUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIME_OUT_TIME);
            conn.setReadTimeout(TIME_OUT_TIME);
            conn.setRequestMethod("GET");
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
            	is = conn.getInputStream();
            	os = new FileOutputStream(new File(mDirtyFilePath));
            	int len = 0 ;
            	int bufferLength = 1024 ;
            	long current = 0 ;
            	byte[] buffer = new byte[bufferLength];
            	while((len=is.read(buffer)) >0){
            		// The interrupt check runs once per buffer, so a cancel stops the transfer
            		// partway; the finally block still closes the streams.
            		if(Thread.currentThread().isInterrupted()){
            			return false;
            		}
            		os.write(buffer,0 ,len);
            		current=current+len;
            		// Reports cumulative bytes against the size from the response, e.g. 3072 after
            		// three full 1024-byte reads.
            		onPublish(current , mResponse.getmSize());
            	}
            	os.flush();
            	success = true ;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace() ;
				}
			}
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace() ;
				}
			}
			if(conn != null){
				conn.disconnect();
			}
		}
		// Waits 100 ms before retrying; an interrupt during the sleep restores the flag so that
		// run sees it and stays silent.
		if(!success && time < MAX_DOWNLOAD_TIME){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			return doDownload(++time);
		}
		return success;
	}
	
	/**
	 * Deletes any old final file, then renames a non-empty partial file onto the final path; an
	 * empty partial file is deleted and counts as a failure.
	 */
	private boolean checkDirty(){
		File fileDirty = new File(mDirtyFilePath);
		File file = new File(mFilePath);
		if(file.exists()){
			file.delete();
		}
		if(fileDirty.exists() && fileDirty.length() > 0){
			return fileDirty.renameTo(file);
		}else{
			fileDirty.delete();
		}
		return false;
	}
	
	/**
	 * Called on this worker thread, not on the UI thread.
	 */
	protected abstract void onDownloadOver(String filePath);
	protected abstract void onPublish(long current , long max);
	
}
