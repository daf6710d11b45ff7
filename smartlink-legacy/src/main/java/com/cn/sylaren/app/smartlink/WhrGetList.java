/*
 * Fetches one page of up to 500 devices with OkHttp. It returns the response body on a 2xx status
 * and the empty string on any other status or on an I/O failure. call.execute() blocks, so getList
 * belongs off the main thread.
 */
package com.cn.sylaren.app.smartlink;

import android.content.Context;
import android.util.Log;

import com.cn.sylaren.app.smartlink.utils.OkHttpClientUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WhrGetList {
	static String TAG = "WhrGetList";
	private static OkHttpClient client = new OkHttpClient();

	public static String getList(String urlStr, String onlyConfirmRemove,
			String brandId, String Authorization, Context context) {

		// The shared static client is replaced on every call by the SSL-configured client built
		// from info.cer.
		client = OkHttpClientUtil.getSSLClientIgnoreExpire(client, context,
				"info.cer");
		String url = urlStr;
		// A URL ending in "?" gets no separator, one with "?" elsewhere gets "&", and others get
		// "?"; e.g. ".../list" becomes ".../list?page=1&rows=500&...". An empty URL also gets
		// none, since -1 equals length-1.
		if (urlStr.lastIndexOf("?") != urlStr.length() - 1) {
			url += urlStr.contains("?") ? "&" : "?";
		}

		url += "page=1&rows=500&onlyConfirmRemove=" + onlyConfirmRemove
				+ "&brandId=" + brandId;

		Request request = new Request.Builder()
				.url(url)
				.addHeader("Content-Type", "application/json")
				.addHeader("Authorization", Authorization)
				.build();
		Call call = client.newCall(request);
		try {
			Response response = call.execute();
			// The body is read before the status check, so error responses are logged as well.
			String body = response.body().string();
			Log.i(TAG, body);

			if (response.isSuccessful()) {
				return body;
			} else {
				Log.e(TAG, "get device list not success");
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}

		return "";

	}

}
