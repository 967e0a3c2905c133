/*
 * Stand-in for the National Weather Service API (https://api.weather.gov/) that AdvancedWeather
 * calls. It serves HTTPS with stubs/server.p12 on 127.0.0.1:443, the port the app's URLs imply;
 * the JVM reaches it as api.weather.gov through -Djdk.net.hosts.file=stubs/hosts and trusts it
 * through -Djavax.net.ssl.trustStore=stubs/stubs.p12. It answers the three GET operations from its
 * own few stations: /points/{lat},{lon} links the grid cell holding the point (404 where no
 * station is within 100 km), /gridpoints/TST/{x},{y}/stations lists the stations near that cell,
 * nearest first, and /stations/{id}/observations/latest reports that station's weather, observed
 * ten minutes before the request. Past a request budget (limit) it answers 429 with Retry-After.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WeatherService implements AutoCloseable {
	/** A station and its current weather: °C, km/h, degrees, NWS description, weather and cover. */
	record Station(String id, double lat, double lon, double celsius, double kmh, int direction,
			String description, String weather, String intensity, String cover) {}

	static final List<Station> STATIONS = List.of(
			new Station("KPDX", 45.5958, -122.6093, 12.2, 14.8, 310, "Mostly Cloudy", null, null, "BKN"),
			new Station("KTTD", 45.5494, -122.4012, 11.7, 9.3, 290, "Light Rain", "rain", "light", "OVC"),
			new Station("KHIO", 45.5406, -122.9498, 13.0, 0, 0, "Clear", null, null, "CLR"),
			new Station("KDEN", 39.8466, -104.6562, 3.3, 22.2, 200, "Clear", null, null, "CLR"));
	private static final String HOST = "https://api.weather.gov";
	private final HttpsServer server;
	private final AtomicInteger requests = new AtomicInteger();
	private final ArrayDeque<Long> window = new ArrayDeque<>();
	private int budget = Integer.MAX_VALUE;
	private int windowSeconds;

	public static WeatherService start() throws Exception {
		return new WeatherService();
	}

	private WeatherService() throws Exception {
		char[] password = "starhand".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		server = bind();
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Port 443 is fixed, so a run that follows another closely waits up to ten seconds for it. */
	private static HttpsServer bind() throws Exception {
		for (int attempt = 0; ; attempt++) {
			try {
				return HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
			} catch (BindException busy) {
				if (attempt == 50)
					throw busy;
				Thread.sleep(200);
			}
		}
	}

	/** Allows at most requests within any span of seconds; later ones get 429 until one ages out. */
	public synchronized void limit(int requests, int seconds) {
		budget = requests;
		windowSeconds = seconds;
		window.clear();
	}

	/** Requests answered so far, whatever their status. */
	public int requests() {
		return requests.get();
	}

	@Override public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		String path = exchange.getRequestURI().getPath();
		long wait = admit();
		Matcher m;
		int status = 200;
		String body;
		if (wait > 0) {
			exchange.getResponseHeaders().set("Retry-After", Long.toString(wait));
			status = 429;
			body = problem("Too Many Requests", "Request limit reached");
		} else if (!exchange.getRequestMethod().equals("GET")) {
			status = 405;
			body = problem("Method Not Allowed", exchange.getRequestMethod());
		} else if ((m = Pattern.compile("/points/(-?[\\d.]+),(-?[\\d.]+)").matcher(path)).matches()) {
			double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
			if (near(lat, lon).isEmpty()) {
				status = 404;
				body = problem("Data Unavailable For Requested Point", path);
			} else {
				body = String.format(Locale.ROOT, "{\"properties\":{\"gridId\":\"TST\",\"gridX\":%d,\"gridY\":%d,"
						+ "\"observationStations\":\"%s/gridpoints/TST/%d,%d/stations\"}}",
						cellX(lon), cellY(lat), HOST, cellX(lon), cellY(lat));
			}
		} else if ((m = Pattern.compile("/gridpoints/TST/(\\d+),(\\d+)/stations").matcher(path)).matches()) {
			// The stations near the cell's centre.
			List<String> features = new ArrayList<>();
			for (Station s : near(Integer.parseInt(m.group(2)) / 10.0 - 90 + 0.05,
					Integer.parseInt(m.group(1)) / 10.0 - 180 + 0.05))
				features.add(String.format(Locale.ROOT, "{\"id\":\"%s/stations/%s\",\"type\":\"Feature\","
						+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[%s,%s]},"
						+ "\"properties\":{\"stationIdentifier\":\"%s\"}}", HOST, s.id, s.lon, s.lat, s.id));
			body = "{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", features) + "]}";
		} else if ((m = Pattern.compile("/stations/(\\w+)/observations/latest").matcher(path)).matches()
				&& station(m.group(1)) != null) {
			body = observation(station(m.group(1)));
		} else {
			status = 404;
			body = problem("Not Found", path);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/geo+json" : "application/problem+json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** 0 when the request fits the budget, else the seconds until the oldest counted one ages out. */
	private synchronized long admit() {
		long now = System.currentTimeMillis();
		while (!window.isEmpty() && window.peekFirst() <= now - windowSeconds * 1000L)
			window.removeFirst();
		if (window.size() >= budget)
			return Math.max(1, (window.peekFirst() + windowSeconds * 1000L - now + 999) / 1000);
		window.addLast(now);
		return 0;
	}

	private static int cellX(double lon) {
		return (int) Math.floor((lon + 180) * 10);
	}

	private static int cellY(double lat) {
		return (int) Math.floor((lat + 90) * 10);
	}

	private static List<Station> near(double lat, double lon) {
		List<Station> found = new ArrayList<>();
		for (Station s : STATIONS)
			if (kilometres(lat, lon, s) <= 100)
				found.add(s);
		found.sort(Comparator.comparingDouble(s -> kilometres(lat, lon, s)));
		return found;
	}

	private static double kilometres(double lat, double lon, Station s) {
		double a = Math.pow(Math.sin(Math.toRadians(s.lat - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(s.lat)) * Math.pow(Math.sin(Math.toRadians(s.lon - lon) / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	private static Station station(String id) {
		for (Station s : STATIONS)
			if (s.id.equals(id))
				return s;
		return null;
	}

	private static String observation(Station s) {
		ZonedDateTime observed = ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(10).truncatedTo(ChronoUnit.MINUTES);
		// The METAR that the same values make: wind in knots, whole degrees Celsius.
		String metar = String.format(Locale.ROOT, "%s %sZ %03d%02dKT 10SM %s%s %02d/ A3001", s.id,
				observed.format(DateTimeFormatter.ofPattern("ddHHmm")), s.direction, Math.round(s.kmh / 1.852),
				s.weather == null ? "" : ("light".equals(s.intensity) ? "-" : "") + "RA ", s.cover.equals("CLR") ? "CLR" : s.cover + "040",
				Math.round(s.celsius));
		String present = s.weather == null ? "" : String.format(
				"{\"intensity\":\"%s\",\"modifier\":null,\"weather\":\"%s\",\"rawString\":\"-RA\"}", s.intensity, s.weather);
		return String.format(Locale.ROOT, "{\"properties\":{\"station\":\"%s/stations/%s\",\"timestamp\":\"%s\","
				+ "\"rawMessage\":\"%s\",\"textDescription\":\"%s\","
				+ "\"temperature\":{\"unitCode\":\"wmoUnit:degC\",\"value\":%s},"
				+ "\"windDirection\":{\"unitCode\":\"wmoUnit:degree_(angle)\",\"value\":%d},"
				+ "\"windSpeed\":{\"unitCode\":\"wmoUnit:km_h-1\",\"value\":%s},"
				+ "\"presentWeather\":[%s],\"cloudLayers\":[{\"base\":{\"unitCode\":\"wmoUnit:m\",\"value\":1220},\"amount\":\"%s\"}]}}",
				HOST, s.id, observed.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME).replace("Z", "+00:00"), metar,
				s.description, s.celsius, s.direction, s.kmh, present, s.cover);
	}

	private static String problem(String title, String detail) {
		return String.format("{\"type\":\"https://api.weather.gov/problems/%s\",\"title\":\"%s\",\"detail\":\"%s\"}",
				title.replace(' ', '_'), title, detail);
	}
}
