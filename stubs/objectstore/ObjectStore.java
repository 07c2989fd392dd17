// Stand-in for the object stores the plug-in talks to, a MinIO server and Aliyun OSS, neither of which can be had
// here: keeps objects in a folder (one sub-folder a bucket) and answers minio-java 3 and aliyun-sdk-oss path-style,
// and OSS's PostObject with its callback, signed by its own RSA key as OSS signs it. It checks no signatures.
// Run: java objectstore.ObjectStore PORT FOLDER
package objectstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.Executors;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONObject;

public class ObjectStore {
	private static final String PUBLIC_KEY_PATH = "/_pubkey";
	private final Path root;
	private final HttpServer server;
	private final KeyPair keys;

	public static void main(String[] args) throws Exception {
		new ObjectStore(Integer.parseInt(args[0]), Paths.get(args[1]));
	}

	public ObjectStore(int port, Path root) throws Exception {
		this.root = root;
		Files.createDirectories(root);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		// a callback's receiver fetches the public key while the upload still waits for its answer
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals(PUBLIC_KEY_PATH)) {
				String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
						+ "\n-----END PUBLIC KEY-----\n";
				send(ex, 200, pem.getBytes(StandardCharsets.US_ASCII));
				return;
			}
			String[] parts = path.substring(1).split("/", 2);
			Path bucket = root.resolve(parts[0]);
			Path object = parts.length > 1 && !parts[1].isEmpty() ? bucket.resolve(parts[1]) : null;
			String method = ex.getRequestMethod();
			// Every POST is treated as an OSS PostObject, whatever its query. S3 and MinIO also
			// use POST for multi-object delete (?delete) and to start and complete multipart
			// uploads (?uploads, ?uploadId), which this stub does not answer.
			if (method.equals("POST")) {
				postObject(ex, parts[0], bucket);
			} else if (object == null) {
				bucket(ex, method, bucket);
			} else if (method.equals("PUT")) {
				byte[] data = ex.getRequestBody().readAllBytes();
				String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
				if (encoding != null && encoding.contains("aws-chunked")) {
					data = decodeAwsChunked(data);
				}
				Files.createDirectories(object.getParent());
				Files.write(object, data);
				ex.getResponseHeaders().add("ETag", etag(data));
				send(ex, 200, new byte[0]);
			} else if (!Files.isRegularFile(object)) {
				error(ex, 404, "NoSuchKey", path);
			} else if (method.equals("DELETE")) {
				Files.delete(object);
				send(ex, 204, null);
			} else {
				byte[] data = Files.readAllBytes(object);
				ex.getResponseHeaders().add("ETag", etag(data));
				// Last-Modified is one fixed date for every object, not the time the object was
				// written as S3 reports it.
				ex.getResponseHeaders().add("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
				ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
				if (method.equals("HEAD")) {
					ex.getResponseHeaders().add("Content-Length", String.valueOf(data.length));
					send(ex, 200, null);
				} else {
					// The Range header is ignored and the whole object is always sent with 200,
					// whereas S3 answers a ranged GET with 206 and only the requested bytes.
					send(ex, 200, data);
				}
			}
		} catch (Exception e) {
			error(ex, 500, "InternalError", e.toString());
		} finally {
			ex.close();
		}
	}

	private void bucket(HttpExchange ex, String method, Path bucket) throws IOException {
		if (method.equals("PUT")) {
			Files.createDirectories(bucket);
			send(ex, 200, new byte[0]);
		} else if (method.equals("GET")) {
			// Any GET on a bucket gets the location answer, as for ?location. S3 would list the
			// bucket's objects for a GET without that query, and this stub lists nothing.
			send(ex, 200, "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">us-east-1</LocationConstraint>"
					.getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, Files.isDirectory(bucket) ? 200 : 404, null);
		}
	}

	/** OSS PostObject: the form's file is stored under its key; a callback is made and its answer handed back. */
	private void postObject(HttpExchange ex, String bucketName, Path bucket) throws Exception {
		String key = null, callback = null, status = "204";
		FileItem file = null;
		for (FileItem item : new FileUpload(new DiskFileItemFactory()).parseRequest(context(ex))) {
			if (!item.isFormField()) {
				file = item;
			} else if (item.getFieldName().equals("key")) {
				key = item.getString("UTF-8");
			} else if (item.getFieldName().equals("callback")) {
				callback = item.getString("UTF-8");
			} else if (item.getFieldName().equals("success_action_status")) {
				status = item.getString();
			}
		}
		if (key == null || file == null) {
			error(ex, 400, "InvalidArgument", "the form needs a key and a file");
			return;
		}
		key = key.replace("${filename}", file.getName());
		Path object = bucket.resolve(key);
		Files.createDirectories(object.getParent());
		Files.write(object, file.get());
		if (callback == null) {
			send(ex, Integer.parseInt(status), status.equals("204") ? null : new byte[0]);
			return;
		}
		JSONObject cb = new JSONObject(new String(Base64.getDecoder().decode(callback), StandardCharsets.UTF_8));
		String type = cb.optString("callbackBodyType", "application/x-www-form-urlencoded");
		boolean json = type.equals("application/json");
		String body = cb.getString("callbackBody").replace("${object}", value(key, json))
				.replace("${bucket}", value(bucketName, json)).replace("${mimeType}", value(file.getContentType(), json))
				.replace("${size}", String.valueOf(file.getSize()));
		URI target = URI.create(cb.getString("callbackUrl"));
		String signed = URLDecoder.decode(target.getRawPath(), StandardCharsets.UTF_8)
				+ (target.getRawQuery() == null ? "" : "?" + target.getRawQuery()) + "\n" + body;
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(signed.getBytes(StandardCharsets.UTF_8));
		String keyUrl = "http://127.0.0.1:" + server.getAddress().getPort() + PUBLIC_KEY_PATH;
		HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(target)
				.header("Content-Type", type)
				.header("Authorization", Base64.getEncoder().encodeToString(signature.sign()))
				.header("x-oss-pub-key-url", Base64.getEncoder().encodeToString(keyUrl.getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
		// OSS answers 203 when the callback fails
		ex.getResponseHeaders().add("Content-Type", "application/json");
		send(ex, answer.statusCode() == 200 ? 200 : 203, answer.body());
	}

	private static String value(String text, boolean json) {
		return json ? JSONObject.quote(text) : URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static UploadContext context(HttpExchange ex) {
		return new UploadContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return ex.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength() {
				return (int) contentLength();
			}

			public long contentLength() {
				String length = ex.getRequestHeaders().getFirst("Content-Length");
				return length == null ? -1 : Long.parseLong(length);
			}

			public InputStream getInputStream() {
				return ex.getRequestBody();
			}
		};
	}

	/** The aws-chunked body: "hex-size;chunk-signature=...\r\n", the data, "\r\n", up to a chunk of size 0. */
	static byte[] decodeAwsChunked(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (true) {
			int lineEnd = indexOfCrlf(body, pos);
			String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";")[0].trim(), 16);
			if (size == 0) {
				return out.toByteArray();
			}
			out.write(body, lineEnd + 2, size);
			pos = lineEnd + 2 + size + 2;
		}
	}

	private static int indexOfCrlf(byte[] data, int from) {
		for (int i = from; i < data.length - 1; i++) {
			if (data[i] == '\r' && data[i + 1] == '\n') {
				return i;
			}
		}
		throw new IllegalArgumentException("an aws-chunked header without its end");
	}

	private static String etag(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder("\"");
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.append('"').toString();
	}

	private static void error(HttpExchange ex, int status, String code, String resource) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
				+ "</Message><Resource>" + resource + "</Resource><RequestId>0</RequestId><HostId>objectstore</HostId></Error>";
		ex.getResponseHeaders().add("Content-Type", "application/xml");
		send(ex, status, ex.getRequestMethod().equals("HEAD") ? null : xml.getBytes(StandardCharsets.UTF_8));
	}

	/** A null body sends no body at all (HEAD, 204). */
	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}
