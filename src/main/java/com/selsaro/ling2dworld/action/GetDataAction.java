/*
 * Sends form-encoded POST requests to the store server and turns the JSON answers into model
 * objects. The public methods create an optional progress dialog and hand everything to request.
 * request runs the network call and Gson parsing on a new thread, then posts to the main looper to
 * close the dialog and call exactly one callback. List requests pick the element class by name at
 * run time, while getResultData always parses a single ResultModel.
 */
package com.selsaro.ling2dworld.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ab.http.AbRequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selsaro.ling2dworld.R;
import com.selsaro.ling2dworld.custom.ProgressDialog;
import com.selsaro.ling2dworld.model.ResultModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Posts form parameters to the store server off the main thread; callbacks run on the main one. */
public class GetDataAction<T> extends BaseAction {
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	public void getListData(Context context, String path, String modelName,
			AbRequestParams params, IAnsyCallBackListData<T> callback) {
		ProgressDialog dialog = new ProgressDialog(context, R.style.dialog);
		dialog.showPressdialog(); // shown while the request runs
		request(context, path, params, modelName, dialog, callback, null);
	}

	public void getListDataNoDialog(Context context, String path, String modelName,
			AbRequestParams params, IAnsyCallBackListData<T> callback) {
		request(context, path, params, modelName, null, callback, null);
	}

	/**
	 * Behaves exactly like getListDataNoDialog.
	 */
	public void getListDataNoDialogAndDes(Context context, String path, String modelName,
			AbRequestParams params, IAnsyCallBackListData<T> callback) {
		request(context, path, params, modelName, null, callback, null);
	}

	public void getResultData(Context context, String path, AbRequestParams params,
			IAnsyCallBackResultData callback) {
		request(context, path, params, null, null, null, callback);
	}

	// Exactly one callback is set. Any failure (network, status, JSON, model class) calls its error.
	private void request(Context context, String path, AbRequestParams params, final String modelName,
			final ProgressDialog dialog, final IAnsyCallBackListData<T> listCallback,
			final IAnsyCallBackResultData resultCallback) {
		// The path is appended as given, so any separator between the two must already be part of
		// one of them; null params send an empty body.
		final String url = context.getString(R.string.store_url) + path;
		final String body = params == null ? "" : params.getParamString();
		new Thread() {
			@Override
			public void run() {
				Object data = null;
				try {
					Type type = ResultModel.class;
					// With no result callback this is a list request: modelName must be the simple
					// name of a class in the model package, and the answer is parsed as a List of
					// that class. An unknown name throws ClassNotFoundException, which ends in the
					// list error callback.
					if (resultCallback == null) {
						Class<?> cls = Class.forName("com.selsaro.ling2dworld.model." + modelName);
						type = TypeToken.getParameterized(List.class, cls).getType();
					}
					// A network failure, a non-2xx status or malformed JSON throws here and leaves
					// data null; a null parse result counts as failure as well.
					data = new Gson().fromJson(post(url, body), type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Object answer = data;
				sMainHandler.post(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						try {
							if (dialog != null && dialog.isShowing())
								dialog.dismiss();
						} catch (IllegalArgumentException e) {
							e.printStackTrace(); // its activity is already gone
						}
						// The result callback takes precedence; the list callback is used only
						// when no result callback was given.
						if (resultCallback != null && answer != null) {
							resultCallback.ansyCallBackListDataSuccess((ResultModel) answer);
						} else if (resultCallback != null) {
							resultCallback.ansyCallBackResultDataError();
						} else if (answer != null) {
							listCallback.ansyCallBackListDataSuccess((List<T>) answer);
						} else {
							listCallback.ansyCallBackListDataError();
						}
					}
				});
			}
		}.start();
	}

	// returns the answer as UTF-8 text; a status outside 2xx throws
	private static String post(String address, String body) throws IOException {
		// Each call opens and closes its own connection, with 10-second timeouts for connecting
		// and for each read.
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Integer division groups codes by hundreds: 204 / 100 is 2 and passes, 304 / 100 is 3
			// and throws.
			if (conn.getResponseCode() / 100 != 2)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int len; (len = in.read(buf)) != -1;)
				buffer.write(buf, 0, len);
			// The whole body is buffered before decoding, so a multibyte character split across
			// two reads still decodes correctly.
			return buffer.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
