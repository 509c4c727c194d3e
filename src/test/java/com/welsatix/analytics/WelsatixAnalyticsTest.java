/*
 * Tests the SDK end to end under Robolectric. Each test bootstraps with test-key, points
 * welsatix.remote_url at a local HTTP server that records raw request bodies, and sets
 * connectivity through the shadow ConnectivityManager. Offline sends stay queued, so tests inspect
 * them directly with dequeue(). Online sends are awaited with waitForRequests(), then decrypted
 * with decrypt() to check the JSON the server received.
 */
package com.welsatix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WelsatixAnalyticsTest {
	private Context context;
	private WelsatixAnalytics analytics;
	private HttpServer server;
	private final List<String> bodies = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		analytics = WelsatixAnalytics.getInstance(context);
		analytics.bootstrap("test-key");
		// Port 0 lets the system pick a free port; the bound port is read back for the URL below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/android/v1/beacon", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) != -1; )
				body.write(b);
			// The handler runs on a server thread while assertions read the list on the test
			// thread, hence the lock.
			synchronized (bodies) {
				bodies.add(body.toString("UTF-8"));
			}
			// Length -1 sends a 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// Set after start so the URL carries the real port; the request task reads the property
		// when it runs.
		System.setProperty("welsatix.remote_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/android/v1/beacon");
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Cleared so later tests fall back to REMOTE_URL.
		System.clearProperty("welsatix.remote_url");
	}

	private void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null means no active network; online means a connected Wi-Fi network.
		shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The requests run one after another on AsyncTask's serial executor: this waits for them. */
	private void waitForRequests() throws Exception {
		FutureTask<Void> done = new FutureTask<Void>(() -> { }, null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		// The 10-second bound makes a stuck request fail the test rather than hang it.
		done.get(10, TimeUnit.SECONDS);
	}

	private static JSONObject decrypt(String body) throws Exception {
		Cipher cipher = Cipher.getInstance(WelsatixAnalyticsConfig.ENCRYPT_METHOD);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(WelsatixAnalyticsConfig.ENCRYPT_KEY.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(WelsatixAnalyticsConfig.ENCRYPT_IV.getBytes("UTF-8")));
		// DEFAULT decoding also accepts the single-line NO_WRAP text the sender writes.
		return new JSONObject(new String(cipher.doFinal(Base64.decode(body, Base64.DEFAULT)), "UTF-8"));
	}

	private static JSONObject event(long age_ms) throws Exception {
		// Seconds, not milliseconds: an age_ms of 7,200,000 gives now/1000 minus 7200.
		long timestamp = (System.currentTimeMillis() - age_ms) / 1000;
		return new JSONObject().put("time_info", new JSONObject().put("timestamp", timestamp));
	}

	@Test
	public void deliversEventsOldestFirstIncludingThoseRecordedOffline() throws Exception {
		setOnline(false);
		analytics.sendData("offline_event", new JSONObject().put("level", 1));
		waitForRequests();
		// Offline, no request is made and the event stays queued.
		assertEquals(0, bodies.size());

		setOnline(true);
		// This send also delivers the event queued while offline, and the server receives the
		// older one first.
		analytics.sendData("online_event", new JSONObject().put("level", 2));
		waitForRequests();
		assertEquals(2, bodies.size());
		JSONObject first = decrypt(bodies.get(0));
		JSONObject second = decrypt(bodies.get(1));
		assertEquals("offline_event", first.getString("event_name"));
		assertEquals(1, first.getJSONObject("properties").getInt("level"));
		assertEquals("online_event", second.getString("event_name"));
		assertEquals("test-key", second.getString("api_key"));
		// The uuid field must equal the install id read from the same file.
		assertEquals(Installation.id(context), second.getJSONObject("user_info").getString("uuid"));
		assertEquals("android", second.getJSONObject("device_info").getString("os_name"));
		assertEquals("1.0", second.getJSONObject("app_info").getString("version"));
		assertEquals("com.welsatix.analytics.sdk", second.getJSONObject("app_info").getString("bundle_id"));
		// Both entries have left the queue once sent.
		assertNull(analytics.dequeue());
	}

	@Test
	public void keepsSessionWithinTtlAndStartsNewOneAfterOnSmartphone() throws Exception {
		setOnline(false);
		analytics.sendData("first", new JSONObject());
		// Backdating the last action by 600000 ms (10 minutes) keeps the session: the id stays and
		// session_time grows to about 600 seconds.
		analytics.session_last_actioned = System.currentTimeMillis() - 600000;
		analytics.sendData("ten_minutes_later", new JSONObject());
		// One minute past SESSION_TTL, a new session starts with session_time 0.
		analytics.session_last_actioned = System.currentTimeMillis() - WelsatixAnalyticsConfig.SESSION_TTL - 60000;
		analytics.sendData("after_the_ttl", new JSONObject());

		JSONObject first_event = analytics.dequeue();
		assertEquals("smartphone", first_event.getJSONObject("device_info").getString("device"));
		JSONObject first = first_event.getJSONObject("user_info");
		JSONObject same = analytics.dequeue().getJSONObject("user_info");
		JSONObject renewed = analytics.dequeue().getJSONObject("user_info");
		assertEquals(first.getString("session_id"), same.getString("session_id"));
		// The values are compared as doubles with delta 1 to absorb the time elapsed during the
		// test.
		assertEquals(600, same.getInt("session_time"), 1);
		assertNotEquals(same.getString("session_id"), renewed.getString("session_id"));
		assertEquals(0, renewed.getInt("session_time"));
	}

	@Test
	@Config(qualifiers = "large")
	public void reportsTabletOnLargeScreens() throws Exception {
		setOnline(false);
		analytics.sendData("event", new JSONObject());
		assertEquals("tablet", analytics.dequeue().getJSONObject("device_info").getString("device"));
	}

	@Test
	public void keepsTheInstallIdInItsFile() throws Exception {
		setOnline(false);
		analytics.sendData("first", new JSONObject());
		analytics.sendData("second", new JSONObject());
		String uuid = analytics.dequeue().getJSONObject("user_info").getString("uuid");
		assertEquals(uuid, analytics.dequeue().getJSONObject("user_info").getString("uuid"));
		// INSTALLATION is the file Installation writes the id to.
		File file = new File(context.getFilesDir(), "INSTALLATION");
		assertEquals(uuid, new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void offlineCleanupKeepsRecentEntriesAndQueueStaysFirstInFirstOut() throws Exception {
		setOnline(false);
		// After the offline send, only the 2-hour-old entry and the new event remain. The
		// 31-day-old entry and the one without time_info are gone, and dequeue returns entries in
		// insertion order.
		JSONObject two_hours_old = event(2 * 3600 * 1000L);
		analytics.enqueue(two_hours_old);
		analytics.enqueue(event(31 * 24 * 3600 * 1000L));
		analytics.enqueue(new JSONObject().put("event_name", "no time_info"));
		analytics.sendData("now", new JSONObject());

		assertEquals(two_hours_old.toString(), analytics.dequeue().toString());
		assertEquals("now", analytics.dequeue().getString("event_name"));
		assertNull(analytics.dequeue());
	}

	@Test
	public void unreadableQueueFileCountsAsEmpty() throws Exception {
		setOnline(false);
		// Garbage in the queue file must read as an empty queue rather than throw, and the next
		// send must still be queued normally.
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "WELSATIX_REQUEST_QUEUE"));
		out.write("not a serialized queue".getBytes("UTF-8"));
		out.close();
		assertNull(analytics.dequeue());

		analytics.sendData("after", new JSONObject());
		assertEquals("after", analytics.dequeue().getString("event_name"));
		assertNull(analytics.dequeue());
	}
}
