package com.telbetix.gateway.e2e;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Access to the running program (started by ./gateway start) as a user calls it.
 */
final class Gateway {

	static final String BASE = "http://localhost:8080";
	static final String HUB = BASE + "/gtw-hub/api/services";
	static final Gson GSON = new Gson();
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	private Gateway() {
	}

	/** Status code and body of an answer. */
	record Answer(int status, String body) {
		JsonObject json() {
			return JsonParser.parseString(body).getAsJsonObject();
		}
	}

	static Answer get(String url) {
		return send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(120)).GET().build());
	}

	static Answer post(String url, Object body) {
		String json = body instanceof String ? (String) body : GSON.toJson(body);
		return send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(120))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build());
	}

	static Answer postForm(String url, String form) {
		String body = java.util.Arrays.stream(form.split("&")).map(kv -> {
			int i = kv.indexOf('=');
			return java.net.URLEncoder.encode(kv.substring(0, i), StandardCharsets.UTF_8) + "="
					+ java.net.URLEncoder.encode(kv.substring(i + 1), StandardCharsets.UTF_8);
		}).collect(java.util.stream.Collectors.joining("&"));
		return send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(120))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build());
	}

	/**
	 * Posts a service's configuration form (its registered definition, the given keys and values
	 * changed) to its setconfig, as the askconfig page does.
	 */
	static Answer setConfig(String serviceApi, String uuid, String... keysAndValues) {
		Map<String, String> changed = new java.util.HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			changed.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		JsonObject def = registered(uuid);
		StringBuilder form = new StringBuilder("gtwMicroservice.UUID=" + uuid + "&gtwMicroservice.URL="
				+ def.get("url").getAsString() + "&gtwMicroservice.routingKey=" + uuid + ".in&gtwMicroservice.bindingKey1="
				+ uuid + ".in");
		def.getAsJsonObject("otherValues").entrySet().forEach(e -> form.append('&').append(e.getKey()).append('=')
				.append(changed.getOrDefault(e.getKey(), e.getValue().getAsString())));
		return postForm(serviceApi + "/setconfig", form.toString());
	}

	/** The service's definition on the hub, once it is registered (a restart registers it again). */
	static JsonObject registered(String uuid) {
		for (int i = 0; i < 120; i++) {
			String def = get(HUB + "/getConfig/" + uuid).body();
			if (def.startsWith("{")) {
				return JsonParser.parseString(def).getAsJsonObject();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException(uuid + " is not registered with the hub");
	}

	private static Answer send(HttpRequest request) {
		try {
			HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			return new Answer(response.statusCode(), response.body());
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(request.uri() + ": " + e, e);
		}
	}

	/** A gateway message as the services exchange it. */
	static Map<String, Object> message(String from, String routingKey, String type, String value) {
		return Map.of("from", from, "routingKey", routingKey, "messageType", "REQ", "correlationId",
				from + System.nanoTime(), "TTL", 30000, "timestamp", System.currentTimeMillis(), "payload",
				Map.of("type", type, "value", value));
	}

	static String type(JsonObject msg) {
		return msg.getAsJsonObject("payload").get("type").getAsString();
	}

	static String value(JsonObject msg) {
		return msg.getAsJsonObject("payload").get("value").getAsString();
	}

	/**
	 * A microservice of the test's own: it registers with the hub and receives what the hub
	 * delivers to <url>/api/services/invoke; a handler may answer a request through the hub.
	 */
	static final class FakeService implements AutoCloseable {
		final String uuid;
		final String url;
		final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
		private final HttpServer server;
		/** Answer to a delivered request; by default a ping is answered "1". */
		volatile Function<JsonObject, String> answer = m -> "PNG".equals(type(m)) ? "1" : null;

		FakeService(String uuid) throws IOException {
			this.uuid = uuid;
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			url = "http://localhost:" + server.getAddress().getPort() + "/" + uuid.toLowerCase();
			server.createContext("/", exchange -> {
				JsonObject msg = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8)).getAsJsonObject();
				msg.addProperty("_path", exchange.getRequestURI().getPath());
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
				boolean request = msg.has("messageType") && "REQ".equals(msg.get("messageType").getAsString());
				if (!(request && msg.get("payload") instanceof JsonObject && "PNG".equals(type(msg)))) {
					received.add(msg); // the hub's pings, which come at any time, are only answered
				}
				String reply = answer.apply(msg);
				if (reply != null && request) {
					Map<String, Object> res = new java.util.HashMap<>(message(uuid, msg.get("from").getAsString() + ".in", type(msg), reply));
					res.put("messageType", "RES");
					res.put("correlationId", msg.get("correlationId").getAsString());
					post(HUB + "/sendmessage/", res);
				}
			});
			server.start();
		}

		/** Registered definition; extra entries (e.g. "a37Plugin") are added to it. */
		final Map<String, Object> extra = new java.util.HashMap<>();

		Map<String, Object> definition() {
			Map<String, Object> def = new java.util.HashMap<>(Map.of("uuid", uuid, "url", url, "routingKey",
					uuid + ".in", "bindingKeys", java.util.List.of(uuid + ".in"), "configurated", true));
			def.putAll(extra);
			return def;
		}

		Answer register() {
			return post(HUB + "/registerservice/", definition());
		}

		/** The next delivered message, or null after the timeout. */
		JsonObject next(int seconds) throws InterruptedException {
			return received.poll(seconds, TimeUnit.SECONDS);
		}

		@Override
		public void close() {
			post(HUB + "/unregisterservice/", definition());
			server.stop(0);
		}
	}
}
