/*
 * Fetches current weather observations from the National Weather Service API for the activity's
 * coordinates and turns them into a condition string. A Handler on the main looper polls every 10
 * seconds while the activity is in the foreground. Each fetch runs on one shared worker thread,
 * and its result is posted back to the main thread. The native starhand_rules library makes every
 * decision: when to fetch, station ranking, interpretation, usability and formatting. The last
 * good observation is kept in memory and in preferences under weather_observation so it survives
 * restarts. Incrementing generation makes in-flight requests cancel themselves or have their
 * results dropped.
 */
package com.welrenix.starhand;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdvancedWeather implements AutoCloseable {
	private static final String HOST = "https://api.weather.gov/";
	/**
	 * A single thread means station discovery state is only touched by one worker, and requests
	 * never overlap.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	static {
		System.loadLibrary("starhand_rules");
	}

	static List<String> choices(List<String> runtimeValues)
	{
		// Returns a mutable copy of the runtime choices merged by the native rules.
		return new ArrayList<>(Arrays.asList(mergeChoices(runtimeValues.toArray(new String[0]))));
	}
	private static long now()
	{
		return Instant.now().getEpochSecond();
	}
	private final Handler main = new Handler(Looper.getMainLooper());
	private final MainActivity activity;
	private final Runnable poll = this::tick;
	private boolean foreground;
	/**
	 * closed and generation are volatile because the worker thread reads them while the main
	 * thread changes them.
	 */
	private volatile boolean closed;
	private boolean busy;
	private volatile int generation;
	/**
	 * attempted, next, blockedUntil and busy are read and written on the main thread; the worker
	 * reports back through main.post.
	 */
	private double[] attempted;
	private long next;
	private long blockedUntil;
	private List<Station> stations = new ArrayList<>();
	private double[] discovery;
	private long discoveryTime;
	private String advised = "";
	private AlertDialog dialog;
	private Observation cached;
	AdvancedWeather(MainActivity activity)
	{
		this.activity = activity;
		try {
			// An empty or malformed saved value throws, leaving cached null until the first
			// successful fetch.
			JSONObject saved = new JSONObject(
					activity.preferences().getString("weather_observation", ""));
			cached = parse(saved.getJSONObject("observation"),
					new double[] {saved.getDouble("lat"), saved.getDouble("lon")},
					new Station(saved.getString("station"),
							new double[] {saved.getDouble("stationLat"),
									saved.getDouble("stationLon")}));
		} catch (Exception ignored) {
		}
	}
	boolean enabled()
	{
		return activity.preferences().getBoolean("gps_enabled", true)
				&& activity.preferences().getBoolean("advanced_weather_data", false);
	}
	void start()
	{
		foreground = true;
		tick();
	}
	void stop()
	{
		foreground = false;
		main.removeCallbacks(poll);
	}
	void changed()
	{
		// Bumping generation makes any running fetch throw on its next request and its result be
		// discarded.
		generation++;
		// Clearing the schedule lets the following tick ask fetchDue afresh instead of waiting for
		// the old delay.
		attempted = null;
		next = 0;
		blockedUntil = 0;
		advised = "";
		if (!enabled() && dialog != null)
			dialog.dismiss();
		tick();
	}
	@Override
	public void close()
	{
		closed = true;
		stop();
	}
	String snapshot(String localCondition, double[] localPoint)
	{
		String online = onlineSnapshot(localPoint);
		// Falls back to the native reading of the local condition when no usable online
		// observation exists.
		return online != null ? online : condition(localCondition);
	}
	String onlineSnapshot(double[] localPoint)
	{
		// Returns null when the feature is off, no point is given, nothing is cached, the cache is
		// unusable for this point, or it has no condition text.
		if (!enabled() || localPoint == null || cached == null || !cached.usable(localPoint)
				|| cached.normalized.isEmpty())
			return null;
		return format(cached.normalized, cached.temperature, cached.speed, cached.direction);
	}
	void refresh()
	{
		tick();
	}
	/**
	 * Offers once per online condition to replace the entered one when they disagree; replace
	 * receives the entered text with its condition swapped for the online one.
	 */
	void advise(String reported, java.util.function.Consumer<String> replace)
	{
		String report = onlineSnapshot(activity.weatherCoordinates());
		String online = report == null ? "" : cached.normalized;
		if (online.equals(advised) || !discrepancy(reported, online))
			return;
		advised = online;
		if (dialog != null)
			dialog.dismiss();
		dialog = new AlertDialog.Builder(activity).setTitle("Online weather")
				.setMessage("Online weather reports " + report + ". Replace the entered condition?")
				.setPositiveButton("Replace", (shown, which) -> replace.accept(replaceCondition(reported, online)))
				.setNegativeButton("Keep", null).show();
	}
	private void tick()
	{
		main.removeCallbacks(poll);
		if (!foreground || closed || !enabled())
			return;
		// The next poll is scheduled before the coordinate check, so polling continues while no
		// location is available.
		main.postDelayed(poll, 10_000);
		double[] point = activity.weatherCoordinates();
		if (point == null)
			return;
		activity.onlineWeatherUpdated();
		// busy stops a second request from starting while one is still running on the worker.
		if (busy || !fetchDue(point, attempted, now(), next, blockedUntil))
			return;
		// Recorded before the fetch, so the next fetchDue call compares against this point whether
		// or not the request succeeds.
		attempted = point;
		busy = true;
		// Captured so both the worker and the posted result can tell if settings changed
		// meanwhile.
		int request = generation;
		WORKER.submit(() -> {
			if (closed)
				return;
			Observation result = null;
			long rateLimit = 0;
			try {
				result = fetch(point, request);
			} catch (RateLimit error) {
				rateLimit = error.seconds;
			} catch (Exception ignored) {
				Log.d("STARhand", "Advanced weather observation unavailable");
			}
			final Observation found = result;
			final long wait = rateLimit;
			main.post(() -> {
				busy = false;
				// Drop results from a request made before the settings changed.
				if (closed || request != generation || !enabled())
					return;
				// A failure blocks retries until next; a success clears the block, and a rate
				// limit passes its wait in seconds to refreshDelay.
				next = now() + refreshDelay(found != null, wait);
				blockedUntil = found == null ? next : 0;
				if (found != null) {
					cached = found;
					// A failure to persist is ignored; the in-memory cache is already updated.
					try {
						activity.preferences().edit()
								.putString("weather_observation", new JSONObject()
										.put("observation", found.document)
										.put("lat", point[0]).put("lon", point[1])
										.put("station", found.station.id)
										.put("stationLat", found.station.point[0])
										.put("stationLon", found.station.point[1])
										.put("retrieved", now()).toString())
								.apply();
					} catch (Exception ignored) {
					}
					activity.onlineWeatherUpdated();
				}
			});
		});
	}
	private JSONObject get(String endpoint, int request) throws Exception
	{
		// Checked before every request, so a long discovery-plus-stations sequence stops at the
		// next call after a settings change or close.
		if (closed || request != generation || !enabled())
			throw new InterruptedIOException("Weather retrieval cancelled");
		// Endpoints taken from responses, such as the observation stations link, must also stay on
		// the same host.
		if (!endpoint.startsWith(HOST))
			throw new IllegalArgumentException("Invalid NWS endpoint");
		HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint).openConnection();
		try {
			connection.setConnectTimeout(5_000);
			connection.setReadTimeout(6_000);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Accept", "application/geo+json");
			connection.setRequestProperty("User-Agent",
					"STAR for Android/0.2.1 (https://vendor.example; contact@vendor.example)");
			int status = connection.getResponseCode();
			if (status == 429 || status == 503) {
				// Retry-After is either a number of seconds or an HTTP date.
				String retryAfter = connection.getHeaderField("Retry-After");
				long wait = 0;
				if (retryAfter != null) {
					try {
						wait = Long.parseLong(retryAfter);
					} catch (NumberFormatException numeric) {
						try {
							// Date form: the wait is the header time minus now, and an unparseable
							// header leaves 0.
							wait = ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME)
									.toEpochSecond() - now();
						} catch (Exception ignored) {
						}
					}
				}
				throw new RateLimit(wait);
			}
			if (status != 200)
				throw new IOException("NWS observation unavailable");
			try (InputStream source = connection.getInputStream();
					ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				for (int length; (length = source.read(buffer)) != -1; ) {
					// Checked before writing, so the buffered body never exceeds 2,097,152 bytes.
					if (output.size() + length > 2 * 1024 * 1024)
						throw new IOException("Invalid NWS response size");
					output.write(buffer, 0, length);
				}
				return new JSONObject(output.toString("UTF-8"));
			}
		} finally {
			connection.disconnect();
		}
	}

	private Observation fetch(double[] point, int request) throws Exception
	{
		// Stations are rediscovered only when the native rule says the point or elapsed time
		// requires it; otherwise the list from the last discovery is reused.
		if (discoveryDue(point, discovery, now(), discoveryTime)) {
			JSONObject pointMetadata = get(String.format(Locale.ROOT, AdvancedWeather.HOST + "points/%.4f,%.4f",
					point[0], point[1]), request);
			String stationsEndpoint = pointMetadata.getJSONObject("properties")
					.getString("observationStations");
			JSONObject collection = get(stationsEndpoint, request);
			JSONArray features = collection.getJSONArray("features");
			List<Station> candidates = new ArrayList<>();
			// Entries missing an identifier or coordinates are skipped, not fatal.
			for (int i = 0; i < features.length(); i++) {
				try {
					JSONObject feature = features.getJSONObject(i);
					String id = feature.getJSONObject("properties").getString("stationIdentifier");
					JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
					// GeoJSON coordinates are longitude first.
					candidates.add(new Station(id,
							new double[] {coordinates.getDouble(1), coordinates.getDouble(0)}));
				} catch (Exception ignored) {
				}
			}
			// The station list and discovery point change only after both discovery requests
			// succeed.
			stations = candidates;
			discovery = point;
			discoveryTime = now();
		}
		String[] ids = new String[stations.size()];
		// Coordinates are flattened as latitude, longitude pairs, so station i sits at points[2i]
		// and points[2i + 1].
		double[] points = new double[stations.size() * 2];
		for (int i = 0; i < ids.length; i++) {
			Station station = stations.get(i);
			ids[i] = station.id;
			points[i * 2] = station.point[0];
			points[i * 2 + 1] = station.point[1];
		}
		Observation fallback = null;
		// Stations are tried in native rank order; the first usable observation with finite
		// temperature and speed wins.
		for (int rank : rankStations(point, ids, points)) {
			Station station = stations.get(rank);
			try {
				Observation observation = parse(
						get(AdvancedWeather.HOST + "stations/" + station.id + "/observations/latest",
								request),
						point, station);
				if (!observation.usable(point))
					continue;
				if (Double.isFinite(observation.temperature) && Double.isFinite(observation.speed))
					return observation;
				// A usable observation missing temperature or speed is kept only if no better one
				// turns up later.
				if (fallback == null)
					fallback = observation;
			} catch (RateLimit rateLimit) {
				// Rethrown so a rate limit ends the whole fetch instead of being swallowed by the
				// catch below.
				throw rateLimit;
			} catch (Exception ignored) {
			}
		}
		return fallback;
	}
	private static Observation parse(JSONObject document, double[] point, Station station) throws Exception
	{
		JSONObject object = document.getJSONObject("properties");
		Observation observation = new Observation();
		observation.document = document;
		observation.requested = point;
		observation.station = station;
		// A missing properties object or timestamp throws, so that station is skipped by fetch.
		observation.observed = Instant.parse(object.getString("timestamp")).getEpochSecond();
		String[] measurements = {"temperature", "windSpeed", "windDirection"};
		double[] values = new double[measurements.length];
		String[] units = new String[measurements.length];
		for (int i = 0; i < measurements.length; i++) {
			JSONObject measurement = object.optJSONObject(measurements[i]);
			// Missing measurements become NaN with an empty unit rather than failing the parse.
			values[i] = measurement == null ? Double.NaN : measurement.optDouble("value", Double.NaN);
			units[i] = measurement == null ? "" : AdvancedWeather.value(measurement, "unitCode");
		}
		List<String> weather = new ArrayList<>();
		List<String> clouds = new ArrayList<>();
		JSONArray present = object.optJSONArray("presentWeather");
		JSONArray layers = object.optJSONArray("cloudLayers");
		if (present != null)
			for (int i = 0; i < present.length(); i++) {
				JSONObject value = present.optJSONObject(i);
				if (value != null)
					for (String key : new String[] {"weather", "modifier", "intensity"})
						weather.add(AdvancedWeather.value(value, key));
			}
		if (layers != null)
			for (int i = 0; i < layers.length(); i++) {
				JSONObject value = layers.optJSONObject(i);
				if (value != null)
					clouds.add(AdvancedWeather.value(value, "amount"));
			}
		// Interpretation uses the station's own position; the result holds temperature text, speed
		// text, direction and condition, in that order.
		String[] normalized = interpret(station.point[0], station.point[1], observation.observed,
				values, units, AdvancedWeather.value(object, "rawMessage"),
				AdvancedWeather.value(object, "textDescription"), weather.toArray(new String[0]),
				clouds.toArray(new String[0]));
		// An empty number from the native side becomes NaN, which fetch treats as a missing value.
		observation.temperature = normalized[0].isEmpty() ? Double.NaN : Double.parseDouble(normalized[0]);
		observation.speed = normalized[1].isEmpty() ? Double.NaN : Double.parseDouble(normalized[1]);
		observation.direction = normalized[2];
		observation.normalized = normalized[3];
		return observation;
	}
	private static String value(JSONObject object, String key)
	{
		// JSON null and absent keys both give an empty string.
		return object.isNull(key) ? "" : object.optString(key, "");
	}
	static native String condition(String reported);
	private static native int[] rankStations(double[] point, String[] ids, double[] stations);
	private static native boolean discoveryDue(double[] point, double[] previous, long current,
			long searched);
	private static native boolean fetchDue(double[] point, double[] previous, long current,
			long next, long limit);
	private static native long refreshDelay(boolean updated, long rateLimit);
	private static native String[] interpret(double latitude, double longitude, long observed,
			double[] measurements, String[] units, String raw, String descriptive, String[] present,
			String[] clouds);
	private static native boolean usableObservation(double[] requested, double[] point, long observed,
			double temperature, double speed, String direction, String condition);
	private static native String format(String condition, double temperature, double speed,
			String direction);
	private static native boolean discrepancy(String reported, String internal);
	static native String replaceCondition(String reported, String internal);
	private static native String[] mergeChoices(String[] runtime);

	private static final class Station {
		final String id;
		final double[] point;

		Station(String id, double[] point)
		{
			this.id = id;
			this.point = point;
		}
	}
	private static final class Observation {
		JSONObject document;
		double[] requested;
		Station station;
		long observed;
		double temperature;
		double speed;
		String direction;
		String normalized;

		boolean usable(double[] point)
		{
			// usable compares the stored request point and time with the point now asked for,
			// through the native rule.
			return usableObservation(requested, point, observed, temperature, speed, direction,
					normalized);
		}
	}

	private static final class RateLimit extends Exception {
		/**
		 * Seconds to wait before retrying; 0 when the server gave no usable Retry-After value.
		 */
		final long seconds;

		RateLimit(long seconds)
		{
			this.seconds = seconds;
		}
	}
}
