/*
 * Stand-in for the beacon server at WelsatixAnalyticsConfig.REMOTE_URL, which can't be had here.
 * Run: java -cp target/classes stubs/BeaconServer.java [port]
 * Each POST body is Base64-decoded, decrypted with the SDK's ENCRYPT_METHOD, ENCRYPT_KEY and
 * ENCRYPT_IV, and the event's JSON is printed on one line (200); a bad body gets 400.
 */
import com.sun.net.httpserver.HttpServer;
import com.welsatix.analytics.WelsatixAnalyticsConfig;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BeaconServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/android/v1/beacon", exchange -> {
			int status = 200;
			try {
				byte[] body = exchange.getRequestBody().readAllBytes();
				Cipher cipher = Cipher.getInstance(WelsatixAnalyticsConfig.ENCRYPT_METHOD);
				cipher.init(Cipher.DECRYPT_MODE,
						new SecretKeySpec(WelsatixAnalyticsConfig.ENCRYPT_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
						new IvParameterSpec(WelsatixAnalyticsConfig.ENCRYPT_IV.getBytes(StandardCharsets.UTF_8)));
				byte[] event = cipher.doFinal(Base64.getDecoder().decode(body));
				System.out.println(new String(event, StandardCharsets.UTF_8));
			} catch (Exception e) {
				status = 400;
				System.out.println("[error] " + e);
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("beacon server stand-in on http://127.0.0.1:" + port + "/api/android/v1/beacon");
	}
}
