/*
 * Unlike the real services, answers every request on any path with status 200 and content built
 * here, whatever the key, so an invalid key never fails. Elevations are those of the nearest
 * listed place, not of the point itself.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside services the app calls: Google's elevation XML service (https, port 443),
 * MapQuest's elevation profile (http POST, port 80) and the vendor's what3words proxy (http GET, port 80),
 * on 127.0.0.1 (stubs/hosts points the names here). Elevations come from the nearest place in
 * stubs/places.txt, the three words from the point's ~3 m square over a short word list.
 */
public class StandInServer {

	private static final String[] WORDS = { "apple", "river", "stone", "cloud", "maple", "tiger", "lemon", "ocean",
			"piano", "candle", "forest", "silver", "window", "garden", "rocket", "meadow" };
	private static final double SQUARE = 0.00003;
	/** Raw query and body of every request, in order. */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	private static HttpServer sHttp;
	private static HttpsServer sHttps;

	public static void start() throws Exception {
		requests.clear();
		sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		sHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/standin.p12"), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		sHttps.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { sHttp, sHttps }) {
			server.createContext("/", StandInServer::answer);
			server.start();
		}
	}

	public static void stop() {
		sHttp.stop(0);
		sHttps.stop(0);
	}

	public static String words(double latitude, double longitude) {
		long square = (long) Math.floor((latitude + 90) / SQUARE) * 20000000L + (long) Math.floor((longitude + 180) / SQUARE);
		return WORDS[(int) (square % 16)] + "." + WORDS[(int) (square / 16 % 16)] + "." + WORDS[(int) (square / 256 % 16)];
	}

	public static double elevation(double latitude, double longitude) throws IOException {
		double best = Double.MAX_VALUE, elevation = 0;
		for (String line : Files.readAllLines(Paths.get("stubs/places.txt"))) {
			String[] place = line.split("\t");
			double dLat = Double.parseDouble(place[0]) - latitude, dLng = Double.parseDouble(place[1]) - longitude;
			if (dLat * dLat + dLng * dLng < best) {
				best = dLat * dLat + dLng * dLng;
				elevation = Double.parseDouble(place[2]);
			}
		}
		return elevation;
	}

	/**
	 * Values are read by their position in the query and their names are ignored, where the real
	 * Google service reads its locations parameter by name.
	 */
	private static void answer(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestURI().getRawQuery() + " " + body);
		List<String> values = new ArrayList<String>();
		for (String attribute : exchange.getRequestURI().getRawQuery().split("&")) {
			values.add(URLDecoder.decode(attribute.substring(attribute.indexOf('=') + 1), "UTF-8"));
		}
		StringBuilder answer = new StringBuilder();
		if (path.equals("/data/apps/gpswidget/w3wposition.php")) {
			answer.append(words(Double.parseDouble(values.get(1)), Double.parseDouble(values.get(2)))).append("\n");
		} else {
			boolean mapQuest = path.equals("/elevation/v1/profile");
			String[] numbers = mapQuest ? body.substring(body.indexOf('[') + 1, body.indexOf(']')).split(",") : values.get(0).split("[,|]");
			answer.append(mapQuest ? "<response><elevationProfile>" : "<ElevationResponse><status>OK</status>");
			for (int i = 0; i + 1 < numbers.length; i += 2) {
				double elevation = elevation(Double.parseDouble(numbers[i]), Double.parseDouble(numbers[i + 1]));
				answer.append(mapQuest ? "<height>" + elevation + "</height>" : "<result><elevation>" + elevation + "</elevation></result>");
			}
			answer.append(mapQuest ? "</elevationProfile></response>" : "</ElevationResponse>");
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
