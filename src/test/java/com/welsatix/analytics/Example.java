/*
 * Drives the public API as an app would: get the instance for the application context, bootstrap
 * it with an API key, then send two events with properties. The test passes unless something
 * throws; the server's own output is the only sign of what arrived.
 */
package com.welsatix.analytics;

import android.os.AsyncTask;

import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: what an app does, run under Robolectric against the beacon server
 * stand-in, e.g. mvn test -Dtest=Example -Dwelsatix.remote_url=http://127.0.0.1:8080/api/android/v1/beacon
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void sendTwoEvents() throws Exception {
		WelsatixAnalytics analytics = WelsatixAnalytics.getInstance(RuntimeEnvironment.getApplication());
		analytics.bootstrap("example-api-key");
		analytics.sendData("app_open", new JSONObject().put("screen", "home"));
		analytics.sendData("purchase", new JSONObject().put("item", "coins").put("amount", 100));

		// the requests run one after another on AsyncTask's serial executor: wait for them
		FutureTask<Void> done = new FutureTask<Void>(() -> { }, null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		// There is no timeout here, so a request that never gets a reply keeps the test waiting.
		done.get();
	}
}
