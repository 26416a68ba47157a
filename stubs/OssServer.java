/*
 * Stand-in for Aliyun OSS (object storage), for the tests and the example only: not the real service.
 * It serves the buckets named on its command line at http://localhost:PORT with path-style
 * addresses (/BUCKET/KEY), keeps the objects in memory and checks no signature. It answers only
 * what aliyun-sdk-oss sends for the calls that OssFileOperation makes: the bucket's acl
 * (doesBucketExist), put, copy (x-oss-copy-source), get, head and ?objectMeta, delete, and list
 * with prefix, delimiter, marker and max-keys.
 *
 * Run: java stubs/OssServer.java PORT BUCKET...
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
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class OssServer {

	/** 对象：内容、修改时间、ETag */
	record StoredObject(byte[] data, Instant lastModified, String etag) {
	}

	static final Map<String, TreeMap<String, StoredObject>> BUCKETS = new HashMap<>();
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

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
		System.out.println("OSS stand-in on http://localhost:" + args[0] + " serving " + BUCKETS.keySet());
	}

	static void handle(HttpExchange exchange) throws Exception {
		String[] parts = exchange.getRequestURI().getPath().substring(1).split("/", 2);
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		TreeMap<String, StoredObject> bucket = BUCKETS.get(parts[0]);
		String key = parts.length > 1 ? parts[1] : "";
		String method = exchange.getRequestMethod();
		if (bucket == null) {
			reply(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.");
		} else if (key.isEmpty() && query.containsKey("acl")) {
			xml(exchange, 200, "<AccessControlPolicy><Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner>"
					+ "<AccessControlList><Grant>private</Grant></AccessControlList></AccessControlPolicy>");
		} else if (key.isEmpty() && method.equals("GET")) {
			list(exchange, parts[0], bucket, query);
		} else if (method.equals("PUT")) {
			String copySource = exchange.getRequestHeaders().getFirst("x-oss-copy-source");
			if (copySource == null) {
				StoredObject object = store(bucket, key, exchange.getRequestBody().readAllBytes());
				exchange.getResponseHeaders().set("ETag", "\"" + object.etag() + "\"");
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
			xml(exchange, 200, "<CopyObjectResult><ETag>\"" + object.etag() + "\"</ETag><LastModified>"
					+ ISO.format(object.lastModified()) + "</LastModified></CopyObjectResult>");
		} else if (method.equals("DELETE")) {
			bucket.remove(key);
			exchange.sendResponseHeaders(204, -1);
		} else {
			// Every method other than PUT, DELETE and HEAD, POST included, is answered as a plain
			// read of the object, so the multipart and append uploads that real OSS accepts are
			// not supported.
			StoredObject object = bucket.get(key);
			if (object == null) {
				reply(exchange, 404, "NoSuchKey", "The specified key does not exist.");
				return;
			}
			exchange.getResponseHeaders().set("ETag", "\"" + object.etag() + "\"");
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(object.lastModified().atOffset(ZoneOffset.UTC)));
			// Content-Type is always application/octet-stream and no x-oss-meta- headers come
			// back, while real OSS returns the type and user metadata given at upload.
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			if (method.equals("HEAD")) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data().length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				// The whole object is sent with 200 and any Range header is ignored, unlike real
				// OSS, which answers a valid range request with 206 and only those bytes.
				send(exchange, 200, object.data());
			}
		}
	}

	static StoredObject store(TreeMap<String, StoredObject> bucket, String key, byte[] data) throws Exception {
		String etag = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data));
		StoredObject object = new StoredObject(data, Instant.now(), etag);
		bucket.put(key, object);
		return object;
	}

	/** 按prefix、delimiter、marker、max-keys列出对象和公共前缀 */
	static void list(HttpExchange exchange, String name, TreeMap<String, StoredObject> bucket, Map<String, String> query) throws IOException {
		String prefix = query.getOrDefault("prefix", "");
		String delimiter = query.getOrDefault("delimiter", "");
		String marker = query.getOrDefault("marker", "");
		int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "100"));
		StringBuilder contents = new StringBuilder();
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
				contents.append("<Contents><Key>").append(escape(key)).append("</Key><LastModified>").append(ISO.format(object.lastModified()))
						.append("</LastModified><ETag>\"").append(object.etag()).append("\"</ETag><Type>Normal</Type><Size>").append(object.data().length)
						.append("</Size><StorageClass>Standard</StorageClass><Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner></Contents>");
				last = key;
			}
		}
		StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(name).append("</Name><Prefix>").append(escape(prefix))
				.append("</Prefix><Marker>").append(escape(marker)).append("</Marker><MaxKeys>").append(maxKeys).append("</MaxKeys><Delimiter>")
				.append(escape(delimiter)).append("</Delimiter><IsTruncated>").append(truncated).append("</IsTruncated>");
		if (truncated) {
			xml.append("<NextMarker>").append(escape(last)).append("</NextMarker>");
		}
		xml.append(contents);
		for (String common : prefixes) {
			xml.append("<CommonPrefixes><Prefix>").append(escape(common)).append("</Prefix></CommonPrefixes>");
		}
		xml(exchange, 200, xml.append("</ListBucketResult>").toString());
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

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void reply(HttpExchange exchange, int status, String code, String message) throws IOException {
		xml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>stub</RequestId><HostId>localhost</HostId></Error>");
	}

	static void xml(HttpExchange exchange, int status, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("x-oss-request-id", "stub");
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
