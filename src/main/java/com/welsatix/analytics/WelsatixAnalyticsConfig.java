/*
 * Holds constants for the analytics code: the endpoint URL, cipher settings, and the session and
 * queue lifetimes in milliseconds (30 minutes and 30 days).
 */
package com.welsatix.analytics;

public class WelsatixAnalyticsConfig {
    public final static String REMOTE_URL = "https://api.telemetry.example/api/android/v1/beacon";
	public final static String ENCRYPT_IV = "IV_PLACEHOLDER16";
	public final static String ENCRYPT_KEY = "KEYPLACEHOLDER16";
	public final static String ENCRYPT_METHOD = "AES/CBC/PKCS5Padding";
	public final static long SESSION_TTL = 1800000L;
	public final static long QUEUE_TTL = 2592000000L;
}
