/*
 * Builds analytics event records as JSON and keeps them in a queue stored as a file in the app's
 * files directory, handing queued records to WelsatixAsyncHttpRequest when a network is connected.
 * One shared instance, got through getInstance and given its key by bootstrap, holds the current
 * session id and the time of the last event. sendData assembles a record, appends it to the queue,
 * then either drains the whole queue or, when offline, prunes records older than QUEUE_TTL. Each
 * queue operation reads the serialized queue from disk, changes it and writes it back, and these
 * methods synchronize on the instance.
 */
package com.welsatix.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class WelsatixAnalytics {
	protected Context context;
	protected String api_key;
	protected String session_id = null;
	protected long session_last_actioned = 0;
	protected long session_time_since_last_action = 0;
	
	private static WelsatixAnalytics instance;
    
	/**
	 * Creates the instance and its first session id only once; later calls just replace the
	 * context, so the context used afterwards is the one from the latest caller.
	 */
	public static WelsatixAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new WelsatixAnalytics(context);
			instance.session_id = instance._gen_uuid();
		}
		else
			instance.context = context;
		return instance;
	}
	
	/**
	 * sendData puts this key into every record, so it should be set before the first event; until
	 * then the key is null.
	 */
	public void bootstrap(String api_key) {
		this.api_key = api_key;
	}
	
	private WelsatixAnalytics(Context context) {
		this.context = context;
	}

	/**
	 * sessionID is read before session_last_actioned is updated at the end, so the session gap is
	 * measured from the previous event, not this one.
	 */
	public void sendData(String event_name, JSONObject custom_data) {
		Log.d(WelsatixAnalytics.class.getName(), "send data called");
		Date now = new Date();
		
		JSONObject request_json = new JSONObject();
		try {
			// api key
			request_json.put("api_key", this.api_key).put("event_name", event_name);
			// time info
			JSONObject time_info = new JSONObject().put("timestamp", now.getTime() / 1000);
			request_json.put("time_info", time_info);
			// user info
			JSONObject user_info = new JSONObject().put("uuid", this.getUUID()).put("session_id", this.sessionID()).put("session_time", (int)(this.session_time_since_last_action / 1000));
			request_json.put("user_info", user_info);
			// device info
			JSONObject device_info = new JSONObject().put("device", this.currentDevice()).put("os_name", "android").put("os_version", Build.VERSION.RELEASE);
			request_json.put("device_info", device_info);
			// application info
			PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			JSONObject app_info = new JSONObject().put("version", pInfo.versionName).put("bundle_id", this.context.getPackageName());
			request_json.put("app_info", app_info);
			// put custom data
			request_json.put("properties", custom_data);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		// The record is queued before the connectivity result is checked, so it is kept on disk
		// whether or not it can be handed off now.
		this.enqueue(request_json);
		
		// is online?
		if (activeNetwork != null && activeNetwork.isConnected()) {
			JSONObject object;
			
			// Each dequeue rewrites the file, so this loop empties the queue one record at a time,
			// starting one request per record, and stops at the first null.
			while((object = this.dequeue()) != null) {
				Log.d(WelsatixAnalytics.class.getName(), "[online] dequeue and send request");
				WelsatixAsyncHttpRequest request = new WelsatixAsyncHttpRequest(context);
				request.execute(object);
			}
		}
		else {
			Log.d(WelsatixAnalytics.class.getName(), "[offline] clean-up queue");
			// Pruning happens only on offline calls; the new record was already appended above and
			// is recent, so it survives.
			this.cleanup_queue();
		}
		
		this.session_last_actioned = System.currentTimeMillis();
	}
	
	/**
	 * Rebuilds the queue keeping only records younger than QUEUE_TTL; records that fail to parse
	 * or lack time_info never reach the new queue and are dropped when it is written.
	 */
	public synchronized void cleanup_queue() {
		LinkedBlockingQueue<String> queue = this.readQueueFile();
		LinkedBlockingQueue<String> cleanup_queue = new LinkedBlockingQueue<String>();
		long now = System.currentTimeMillis();
		
		for (String json_str : queue) {
			try {
				JSONObject json = new JSONObject(json_str);
				// Example: with QUEUE_TTL at 2592000000 ms (30 days), a record stamped 31 days
				// before now differs by 2678400000 ms and is left out.
				long request_last_actioned = json.getJSONObject("time_info").getLong("timestamp") * 1000;
				if ((now - request_last_actioned) < WelsatixAnalyticsConfig.QUEUE_TTL)
					cleanup_queue.put(json_str);
			} catch (JSONException e) {
				Log.e(WelsatixAnalytics.class.getName(), "invalid json string");
				e.printStackTrace();
			} catch (InterruptedException e) {
				Log.e(WelsatixAnalytics.class.getName(), "couldn't push json to queue");
				e.printStackTrace();
			}
		}
		
		Log.e(WelsatixAnalytics.class.getName(), String.format("[cleanup] queue size : %d", cleanup_queue.size()));
		this.writeQueueFile(cleanup_queue);
	}
	
	public synchronized void enqueue(JSONObject obj) {
		try {
			LinkedBlockingQueue<String> queue = this.readQueueFile();
			queue.put(obj.toString());
			this.writeQueueFile(queue);
			Log.e(WelsatixAnalytics.class.getName(), String.format("[enqueue] queue size : %d", queue.size()));
		} catch (InterruptedException e) {
			Log.e(WelsatixAnalytics.class.getName(), "[InterruptedException] failed to add request queue.");
		}
	}
	
	/**
	 * Returns the oldest record and removes it from the file, or null when the queue is empty or
	 * the head fails to parse; on that parse failure the file is not rewritten, so the record
	 * stays queued.
	 */
	public synchronized JSONObject dequeue() {
		JSONObject object = null;

		try {
			LinkedBlockingQueue<String> queue = this.readQueueFile();

			if (queue.size() == 0)
				return null;
			
			object = new JSONObject(queue.poll());
			this.writeQueueFile(queue);
			Log.e(WelsatixAnalytics.class.getName(), String.format("[dequeue] queue size : %d", queue.size()));
		} catch (JSONException e) {
			Log.e(WelsatixAnalytics.class.getName(), "[JSONException] failed to save queue file.");
		}

		return object;
	}
	
	@SuppressWarnings("unchecked")
	private LinkedBlockingQueue<String> readQueueFile() {
		// writeQueueFile uses the same file name; both must match for the queue to persist between
		// calls.
		File file = new File(this.context.getFilesDir(), "WELSATIX_REQUEST_QUEUE");
		
		try {
			// A missing file yields an empty queue, as does any read or deserialization failure
			// caught below, after which the next write replaces the file's contents.
			if (file.exists()) {
				FileInputStream inFile = new FileInputStream(file);
				try {
					ObjectInputStream inObject = new ObjectInputStream(inFile);
					LinkedBlockingQueue<String> queue = (LinkedBlockingQueue<String>)inObject.readObject();
					
					inObject.close();
					return queue;
				} finally {
					inFile.close();
				}
			}
			else
				return new LinkedBlockingQueue<String>();
		} catch (FileNotFoundException e) {
			Log.e(WelsatixAnalytics.class.getName(), "[FileNotFoundException] failed to read queue file.");
		} catch (StreamCorruptedException e) {
			Log.e(WelsatixAnalytics.class.getName(), "[StreamCorruptedException] failed to read queue file.");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(WelsatixAnalytics.class.getName(), "[IOException] failed to read queue file.");
		} catch (ClassNotFoundException e) {
			Log.e(WelsatixAnalytics.class.getName(), "[ClassNotFoundException] failed to read queue file.");
		}

		return new LinkedBlockingQueue<String>();
	}
	
	/**
	 * Overwrites the file with the whole given queue; an IOException is only logged.
	 */
	private void writeQueueFile(LinkedBlockingQueue<String> queue) {
		try {
			FileOutputStream out = new FileOutputStream(new File(this.context.getFilesDir(), "WELSATIX_REQUEST_QUEUE"));
			ObjectOutputStream stream = new ObjectOutputStream(out);

			stream.writeObject(queue);
			stream.close();
			out.close();
		} catch (IOException e) {
			Log.e(WelsatixAnalytics.class.getName(), "[IOException] failed to write queue file.");
		}
	}
	
	private boolean isNetworkReachable() {
		ConnectivityManager connManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
		if (mWifi.isConnected() || mMobile.isConnected())
			return true;
		else
			return false;
	}
	
	private String networkStatus() {
		ConnectivityManager connManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		if (mWifi.isConnected())
			return "wifi";
		else {
			if (mMobile.isConnected())
				return "mobile";
			else
				return "offline";
		}
	}
	
	private String getUUID() {
		return Installation.id(this.context);
	}
	
	/**
	 * Starts a new session when more than SESSION_TTL has passed since the last event, otherwise
	 * records the gap. Example: last event 10 minutes ago gives diff 600000, keeping the id and
	 * setting the gap to 600000; 31 minutes gives 1860000, above 1800000, so a new id and a gap of
	 * 0. On the first call session_last_actioned is 0, so it becomes now and diff is 0.
	 */
	private String sessionID() {
		long now = System.currentTimeMillis();
		
		if (this.session_last_actioned == 0)
			this.session_last_actioned = now;
		
		long diff = now - this.session_last_actioned;
		Log.d(WelsatixAnalytics.class.getName(), String.format("[session] diff = %d", diff));
		
		if (diff > WelsatixAnalyticsConfig.SESSION_TTL) {
			// 30 minutes (1000ms * 60 * 30)
			this.session_id = _gen_uuid();
			this.session_time_since_last_action = 0;
		}
		else
			this.session_time_since_last_action = now - this.session_last_actioned;
		
		return this.session_id;
	}
	
	private boolean isTablet() {
		int screenSize = this.context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK;

	    // large and bigger screens count as tablets
	    return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	private String currentDevice() {
		return this.isTablet() ? "tablet" : "smartphone";
	}
	
	private String _gen_uuid() {
		return UUID.randomUUID().toString();
	}
}
