/*
 * Stand-in for the LordeLio backend, the one host behind General's urls (http://cdn.example/api/v2/),
 * which is not to be had here. A small working HTTP server: each answer is computed from the request
 * and the data file data.json beside this file. start() runs it on 127.0.0.1 and points the JVM's
 * http.proxyHost and http.proxyPort at it, so the app's own requests reach it unchanged.
 */
package com.lordelio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
	private static Backend running;

	/** The data file as loaded; a test may change it, for instance the version on offer. */
	public final JSONObject data;
	private final Map<String, JSONObject> contributed = new HashMap<String, JSONObject>();
	private final HttpServer server;

	/** Starts the stand-in once per JVM and points the http proxy settings at it. */
	public static synchronized Backend start() throws Exception {
		if (running == null) running = new Backend();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(running.server.getAddress().getPort()));
		return running;
	}

	private Backend() throws Exception {
		try (InputStream in = Backend.class.getResourceAsStream("/data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		String type = "application/json";
		int status = 200;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			Object answer = path.startsWith("/api/v2/") ? answer(path.substring(8).replace("/", ""), query) : null;
			if (answer == null && !path.startsWith("/api/v2/")) {
				body = thumbnail(path);
				type = "image/png";
			} else {
				if (answer == null) status = 404;
				body = String.valueOf(answer == null ? new JSONObject() : answer).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 400;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized Object answer(String call, Map<String, String> q) throws Exception {
		switch (call) {
		case "version":
			return data.getJSONObject("version");
		case "lookup":
			return lookup(q.get("scanned"));
		case "contribute":
			JSONObject item = new JSONObject().put("ean", q.get("scanned")).put("title", q.get("description")).put("upcdb", true);
			contributed.put(q.get("scanned"), item);
			return item;
		case "search":
			return search(q.get("query"), Integer.parseInt(q.get("start")), Integer.parseInt(q.get("number")));
		case "similar":
			return similar(q.get("title"));
		case "sellers":
			return new JSONObject().put("local", near("stores", q)).put("online", offering("online", q.get("ean")));
		case "libraries":
			return near("libraries", q);
		case "reviews":
			JSONArray reviews = data.getJSONObject("reviews").optJSONArray(q.get("ean"));
			return page(reviews == null ? new ArrayList<Object>() : list(reviews), Integer.parseInt(q.get("start")), Integer.parseInt(q.get("number")));
		case "zipcode":
			return data.getJSONObject("zipcodes").optJSONObject(q.get("zipcode"));
		}
		return null;
	}

	/** A product by its scanned code; a contributed code answers with its description; else {}. */
	private JSONObject lookup(String code) throws Exception {
		for (Object product : list(data.getJSONArray("products"))) {
			if (((JSONObject) product).optString("ean").equals(code)) return (JSONObject) product;
		}
		return contributed.containsKey(code) ? contributed.get(code) : new JSONObject();
	}

	private static Set<String> words(String text) {
		return new HashSet<String>(Arrays.asList(text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")));
	}

	/** Products with every word of the query in their title or caption, from 1-based start. */
	private JSONArray search(String query, int start, int number) throws Exception {
		List<Object> hits = new ArrayList<Object>();
		for (Object product : list(data.getJSONArray("products"))) {
			JSONObject p = (JSONObject) product;
			if (words(p.optString("title") + " " + p.optString("caption")).containsAll(words(query))) hits.add(p);
		}
		return page(hits, start, number);
	}

	/** Other products sharing a title word of three letters or more, the most shared first. */
	private JSONArray similar(String title) throws Exception {
		Set<String> wanted = words(title);
		wanted.removeIf(w -> w.length() < 3);
		List<JSONObject> hits = new ArrayList<JSONObject>();
		Map<JSONObject, Integer> shared = new HashMap<JSONObject, Integer>();
		for (Object product : list(data.getJSONArray("products"))) {
			JSONObject p = (JSONObject) product;
			Set<String> common = words(p.optString("title"));
			common.retainAll(wanted);
			if (!common.isEmpty() && !p.optString("title").equals(title)) {
				hits.add(p);
				shared.put(p, common.size());
			}
		}
		hits.sort((a, b) -> shared.get(b) - shared.get(a));
		return new JSONArray(hits);
	}

	/** Places of the given kind that have the ean, with only their locations within radius miles. */
	private JSONArray near(String kind, Map<String, String> q) throws Exception {
		double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
		JSONArray result = new JSONArray();
		for (Object place : list(offering(kind, q.get("ean")))) {
			JSONObject p = (JSONObject) place;
			JSONArray inside = new JSONArray();
			for (Object location : list(p.getJSONArray("locations"))) {
				JSONObject l = (JSONObject) location;
				if (miles(lat, lon, l.getDouble("lat"), l.getDouble("lon")) <= Double.parseDouble(q.get("radius"))) inside.put(l);
			}
			if (inside.length() > 0) result.put(p.put("locations", inside));
		}
		return result;
	}

	/** Sellers (with their price for the ean) or libraries (holding it) of the given kind. */
	private JSONArray offering(String kind, String ean) throws Exception {
		JSONArray result = new JSONArray();
		for (Object place : list(data.getJSONArray(kind))) {
			JSONObject p = (JSONObject) place, copy = new JSONObject(p.toString());
			copy.remove("prices");
			copy.remove("holds");
			if (p.has("prices") && p.getJSONObject("prices").has(ean)) result.put(copy.put("price", p.getJSONObject("prices").getDouble(ean)));
			if (p.has("holds") && list(p.getJSONArray("holds")).contains(ean)) result.put(copy);
		}
		return result;
	}

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.toRadians(lat1), b = Math.toRadians(lat2);
		double cos = Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(Math.toRadians(lon2 - lon1));
		return 3958.8 * Math.acos(Math.min(1, cos));
	}

	private static JSONArray page(List<Object> all, int start, int number) {
		int from = Math.min(Math.max(start - 1, 0), all.size());
		return new JSONArray(all.subList(from, Math.min(from + number, all.size())));
	}

	private static List<Object> list(JSONArray array) {
		List<Object> result = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) result.add(array.opt(i));
		return result;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return result;
	}

	/** A small product picture: a white border around a block of colour taken from the path. */
	private static byte[] thumbnail(String path) throws IOException {
		BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		int colour = path.hashCode() & 0x7f7f7f;
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 80; y++) {
				image.setRGB(x, y, x < 4 || y < 4 || x >= 56 || y >= 76 ? 0xffffff : colour);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
