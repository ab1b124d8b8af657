/*
 * Turns the JSON object returned by the update check into a Serializable value holder. isUpdate is
 * set when "code" reads as the string "200", and a "level" of "0" marks a forced update. The
 * application fields are read from the nested "data" object only when isUpdate is true and that
 * object exists. The public setters let callers change any parsed field afterward.
 */
package com.zenlanor.client.UpAndAuLib.protocol;

import java.io.Serializable;

import org.json.JSONObject;

public class ULibResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int UPDATE_IMPORTANT = 1;
	public static final int UPDATE_COMMON = 2;

	
	private boolean isUpdate;
	private boolean isForceUpdate;
	
	private String mAppName;
	private String mPkgName;
	private long   mVersionCode;
	private String mVersionName;
	private long   mSize;
	private String mDownloadUrl;
	private long   mPublishDate;
	private String mDescription;
    private int    mLevel;
	
	/**
	 * A null object leaves every field at its Java default: both flags false, the strings null,
	 * and mLevel 0, not -1.
	 */
	public ULibResponse(JSONObject obj) {
		if(obj == null) {
			return;
		}
		// optString gives "" for a missing key, so a missing code means no update. A numeric 200
		// also matches, because it is rendered as the string "200".
		if("200".equals(obj.optString("code"))) {
			this.isUpdate = true;
		} else {
			this.isUpdate = false;
		}
		if ("0".equals(obj.optString("level"))) { // level=0
			isForceUpdate = true;
			mLevel = 0;
		} else {
			isForceUpdate = false;
			// A missing or non-numeric level makes Integer.valueOf throw, which is caught here, so
			// mLevel stays -1. For example, "2" gives mLevel 2 with isForceUpdate false.
			int level = -1;
			try {
			   level = Integer.valueOf(obj.optString("level"));
			} catch(Exception e) {}
			mLevel = level;
		}
		if (isUpdate && obj.optJSONObject("data") != null) {
			// From here obj is the nested object. code and level were already read from the outer
			// one.
			obj = obj.optJSONObject("data");
			this.mAppName = obj.optString("appname");
			this.mPkgName = obj.optString("pkgname");
			// Unlike level, these Long.valueOf calls are not caught. A missing or non-numeric
			// vercode, size or publishdate throws NumberFormatException out of the constructor.
			// Missing text fields become "".
			this.mVersionCode = Long.valueOf(obj.optString("vercode"));
			this.mVersionName = obj.optString("vername");
			this.mSize = Long.valueOf(obj.optString("size"));
			this.mDownloadUrl = obj.optString("downloadurl");
			this.mPublishDate = Long.valueOf(obj.optString("publishdate"));
			this.mDescription = obj.optString("desc");
		}
	}

	public String getmAppName() {
		return mAppName;
	}

	public void setmAppName(String mAppName) {
		this.mAppName = mAppName;
	}

	public String getmPkgName() {
		return mPkgName;
	}

	public void setmPkgName(String mPkgName) {
		this.mPkgName = mPkgName;
	}

	public String getmVersionName() {
		return mVersionName;
	}

	public void setmVersionName(String mVersionName) {
		this.mVersionName = mVersionName;
	}

	public long getmSize() {
		return mSize;
	}

	public void setmSize(long mSize) {
		this.mSize = mSize;
	}

	public String getmDownloadUrl() {
		return mDownloadUrl;
	}

	public void setmDownloadUrl(String mDownloadUrl) {
		this.mDownloadUrl = mDownloadUrl;
	}

	public long getmPublishDate() {
		return mPublishDate;
	}

	public void setmPublishDate(long mPublishDate) {
		this.mPublishDate = mPublishDate;
	}

	public String getmDescription() {
		return mDescription;
	}

	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	public boolean isForceUpdate() {
		return isForceUpdate;
	}

	public void setForceUpdate(boolean isForceUpdate) {
		this.isForceUpdate = isForceUpdate;
	}

	public long getmVersionCode() {
		return mVersionCode;
	}

	public void setmVersionCode(long mVersionCode) {
		this.mVersionCode = mVersionCode;
	}
	
	public int getmLevel() {
		return mLevel;
	}

	public void setmLevel(int mLevel) {
		this.mLevel = mLevel;
	}
}
