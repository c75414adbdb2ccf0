/*
 * Stand-in for the app's server (BookBasis, BookSetup, Bookcase, Bookstore, Home and the files it hands
 * out), which cannot be had. A small working replacement on the JDK's HTTP server, for this machine only:
 * it opens the request envelope with the app's Encryption scheme, keeps its state in Store, and each
 * *Api class answers the paths of one part of the app.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
	/** The port the app's request_url names. */
	public static final int PORT = 8515;

	public interface Api {
		/** Returns a JsonObject reply, or byte[] for a file. */
		Object handle(Request request) throws Exception;
	}

	/** One request: its query, its body, and the opened envelope. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query = new HashMap<>();
		public final byte[] body;
		public final String host;
		private JsonObject params;

		Request(HttpExchange exchange) throws Exception {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath().substring(1);
			host = exchange.getRequestHeaders().getFirst("Host");
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			body = readAll(exchange.getRequestBody());
		}

		/** The body as JSON, or an empty object. */
		public JsonObject json() {
			try {
				return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (Exception e) {
				return new JsonObject();
			}
		}

		/**
		 * The parameters inside the envelope {"…HashCBC": cipher, "…HashMd5": digest}; a digest that does
		 * not match the opened text is refused. A body with no envelope gives its own keys.
		 */
		public JsonObject params() {
			if (params != null) {
				return params;
			}
			JsonObject json = json();
			String cbc = null, md5 = null;
			for (String key : json.keySet()) {
				if (key.endsWith("HashCBC")) {
					cbc = json.get(key).getAsString();
				} else if (key.endsWith("HashMd5")) {
					md5 = json.get(key).getAsString();
				}
			}
			if (cbc == null) {
				return params = json;
			}
			String plain = decrypt(cbc);
			if (!md5(plain).equals(md5)) {
				throw new IllegalArgumentException("签名校验失败");
			}
			return params = JsonParser.parseString(plain).getAsJsonObject();
		}

		/** A parameter by one of its names (old and new screens spell some keys differently). */
		public String param(String... names) {
			JsonObject p = params();
			for (String name : names) {
				JsonElement e = p.get(name);
				if (e != null && !e.isJsonNull()) {
					return e.isJsonPrimitive() ? e.getAsString() : e.toString();
				}
				if (query.containsKey(name)) {
					return query.get(name);
				}
			}
			return "";
		}

		/** This server's address as the app reaches it, for links it hands out. */
		public String base() {
			return "http://" + host + "/";
		}
	}

	private static final byte[] KEY = "hk515cnbook@2014".getBytes();
	private static final byte[] IV = "0102030405060708".getBytes();

	private static byte[] cipher(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The app's request scheme: AES/CBC, Base64 (URL-safe for GET strings). */
	public static String decrypt(String text) {
		byte[] data = text.contains("-") || text.contains("_") || text.length() % 4 != 0
				? Base64.getUrlDecoder().decode(text) : Base64.getDecoder().decode(text);
		return new String(cipher(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
	}

	/** Encrypts a value the app opens with Encryption.getDecode. */
	public static String encrypt(String text) {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The usual reply: IsSuccess, ReturnCode, ReturnMessage, ReturnData. */
	public static JsonObject reply(boolean success, String message, Object data) {
		JsonObject o = new JsonObject();
		o.addProperty("IsSuccess", success);
		o.addProperty("ReturnCode", success ? "200" : "500");
		o.addProperty("ReturnMessage", message);
		o.add("ReturnData", data instanceof JsonElement ? (JsonElement) data : new Gson().toJsonTree(data));
		return o;
	}

	public static JsonObject ok(String message, Object data) {
		return reply(true, message, data);
	}

	public static JsonObject fail(String message) {
		return reply(false, message, null);
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private final Map<String, Api> apis = new HashMap<>();
	public final Store store;
	private HttpServer http;

	public ApiServer(Store store) {
		this.store = store;
		BasisApi.register(this);
		UserApi.register(this);
		ShopApi.register(this);
		ShelfApi.register(this);
		SetApi.register(this);
	}

	public void on(String path, Api api) {
		apis.put(path, api);
	}

	public ApiServer start(int port) throws java.io.IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.createContext("/", this::serve);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
	}

	private void serve(HttpExchange exchange) throws java.io.IOException {
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			Request request = new Request(exchange);
			Api api = apis.get(request.path);
			if (api == null) {
				status = 404;
				out = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
			} else {
				Object result;
				synchronized (store) {
					result = api.handle(request);
				}
				if (result instanceof byte[]) {
					out = (byte[]) result;
					type = "application/octet-stream";
					// a file answers "Range: bytes=<from>-" (a resumed download) with its rest
					String range = exchange.getRequestHeaders().getFirst("Range");
					if (range != null && range.matches("bytes=\\d+-")) {
						int from = Integer.parseInt(range.substring(6, range.length() - 1));
						status = from < out.length ? 206 : 416;
						exchange.getResponseHeaders().set("Content-Range", from < out.length
								? "bytes " + from + "-" + (out.length - 1) + "/" + out.length : "bytes */" + out.length);
						out = Arrays.copyOfRange(out, Math.min(from, out.length), out.length);
					}
				} else if (result instanceof String) {
					out = ((String) result).getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=utf-8";
				} else {
					out = result.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (IllegalArgumentException e) {
			out = fail(String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = fail(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/** Starts the stand-in on its port (or the one given) until the process ends. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new ApiServer(new Store()).start(port);
		System.out.println("server stand-in on http://localhost:" + port + "/");
	}
}
