/*
 * Sends update-check requests through the Apache HttpClient API and turns a 200 response body into
 * a ULibResponse by parsing it as JSON. The two no-argument methods send the identity fields from
 * getRequestParams to the fixed HOST_URL: one sends them as a form-encoded POST body, the other as
 * a GET query string. The third method POSTs raw bytes to a URL the caller gives, with the map's
 * entries in the query. Each request takes a fresh client from getHttpClient and raises its
 * timeouts before executing. It then shuts down that client's connection manager in a finally
 * block, so this happens on success, on a non-200 status and on an exception. The only state kept
 * between calls is the Context, which supplies package, version and locale data.
 */
package com.zenlanor.client.UpAndAuLib.protocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenlanor.client.UpAndAuLib.UpgradeAndAuxiliaryConstant;
import com.zenlanor.client.UpAndAuLib.utils.ManifestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ULibHttpClient {
	private final static boolean DEBUG = true;
	private final static String TAG  = ULibHttpClient.class.getSimpleName();
	/**
	 * In milliseconds, so 20 * 1000 gives 20 seconds. The two no-argument execute methods apply
	 * these values after getHttpClient has set its 5-second defaults.
	 */
	private final static int SOCKET_TIMEOUT = 20 * 1000;
	private final static int CONNECTION_TIMEOUT = 20 * 1000;
	private final static int CONNECTION_MANAGER_TIMEOUT = 20 * 1000;
	private final static String CHARSET = HTTP.UTF_8;
	/**
	 * Read by getRequestParams for the package name, version code, channel ID and the resources
	 * locale.
	 */
	private Context mContext;
	
	public ULibHttpClient(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Create httpclient
	 * @return
	 */
	public HttpClient getHttpClient() {
		// Every call returns a new client with its own ThreadSafeClientConnManager, which the
		// execute methods shut down when done. The 5-second timeouts below are defaults that the
		// execute methods overwrite on the same params object.
		HttpParams params = new BasicHttpParams();
		
		// 设置HTTP协议版本
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		
		// 设置服务器端的Encoding
    	HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
    	
    	// 启用 Expect: 100-continue
		HttpProtocolParams.setUseExpectContinue(params, true);
		
		// 设置连接超时和 Socket 超时
		ConnManagerParams.setTimeout(params, 5000);
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		
    	// 设置http和https支持
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The pooled manager owns every socket this client opens, so shutting it down closes them
		// all.
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
		
		return new DefaultHttpClient(conMgr, params);
	}
	
	/**
	 * Request params: pkgname, vercode, channelid, location, applanguage
	 */
	public List<NameValuePair> getRequestParams() {
		// Pairs are added in a fixed order, with applanguage last.
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("pkgname", mContext.getPackageName()));
		formparams.add(new BasicNameValuePair("vercode", String.valueOf(ManifestUtil.getVersionCode(mContext))));
		formparams.add(new BasicNameValuePair("channelid", String.valueOf(ManifestUtil.getChannelID(mContext))));
		// location comes from the JVM default locale, while applanguage prefers the resources
		// configuration locale, so the two can disagree.
		formparams.add(new BasicNameValuePair("location", Locale.getDefault().getCountry()));
		if(mContext.getResources() != null 
				&& mContext.getResources().getConfiguration() != null 
				&& mContext.getResources().getConfiguration().locale != null) {
			Locale locale = mContext.getResources().getConfiguration().locale;
			// The four tests cover every mix of empty and non-empty language and country, so
			// exactly one applanguage is added. For example, language "en" with country "US" gives
			// "en-US", "en" with an empty country gives "en", and both empty falls back to the
			// default locale, e.g. "zh-CN".
			if(TextUtils.isEmpty(locale.getLanguage()) && TextUtils.isEmpty(locale.getCountry())) {
				formparams.add(new BasicNameValuePair("applanguage", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()));
			}
			if(!TextUtils.isEmpty(locale.getLanguage()) && TextUtils.isEmpty(locale.getCountry())) {
				formparams.add(new BasicNameValuePair("applanguage", locale.getLanguage()));
			}
			if(TextUtils.isEmpty(locale.getLanguage()) && !TextUtils.isEmpty(locale.getCountry())) {
				formparams.add(new BasicNameValuePair("applanguage",  locale.getCountry()));
			}
			if(!TextUtils.isEmpty(locale.getLanguage()) && !TextUtils.isEmpty(locale.getCountry())) {
				formparams.add(new BasicNameValuePair("applanguage", locale.getLanguage() + "-" + locale.getCountry()));
			}
		} else {
			// Reached when the resources, their configuration or its locale is null. If the
			// default country is empty, the value ends in a hyphen, e.g. "fr-".
			formparams.add(new BasicNameValuePair("applanguage", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()));
		}
		return formparams;
	}
	
	/**
	 * execute httpPost request
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws ParseException
	 * @throws JSONException
	 */
	public ULibResponse executePostHttp() throws ClientProtocolException, IOException, ParseException, JSONException {
		List<NameValuePair> formparams = getRequestParams();
		HttpClient client = null;
		try {
			HttpPost request = new HttpPost(UpgradeAndAuxiliaryConstant.HOST_URL);
			if(formparams != null) {
				// The form body is encoded as application/x-www-form-urlencoded in UTF-8.
				request.setEntity(new UrlEncodedFormEntity(formparams, CHARSET));
			}
			client = getHttpClient();
			// These overwrite the 5-second socket and connect timeouts on the client's own params,
			// so they must be set before execute.
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
			client.getParams().setParameter("http.connection-manager.timeout", CONNECTION_MANAGER_TIMEOUT);
			HttpResponse response = client.execute(request);
			if(DEBUG) {Log.d(TAG, "response =" + response.getStatusLine().getStatusCode());}
			// Only a 200 status is parsed, and any other status returns null, so a caller cannot
			// tell a non-200 status from a 200 with no entity. A body that is not a JSON object
			// throws JSONException out to the caller.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				if (null == resEntity) {
					return null;
				}
				return new ULibResponse(new JSONObject(EntityUtils.toString(resEntity, HTTP.UTF_8)));
			} else {
				return null;
			}
		} finally {
			// The finally block runs on every exit path, including the null returns where the
			// entity is never read. Shutting down the manager releases the connection on those
			// paths too.
			if(formparams != null) {
				formparams.clear();
				formparams = null;
			}
			if(client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}
	
	public ULibResponse executeGetHttp() throws Exception {
		List<NameValuePair> formparams = getRequestParams();
		HttpClient client = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(UpgradeAndAuxiliaryConstant.HOST_URL);
			// Produces a query such as "pkgname=a.b&vercode=3&...", with each name and value
			// percent-encoded in UTF-8.
			String paramsAfter = URLEncodedUtils.format(formparams, HTTP.UTF_8);
			if (!TextUtils.isEmpty(paramsAfter)) {
				sb.append("?").append(paramsAfter);
			}
			HttpGet httpGet = new HttpGet(sb.toString());
			client = getHttpClient();
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
			client.getParams().setParameter("http.connection-manager.timeout", CONNECTION_MANAGER_TIMEOUT);
			HttpResponse response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				if (null == resEntity) {
					return null;
				}
				return new ULibResponse(new JSONObject(EntityUtils.toString(resEntity, HTTP.UTF_8)));
			} else {
				// Unlike executePostHttp, any non-200 status throws here with this fixed message,
				// whatever the actual code was.
				throw new Exception("connect time out");
			}
		} finally {
			if(formparams != null) {
				formparams.clear();
				formparams = null;
			}
			if(client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Map entries go into the URL query, not the body, and the body is the raw data bytes with no
	 * content type set here. A null or empty map leaves paramsAfter null, so no "?" is appended. A
	 * null data sends a POST with no entity.
	 */
	public ULibResponse executePostHttp(String url, Map<String,String> params, byte[] data) throws ClientProtocolException, IOException, ParseException, JSONException {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		HttpClient client = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(url);
			
			String paramsAfter = null;
			if (params != null && !params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					formparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
				paramsAfter = URLEncodedUtils.format(formparams, HTTP.UTF_8);
			}
			if (!TextUtils.isEmpty(paramsAfter)) {
				sb.append("?").append(paramsAfter);
			}
			HttpPost request = new HttpPost(sb.toString());
			if (data != null) {
				request.setEntity(new ByteArrayEntity(data));
			}
			client = getHttpClient();
			// 40 * 1000 ms = 40 seconds, twice the limit used by the no-argument methods.
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,	40 * 1000);
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40 * 1000);
			client.getParams().setParameter("http.connection-manager.timeout", 40 * 1000);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				if (null == resEntity) {
					return null;
				}
				return new ULibResponse(new JSONObject(EntityUtils.toString(resEntity,HTTP.UTF_8)));
			} else {
				return null;
			}
		} finally {
			if(formparams != null) {
				formparams.clear();
				formparams = null;
			}
			if(client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}
}
