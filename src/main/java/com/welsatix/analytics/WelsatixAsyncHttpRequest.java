/*
 * Sends JSON events on a background thread, one POST per event. doInBackground loops over the
 * events given to the task, passes each one's JSON text through encrypt(), and writes the result
 * as the request body. Each event has its own connection and its own catch, so one failed request
 * does not stop the events after it.
 */
package com.welsatix.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Sends each event in the background: a POST to the beacon server whose body is the Base64 of the
 * event's JSON encrypted with ENCRYPT_METHOD. The system property welsatix.remote_url overrides
 * REMOTE_URL. Failures are only logged: the entry has already left the queue.
 */
public class WelsatixAsyncHttpRequest extends AsyncTask<JSONObject, Void, Void> {
	protected Context context;

	public WelsatixAsyncHttpRequest(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(JSONObject... objects) {
		// Read once per run, so every event in one task goes to the same URL.
		String remote_url = System.getProperty("welsatix.remote_url", WelsatixAnalyticsConfig.REMOTE_URL);

		for (JSONObject object : objects) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(remote_url).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				// The body is the Base64 text as UTF-8 bytes, with no JSON or form wrapping.
				out.write(this.encrypt(object.toString()).getBytes("UTF-8"));
				out.close();
				// Asking for the response code completes the request and waits for the server's
				// reply before the next event.
				Log.d(WelsatixAsyncHttpRequest.class.getName(), String.format("[request] response code : %d", connection.getResponseCode()));
				connection.disconnect();
			} catch (Exception e) {
				Log.e(WelsatixAsyncHttpRequest.class.getName(), "[" + e.getClass().getSimpleName() + "] failed to send request.");
			}
		}
		return null;
	}

	private String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(WelsatixAnalyticsConfig.ENCRYPT_METHOD);
		// Key and IV are the raw UTF-8 bytes of config strings. Their byte lengths must suit AES
		// and ENCRYPT_METHOD, or init throws and the loop's catch only logs it.
		SecretKeySpec key = new SecretKeySpec(WelsatixAnalyticsConfig.ENCRYPT_KEY.getBytes("UTF-8"), "AES");
		IvParameterSpec iv = new IvParameterSpec(WelsatixAnalyticsConfig.ENCRYPT_IV.getBytes("UTF-8"));
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		// NO_WRAP keeps the Base64 on one line with no line breaks.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
