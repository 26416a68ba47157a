/*
 * Stand-in for Baidu BOS (object storage), for the tests and the example only: not the real service.
 * It serves the buckets named on its command line at http://localhost:PORT with the paths
 * /v1/BUCKET/KEY, keeps the objects in memory and checks no signature. It answers only what
 * bce-java-sdk sends for the calls that BosFileOperation makes: HEAD of the bucket
 * (doesBucketExist), put, copy (x-bce-copy-source), get, head, delete, and list with prefix,
 * delimiter, marker and maxKeys.
 *
 * Run: java stubs/BosServer.java PORT BUCKET...
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

public class BosServer {

	/** 对象：内容、修改时间、ETag */
	record StoredObject(byte[] data, Instant lastModified, String etag) {
	}

	static final Map<String, TreeMap<String, StoredObject>> BUCKETS = new HashMap<>();
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	public static void main(String[] args) throws IOException {
		for (int i = 1; i < args.length; i++) {
			BUCKETS.put(args[i], new TreeMap<>());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "InternalError", e.toString());
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("BOS stand-in on http://localhost:" + args[0] + " serving " + BUCKETS.keySet());
	}

	static void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.startsWith("/v1/") ? path.substring(4).split("/", 2) : new String[] {""};
		TreeMap<String, StoredObject> bucket = BUCKETS.get(parts[0]);
		String key = parts.length > 1 ? parts[1] : "";
		String method = exchange.getRequestMethod();
		if (bucket == null) {
			reply(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.");
		} else if (key.isEmpty() && method.equals("HEAD")) {
			exchange.sendResponseHeaders(200, -1);
		} else if (key.isEmpty() && method.equals("GET")) {
			list(exchange, parts[0], bucket, query(exchange.getRequestURI().getRawQuery()));
		} else if (method.equals("PUT")) {
			String copySource = exchange.getRequestHeaders().getFirst("x-bce-copy-source");
			if (copySource == null) {
				StoredObject object = store(bucket, key, exchange.getRequestBody().readAllBytes());
				exchange.getResponseHeaders().set("ETag", object.etag());
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			String[] source = URLDecoder.decode(copySource, StandardCharsets.UTF_8).substring(1).split("/", 2);
			StoredObject from = BUCKETS.getOrDefault(source[0], new TreeMap<>()).get(source[1]);
			if (from == null) {
				reply(exchange, 404, "NoSuchKey", "The specified key does not exist.");
				return;
			}
			StoredObject object = store(bucket, key, from.data());
			json(exchange, 200, "{\"lastModified\":\"" + ISO.format(object.lastModified()) + "\",\"eTag\":\"" + object.etag() + "\"}");
		} else if (method.equals("DELETE")) {
			bucket.remove(key);
			exchange.sendResponseHeaders(200, -1);
		} else {
			// Every method other than PUT, DELETE and HEAD, POST included, is answered as a plain
			// read of the object, so the multipart and append uploads that real BOS accepts are
			// not supported.
			StoredObject object = bucket.get(key);
			if (object == null) {
				reply(exchange, 404, "NoSuchKey", "The specified key does not exist.");
				return;
			}
			exchange.getResponseHeaders().set("ETag", object.etag());
			exchange.getResponseHeaders().set("Last-Modified", RFC822.format(object.lastModified()));
			// Content-Type is always application/octet-stream and no x-bce-meta- headers come
			// back, while real BOS returns the type and user metadata given at upload.
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// Fixed at STANDARD whatever class the upload asked for; real BOS keeps the requested
			// storage class.
			exchange.getResponseHeaders().set("x-bce-storage-class", "STANDARD");
			if (method.equals("HEAD")) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data().length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				// The whole object is sent with 200 and any Range header is ignored, unlike real
				// BOS, which answers a range request with 206 and only those bytes.
				send(exchange, 200, object.data());
			}
		}
	}

	static StoredObject store(TreeMap<String, StoredObject> bucket, String key, byte[] data) throws Exception {
		String etag = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		StoredObject object = new StoredObject(data, Instant.now(), etag);
		bucket.put(key, object);
		return object;
	}

	/** 按prefix、delimiter、marker、maxKeys列出对象和公共前缀 */
	static void list(HttpExchange exchange, String name, TreeMap<String, StoredObject> bucket, Map<String, String> query) throws IOException {
		String prefix = query.getOrDefault("prefix", "");
		String delimiter = query.getOrDefault("delimiter", "");
		String marker = query.getOrDefault("marker", "");
		int maxKeys = Integer.parseInt(query.getOrDefault("maxKeys", "1000"));
		StringJoiner contents = new StringJoiner(",");
		TreeSet<String> prefixes = new TreeSet<>();
		String last = null;
		boolean truncated = false;
		int count = 0;
		for (Map.Entry<String, StoredObject> entry : bucket.tailMap(marker, false).entrySet()) {
			String key = entry.getKey();
			if (!key.startsWith(prefix) || (!delimiter.isEmpty() && marker.endsWith(delimiter) && key.startsWith(marker))) {
				continue;
			}
			int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
			String common = cut < 0 ? null : key.substring(0, cut + delimiter.length());
			if (common != null && prefixes.contains(common)) {
				continue;
			}
			if (count == maxKeys) {
				truncated = true;
				break;
			}
			count++;
			if (common != null) {
				prefixes.add(common);
				last = common;
			} else {
				StoredObject object = entry.getValue();
				contents.add("{\"key\":" + quote(key) + ",\"lastModified\":\"" + ISO.format(object.lastModified()) + "\",\"eTag\":\""
						+ object.etag() + "\",\"size\":" + object.data().length + ",\"storageClass\":\"STANDARD\",\"owner\":{\"id\":\"stub\",\"displayName\":\"stub\"}}");
				last = key;
			}
		}
		StringJoiner commonPrefixes = new StringJoiner(",");
		for (String common : prefixes) {
			commonPrefixes.add("{\"prefix\":" + quote(common) + "}");
		}
		json(exchange, 200, "{\"name\":" + quote(name) + ",\"prefix\":" + quote(prefix) + ",\"delimiter\":" + quote(delimiter) + ",\"marker\":" + quote(marker)
				+ ",\"maxKeys\":" + maxKeys + ",\"isTruncated\":" + truncated + (truncated ? ",\"nextMarker\":" + quote(last) : "")
				+ ",\"contents\":[" + contents + "],\"commonPrefixes\":[" + commonPrefixes + "]}");
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void reply(HttpExchange exchange, int status, String code, String message) throws IOException {
		json(exchange, status, "{\"code\":\"" + code + "\",\"message\":\"" + message + "\",\"requestId\":\"stub\"}");
	}

	static void json(HttpExchange exchange, int status, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("x-bce-request-id", "stub");
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
