// Stand-in for the Bravomex server, the app-service backend that the Bravomex client reports to,
// which cannot be had here: a small in-memory HTTP server on 127.0.0.1 answering the three calls of
// com.bravomex.Api with a JSON object, {"status":"OK", ...} or {"status":"ERROR","message":...}.
// POST /client records the device's report and answers the app's config and, when asked for
// (frr), up to that many reviews picked at random; the config and reviews come from the data file
// stubs/com/bravomex/server/data.json, read from the project folder (where the tests and the start
// command run). POST /login/3rdp answers the account's email, as it was sent, with a token it
// issues for that email and id. GET /receipt/external records the purchase. start() points the
// app at it through the system property bravomex.endpoint.
package com.bravomex.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.HttpJson;

public class BravomexServer {

	public static final String ENDPOINT_PROPERTY = "bravomex.endpoint";
	private static final String DATA_FILE = "stubs/com/bravomex/server/data.json";

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	private final Map<String, Object> config;
	private final List<Object> reviews;
	private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> purchases = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Map<String, String> tokens = new HashMap<String, String>();

	/** Reads the data file, listens on a free port of 127.0.0.1 and points the app at it. */
	public static BravomexServer start() throws IOException {
		BravomexServer s = new BravomexServer();
		s.server.start();
		System.setProperty(ENDPOINT_PROPERTY, "http://127.0.0.1:" + s.server.getAddress().getPort());
		return s;
	}

	@SuppressWarnings("unchecked")
	private BravomexServer() throws IOException {
		Map<String, Object> data = mapper.readValue(new File(DATA_FILE), Map.class);
		config = (Map<String, Object>) data.get("config");
		reviews = (List<Object>) data.get("reviews");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/client", new Handler("POST") {
			Map<String, Object> answer(Map<String, String> q) {
				reports.add(q);
				Map<String, Object> res = ok();
				synchronized (config) {
					res.put("config", new HashMap<String, Object>(config));
				}
				int count = q.get("frr") == null ? 0 : Math.min(Integer.parseInt(q.get("frr")), reviews.size());
				if (count > 0) {
					List<Object> picked = new ArrayList<Object>(reviews);
					Collections.shuffle(picked);
					res.put("reviews", picked.subList(0, count));
				}
				return res;
			}
		});
		server.createContext("/login/3rdp", new Handler("POST") {
			Map<String, Object> answer(Map<String, String> q) {
				String email = q.get("email"), id = q.get("id");
				if (email == null || email.trim().isEmpty() || id == null || id.isEmpty()) {
					return error("An email and an id are required");
				}
				String token;
				synchronized (tokens) {
					token = tokens.get(email + " " + id);
					if (token == null) {
						token = UUID.randomUUID().toString().replace("-", "");
						tokens.put(email + " " + id, token);
					}
				}
				Map<String, Object> res = ok();
				res.put("email", email);
				res.put("token", token);
				return res;
			}
		});
		server.createContext("/receipt/external", new Handler("GET") {
			Map<String, Object> answer(Map<String, String> q) {
				if (q.get("tid") == null) return error("A transaction id is required");
				purchases.add(q);
				return ok();
			}
		});
	}

	public void stop() {
		server.stop(0);
		System.clearProperty(ENDPOINT_PROPERTY);
	}

	/** Changes a value of the config that /client answers. */
	public void setConfig(String key, String value) {
		synchronized (config) {
			config.put(key, value);
		}
	}

	/** The query of each /client call, oldest first. */
	public List<Map<String, String>> getReports() {
		return new ArrayList<Map<String, String>>(reports);
	}

	/** The query of each recorded purchase, oldest first. */
	public List<Map<String, String>> getPurchases() {
		return new ArrayList<Map<String, String>>(purchases);
	}

	private static Map<String, Object> ok() {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("status", "OK");
		return res;
	}

	private static Map<String, Object> error(String message) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("status", "ERROR");
		res.put("message", message);
		return res;
	}

	/** Checks the method and the app and device ids, then answers the query as JSON. */
	private abstract class Handler implements HttpHandler {
		private final String method;

		Handler(String method) {
			this.method = method;
		}

		abstract Map<String, Object> answer(Map<String, String> query);

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Map<String, String> query = HttpJson.query(exchange);
			Map<String, Object> res;
			if (!method.equals(exchange.getRequestMethod())) {
				res = error("Method not allowed");
			} else if (query.get("appid") == null || query.get("did") == null) {
				res = error("appid and did are required");
			} else {
				res = answer(query);
			}
			HttpJson.reply(exchange, res);
		}
	}
}
