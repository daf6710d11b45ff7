package com.cn.ralrivia.commonutils;

import com.cn.ralrivia.whrsocket.WhrCallbackContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP calls to the info cloud. The async calls answer on a background thread: success(body) for a
 * 2xx answer, error(message) for any other answer or an I/O failure.
 */
public class HttpUtils {
	private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);
	private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
	/**
	 * One shared client; the per-call copies made with newBuilder share its connection pool and
	 * dispatcher.
	 */
	private static final OkHttpClient CLIENT = new OkHttpClient();

	/**
	 * GET url with param (a=b&amp;c=d) as its query.
	 */
	public static void sendGetWithAuthorizationAsync(String url, String param, String authorization,
			WhrCallbackContext callback) {
		// param is appended as given, without encoding; e.g. "u?x=1" with "y=2" gives "u?x=1&y=2".
		String full = StringUtils.isEmpty(param) ? url : url + (url.contains("?") ? "&" : "?") + param;
		enqueue(CLIENT, request(full, authorization).get().build(), callback);
	}

	/**
	 * POST param (a=b&amp;c=d) as a form body.
	 */
	public static void sendPostAsync(String url, String param, String authorization, WhrCallbackContext callback) {
		sendPostAsync(url, param, authorization, callback, 0L);
	}

	/**
	 * POST param (a=b&amp;c=d) as a form body.
	 *
	 * @param timeoutSeconds read timeout in seconds; 0 keeps the client's default
	 */
	public static void sendPostAsync(String url, String param, String authorization, WhrCallbackContext callback,
			long timeoutSeconds) {
		OkHttpClient client = timeoutSeconds > 0
				? CLIENT.newBuilder().readTimeout(timeoutSeconds, TimeUnit.SECONDS).build() : CLIENT;
		// A null param sends an empty form body.
		RequestBody body = RequestBody.create(FORM, param == null ? "" : param);
		enqueue(client, request(url, authorization).post(body).build(), callback);
	}

	/**
	 * Uploads the file under fieldName, with params (a=b&amp;c=d) as further parts.
	 *
	 * @param readTimeout read timeout in seconds; 0 means none
	 * @return whether the server answered 2xx
	 */
	public static boolean uploadImage(String url, String filePath, String fieldName, String params,
			String authorization, int readTimeout) {
		File file = new File(filePath);
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart(fieldName, file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
		if (!StringUtils.isEmpty(params)) {
			for (String pair : params.split("&")) {
				// The limit of 2 keeps later '=' in the value: "a=b=c" gives a and "b=c", and
				// "flag" gives an empty value. Nothing is URL-decoded.
				String[] kv = pair.split("=", 2);
				body.addFormDataPart(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		OkHttpClient client = CLIENT.newBuilder().readTimeout(readTimeout, TimeUnit.SECONDS).build();
		// execute() blocks the calling thread until the answer or a timeout.
		try (Response response = client.newCall(request(url, authorization).post(body.build()).build()).execute()) {
			return response.isSuccessful();
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("upload image error:" + e);
			}
			return false;
		}
	}

	private static Request.Builder request(String url, String authorization) {
		Request.Builder builder = new Request.Builder().url(url);
		// A null or empty token sends no Authorization header at all.
		if (!StringUtils.isEmpty(authorization)) {
			builder.header("Authorization", authorization);
		}
		return builder;
	}

	private static void enqueue(OkHttpClient client, Request request, WhrCallbackContext callback) {
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Called on an OkHttp background thread, as is onResponse.
				callback.error(e.toString());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read fully into a string and the response is closed before the
				// callback gets anything.
				try (Response r = response) {
					String body = r.body() == null ? "" : r.body().string();
					if (r.isSuccessful()) {
						callback.success(body);
					} else {
						callback.error(r.code() + " " + body);
					}
				}
			}
		});
	}
}
