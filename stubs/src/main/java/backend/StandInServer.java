/*
 * Stand-in for the backend server and the tracking endpoints that the library calls: users,
 * popups, collections, push tracking and popup click tracking, answered on 127.0.0.1 from what
 * each request sends, with the data kept in memory. The popup spaces come from a JSON file (the
 * array that goes out as "popupSpaces"); its revision is taken from the file's content.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class StandInServer {

	public record Request(String path, String query, String body) {
	}

	/** Every request received, in order. */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** "appKey/collection" -> objectId -> row. Users are the rows of "appKey/_User". */
	public final Map<String, Map<String, JsonObject>> collections = new ConcurrentHashMap<String, Map<String, JsonObject>>();
	/** The ck of each push tracking report. */
	public final List<String> trackedCks = Collections.synchronizedList(new ArrayList<String>());
	/** The parameters of each popup click (ak, ck, agreement_key, usn, doConversion). */
	public final List<Map<String, String>> clicks = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final HttpServer server;
	private final File popupFile;
	private int nextId = 1;

	private StandInServer(int port, File popupFile) throws IOException {
		this.popupFile = popupFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on 127.0.0.1; port 0 takes any free port. */
	public static StandInServer start(int port, File popupFile) throws IOException {
		return new StandInServer(port, popupFile);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	public Map<String, JsonObject> rows(String appKey, String collection) {
		return collections.computeIfAbsent(appKey + "/" + collection, k -> Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>()));
	}

	/** The user of this app key and ad id, or null. */
	public JsonObject user(String appKey, String adid) {
		synchronized (rows(appKey, "_User")) {
			for (JsonObject u : rows(appKey, "_User").values()) {
				if (u.has("adid") && u.get("adid").getAsString().equals(adid)) {
					return u;
				}
			}
		}
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(new Request(path, query, body));

		if (path.equals("/v1/referrallink/noticelink")) {
			Map<String, String> params = form(query);
			params.putAll(form(body));
			clicks.add(params);
			String linkUrl = linkUrl(params.get("ck"));
			if (!linkUrl.isEmpty()) {
				ex.getResponseHeaders().set("Location", linkUrl);
			}
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		}

		JsonObject req = JsonParser.parseString(body).getAsJsonObject();
		JsonObject res = new JsonObject();
		res.addProperty("code", 0);
		String appKey = req.has("appKey") ? req.get("appKey").getAsString() : "";

		switch (path) {
			case "/v1/users/login": {
				JsonObject user = findOrCreateUser(appKey, req.get("adid").getAsString());
				if (req.has("userId")) {
					user.add("userId", req.get("userId"));
				}
				user.addProperty("sessionId", UUID.randomUUID().toString());
				res.add("user", user);
				break;
			}
			case "/v1/users/save": {
				JsonObject user = findOrCreateUser(appKey, req.get("puid").getAsString());
				for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("attrs").entrySet()) {
					user.add(e.getKey(), e.getValue());
				}
				user.addProperty("updatedAt", now());
				break;
			}
			case "/v1/users/enablePushService":
				findOrCreateUser(appKey, req.get("puid").getAsString()).add("enable", req.get("enable"));
				break;
			case "/v1/users/updateRegistration": {
				JsonObject user = findOrCreateUser(appKey, req.get("adid").getAsString());
				user.add("registrationId", req.get("registrationId"));
				if (req.has("userId")) {
					user.add("userId", req.get("userId"));
				}
				break;
			}
			case "/v1/users/updateConversion": {
				JsonObject user = findOrCreateUser(appKey, req.get("adid").getAsString());
				user.add("ck", req.get("ck"));
				user.add("sub_ck", req.get("sub_ck"));
				break;
			}
			case "/v1/users/updateAdid": {
				JsonObject user = user(appKey, req.get("old").getAsString());
				if (user != null) {
					user.add("adid", req.get("new"));
					user.add("puid", req.get("new"));
				}
				break;
			}
			case "/v1/users/getPopups": {
				byte[] file = popupFile == null ? "[]".getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(popupFile.toPath());
				int revision = Math.floorMod(Arrays.hashCode(file), Integer.MAX_VALUE) + 1;
				res.addProperty("revision", revision);
				if (!req.has("revision") || req.get("revision").getAsInt() != revision) {
					res.add("popupSpaces", JsonParser.parseString(new String(file, StandardCharsets.UTF_8)));
				}
				break;
			}
			case "/v1/collections/createRow": {
				JsonObject row = req.getAsJsonObject("attrs").deepCopy();
				String time = now();
				row.addProperty("objectId", newId("r_"));
				row.addProperty("createdAt", time);
				row.addProperty("updatedAt", time);
				rows(appKey, req.get("id").getAsString()).put(row.get("objectId").getAsString(), row);
				JsonObject created = new JsonObject();
				created.add("objectId", row.get("objectId"));
				created.add("createdAt", row.get("createdAt"));
				created.add("updatedAt", row.get("updatedAt"));
				res.add("createdRow", created);
				break;
			}
			case "/v1/collections/save": {
				JsonObject row = rows(appKey, req.get("id").getAsString()).get(req.get("objectId").getAsString());
				if (row == null) {
					res.addProperty("code", 1);
					break;
				}
				for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("attrs").entrySet()) {
					if (!e.getKey().equals("objectId") && !e.getKey().equals("createdAt")) {
						row.add(e.getKey(), e.getValue());
					}
				}
				row.addProperty("updatedAt", now());
				break;
			}
			case "/v1/collections/batch":
				for (JsonElement r : req.getAsJsonArray("requests")) {
					JsonObject op = r.getAsJsonObject();
					if (rows(appKey, op.get("id").getAsString()).remove(op.get("objectId").getAsString()) == null) {
						res.addProperty("code", 1);
					}
				}
				break;
			case "/v1/collections/getRow":
				res.add("rows", query(appKey, req));
				break;
			case "/v1/Message/PushTrackingComplete": {
				JsonObject data = JsonParser.parseString(req.get("json").getAsString()).getAsJsonObject();
				trackedCks.add(data.get("ck").getAsString());
				res = new JsonObject();
				res.addProperty("ResultCode", 1);
				break;
			}
			default:
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
		}

		byte[] out = res.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JsonObject findOrCreateUser(String appKey, String adid) {
		JsonObject user = user(appKey, adid);
		if (user == null) {
			user = new JsonObject();
			String time = now();
			user.addProperty("objectId", newId("u_"));
			user.addProperty("adid", adid);
			user.addProperty("puid", adid);
			user.addProperty("createdAt", time);
			user.addProperty("updatedAt", time);
			rows(appKey, "_User").put(user.get("objectId").getAsString(), user);
		}
		return user;
	}

	private JsonArray query(String appKey, JsonObject req) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		JsonObject where = req.has("where") ? req.getAsJsonObject("where") : new JsonObject();
		Map<String, JsonObject> rows = rows(appKey, req.get("id").getAsString());
		synchronized (rows) {
			for (JsonObject row : rows.values()) {
				boolean match = true;
				for (Map.Entry<String, JsonElement> c : where.entrySet()) {
					match &= matches(row.get(c.getKey()), c.getValue());
				}
				if (match) {
					found.add(row);
				}
			}
		}
		String order = req.has("order") ? req.get("order").getAsString() : "";
		if (!order.isEmpty()) {
			String col = order.startsWith("-") ? order.substring(1) : order;
			Comparator<JsonObject> byCol = (a, b) -> compare(a.get(col), b.get(col));
			found.sort(order.startsWith("-") ? byCol.reversed() : byCol);
		}
		int skip = req.has("skip") ? req.get("skip").getAsInt() : 0;
		int limit = req.has("limit") ? req.get("limit").getAsInt() : Integer.MAX_VALUE;
		JsonArray out = new JsonArray();
		found.stream().skip(skip).limit(limit).forEach(out::add);
		return out;
	}

	/** Whether a row's value (null when the row lacks the key) meets one where condition. */
	private static boolean matches(JsonElement value, JsonElement cond) {
		if (!cond.isJsonObject() || cond.getAsJsonObject().keySet().stream().noneMatch(k -> k.startsWith("$"))) {
			return cond.equals(value);
		}
		for (Map.Entry<String, JsonElement> op : cond.getAsJsonObject().entrySet()) {
			JsonElement v = op.getValue();
			boolean ok;
			switch (op.getKey()) {
				case "$ne": ok = !v.equals(value); break;
				case "$gt": ok = comparable(value, v) && compare(value, v) > 0; break;
				case "$gte": ok = comparable(value, v) && compare(value, v) >= 0; break;
				case "$lt": ok = comparable(value, v) && compare(value, v) < 0; break;
				case "$lte": ok = comparable(value, v) && compare(value, v) <= 0; break;
				case "$exists": ok = (value != null) == v.getAsBoolean(); break;
				case "$regex": ok = value != null && isString(value) && Pattern.compile(v.getAsString()).matcher(value.getAsString()).find(); break;
				default: ok = false;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private static boolean comparable(JsonElement a, JsonElement b) {
		return a != null && a.isJsonPrimitive() && b.isJsonPrimitive()
				&& (a.getAsJsonPrimitive().isNumber() == b.getAsJsonPrimitive().isNumber());
	}

	private static boolean isString(JsonElement e) {
		return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
	}

	/** Numbers by value, other primitives by their text; a missing value sorts first. */
	private static int compare(JsonElement a, JsonElement b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.isJsonPrimitive() && b.getAsJsonPrimitive().isNumber()) {
			return a.getAsBigDecimal().compareTo(b.getAsBigDecimal());
		}
		return text(a).compareTo(text(b));
	}

	private static String text(JsonElement e) {
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** The linkUrl of the campaign with this ck in the popup file, or "". */
	private String linkUrl(String ck) throws IOException {
		if (popupFile == null || ck == null) {
			return "";
		}
		for (JsonElement space : JsonParser.parseString(Files.readString(popupFile.toPath())).getAsJsonArray()) {
			for (JsonElement cp : space.getAsJsonObject().getAsJsonArray("campaigns")) {
				JsonObject c = cp.getAsJsonObject();
				if (c.has("ck") && c.get("ck").getAsString().equals(ck) && c.has("linkUrl")) {
					return c.get("linkUrl").getAsString();
				}
			}
		}
		return "";
	}

	private static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private String newId(String prefix) {
		return prefix + (nextId++);
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** java backend.StandInServer PORT POPUP_FILE */
	public static void main(String[] args) throws IOException {
		StandInServer s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Stand-in backend listening on " + s.url());
	}
}
