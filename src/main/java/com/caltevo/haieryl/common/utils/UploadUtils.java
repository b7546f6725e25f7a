/*
 * Sends one file as a multipart POST and reports the outcome through UploadListener.
 */
package com.caltevo.haieryl.common.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

/**
 * 文件上传
 */
public class UploadUtils {

	/**
	 * 以multipart表单(字段名file)POST上传文件,在后台线程执行,结果回调在主线程
	 */
	public static void uploadFile(Context context, String path, String url, final UploadListener listener) throws FileNotFoundException {
		RequestParams params = new RequestParams();
		// RequestParams.put throws FileNotFoundException for a missing file, so that error reaches
		// the caller before any request starts.
		params.put("file", new File(path));
		new AsyncHttpClient().post(context, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The response body is decoded with the platform's default charset.
				listener.onSuccess(new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Any non-2xx status or network error ends here, and no detail is passed on to the
				// listener.
				listener.onFail();
			}
		});
	}

	public interface UploadListener {
		void onSuccess(String response);

		void onFail();
	}
}
