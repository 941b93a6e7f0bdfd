package com.qq.buy.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Replacement of the shop server, which can't be had here. It runs in-process on a free port of
 * this machine, and points the app's one server setting (system property {@code qqbuy.server}) at
 * itself. Requests are routed by the base that common.Env gives them ("" for getServerUrl, "pp",
 * "tpl" or "static") and by the path under it. The state lives in {@link Store}, seeded from the
 * data files in stubs/server/data. Each area registers its endpoints in {@link #ShopServer()}.
 */
public class ShopServer {

	/** One endpoint: answers a request from the request and the state. */
	public interface Route {
		Object handle(Request req) throws Exception;
	}

	/** An endpoint for a signed-in user: answers only a request whose token names one. */
	public interface SignedInRoute {
		Object handle(Request req, String uin) throws Exception;
	}

	/** A parsed request: query and form parameters, the raw body and the user from {@code uk}. */
	public static class Request {
		public final String method;
		public final String base;
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public String body = "";
		/** The query string as sent, undecoded ("" when none). */
		public String query = "";

		Request(String method, String base, String path) {
			this.method = method;
			this.base = base;
			this.path = path;
		}

		public String get(String name) {
			return params.get(name);
		}

		public String get(String name, String def) {
			String v = params.get(name);
			return v == null || v.length() == 0 ? def : v;
		}

		public int getInt(String name, int def) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (Exception e) {
				return def;
			}
		}

		/** The signed-in user's account number, or null for a missing or bad token. */
		public String uin() {
			return Users.uinOf(params.get("uk"));
		}
	}

	public static final String PROPERTY = "qqbuy.server";

	private static final String PICTURES_MODIFIED = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
			.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC));

	private final HttpServer http;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	public final Store store;

	public ShopServer() throws IOException {
		store = Store.load();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::serve);
		// Pictures: a small PNG of one colour, taken from the picture's name.
		route("static", "*", req -> picture(req.path));
		HomeApi.register(this);
		ItemApi.register(this);
		SearchApi.register(this);
		SnapApi.register(this);
		OldItemApi.register(this);
		ShakeApi.register(this);
		MessageApi.register(this);
		SettingsApi.register(this);
		CartApi.register(this);
		OrderApi.register(this);
		RechargeApi.register(this);
		AccountApi.register(this);
		MyApi.register(this);
	}

	/** Starts a server on a free port and points the app's server setting at it. */
	public static ShopServer start() throws IOException {
		System.setProperty("java.awt.headless", "true");
		ShopServer server = new ShopServer();
		server.http.start();
		System.setProperty(PROPERTY, server.url());
		return server;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Registers an endpoint under a base ("" for the plain server URL, "pp", "tpl", "static"). */
	public void route(String base, String path, Route route) {
		routes.put(base + ":" + path, route);
	}

	/** Registers an endpoint that a missing or bad token gets errCode 1 from. */
	public void signedIn(String base, String path, SignedInRoute route) {
		route(base, path, req -> {
			String uin = req.uin();
			return uin == null ? error(1, "未登录") : route.handle(req, uin);
		});
	}

	private void serve(HttpExchange ex) throws IOException {
		// A path sent with a leading "//" parses as an authority: it is part of the path here.
		java.net.URI uri = ex.getRequestURI();
		String rawPath = uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() + uri.getRawPath() : uri.getRawPath();
		String full = rawPath.replaceAll("/+", "/").substring(1);
		String base = "";
		int slash = full.indexOf('/');
		if (slash > 0) {
			String first = full.substring(0, slash);
			if (first.equals("pp") || first.equals("tpl") || first.equals("static")) {
				base = first;
				full = full.substring(slash + 1);
			}
		}
		Request req = new Request(ex.getRequestMethod(), base, full);
		parse(ex.getRequestURI().getRawQuery(), req.params);
		req.body = new String(readAll(ex.getRequestBody()), "UTF-8");
		req.query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (req.body.length() > 0 && (type == null || !type.contains("json"))) {
			parse(req.body, req.params);
		}
		Route route = routes.get(base + ":" + full);
		if (route == null) {
			route = routes.get(base + ":*");
		}
		int status = 200;
		String reply = "";
		byte[] picture = null;
		if (route == null) {
			status = 404;
		} else {
			try {
				Object out = route.handle(req);
				if (out instanceof byte[]) {
					picture = (byte[]) out;
				} else {
					reply = String.valueOf(out);
				}
			} catch (Exception e) {
				reply = error(500, String.valueOf(e)).toString();
			}
		}
		byte[] bytes = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		if (picture != null) {
			bytes = picture;
			ex.getResponseHeaders().set("Content-Type", "image/png");
			// pictures never change: the start of this server, so clients keep them in their file cache
			ex.getResponseHeaders().set("Last-Modified", PICTURES_MODIFIED);
		}
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static void parse(String raw, Map<String, String> into) throws IOException {
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IllegalArgumentException e) {
				into.put(k, v);
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	static byte[] picture(String name) throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int rgb = 0x808080 | (name.hashCode() & 0x7f7f7f);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A reply with errCode 0 and the given data. */
	public static JSONObject ok(Object data) throws Exception {
		JSONObject o = new JSONObject();
		o.put("errCode", 0);
		o.put("retCode", 0);
		o.put("msg", "");
		if (data != null) {
			o.put("data", data);
		}
		return o;
	}

	/** A failed reply, as the parsers expect it: a non-zero errCode and a message. */
	public static JSONObject error(int code, String msg) {
		JSONObject o = new JSONObject();
		try {
			o.put("errCode", code);
			o.put("retCode", code);
			o.put("msg", msg);
			o.put("errMsg", msg);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	/** Runs the server until the process ends. */
	public static void main(String[] args) throws Exception {
		ShopServer s = start();
		System.out.println(s.url());
	}
}
