/*
 * Runs one form request per task. doInBackground builds the URL from PATH_SIMPLEPAY and the path,
 * sets the method, writes the body and reads the whole reply; onPostExecute then hands that reply
 * to the listener. Any failure is logged and yields an empty string, so the listener cannot tell a
 * failure from an empty reply.
 */
package com.dalvozo.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.dalvozo.app.DebugConfig;
import com.dalvozo.global.GlobalConstrants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends a form to the top-up server: execute(path, body, method) appends path to
 * PATH_SIMPLEPAY, and the reply's body reaches oncomplete on the main thread ("" when there is none).
 */
public class RestClientAsyTask extends AsyncTask<String, Void, String> {

	public interface OnCompleteListner {
		void oncomplete(String result);
	}

	private final OnCompleteListner listener;

	public RestClientAsyTask(Activity activity, OnCompleteListner listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		// params must hold at least three values, in the order path, body, method; fewer values
		// throw inside the try and end as "".
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(GlobalConstrants.PATH_SIMPLEPAY + params[0]).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(params[2]);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Must be set before getOutputStream, or the body cannot be written.
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			// The body is sent as given, so callers must form-encode it to match the declared
			// content type.
			out.write(params[1].getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			try {
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				// hasNext guards against an empty body, for which next() would throw.
				return scanner.hasNext() ? scanner.next() : "";
			} finally {
				in.close();
			}
		} catch (Exception e) {
			DebugConfig.error("RestClientAsyTask", "request failed", e);
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		listener.oncomplete(result);
	}
}
