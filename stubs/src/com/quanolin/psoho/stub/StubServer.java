/*
 * The server stand-in (stubs/): a stand-in for the app's own server, which cannot be had (its hosts
 * in AppUtils are placeholders). Not app code; used by the tests and the launcher only.
 * Written from the app's callers: HTTPS on 127.0.0.1, POST keystr + actionstr,
 * replies Base64 of gzip.
 */
package com.quanolin.psoho.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Start with {@link #start(Path)} (data = stubs/data; state in a fresh temp folder) or
 * {@link #start(Path, Path, Object)} (state kept in stateDir across runs; appContext is handed to the
 * app's hashing code). Point the app's server setting at {@link #baseUrl()} and make the client trust
 * the stand-in's certificate with {@link #trustManager()} / {@link #clientSocketFactory()}, e.g.
 * {@code HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory())}.
 */
public final class StubServer {

	private final HttpsServer server;
	private final ExecutorService pool;
	private final StubStore store;
	private final X509TrustManager trustManager;
	private final SSLContext clientContext;
	private final X509Certificate certificate;

	private StubServer(StubStore store, KeyStore keys, char[] password) throws Exception {
		this.store = store;
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, new SecureRandom());

		certificate = (X509Certificate) keys.getCertificate("stub");
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null, null);
		trust.setCertificateEntry("stub", certificate);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		X509TrustManager tm = null;
		for (TrustManager t : tmf.getTrustManagers()) {
			if (t instanceof X509TrustManager) {
				tm = (X509TrustManager) t;
			}
		}
		trustManager = tm;
		clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "psoho-stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.start();
	}

	/** Seed data from dataDir (stubs/data); state in a new temp folder; hashing called with a null context. */
	public static StubServer start(Path dataDir) throws Exception {
		return start(dataDir, Files.createTempDirectory("psoho-stub-state"), null);
	}

	/**
	 * Seed data from dataDir; state in stateDir (seeded on first use, kept afterwards). The schema
	 * script is the main code's src/main/assets/androiddb.xml (dataDir = &lt;project&gt;/stubs/data).
	 */
	public static StubServer start(Path dataDir, Path stateDir, Object appContext) throws Exception {
		Path data = dataDir.toAbsolutePath().normalize();
		Path schema = data.getParent().getParent().resolve("src/main/assets/androiddb.xml");
		StubStore store = new StubStore(data, stateDir.toAbsolutePath().normalize(), schema, appContext);
		char[] password = new char[24];
		SecureRandom r = new SecureRandom();
		for (int i = 0; i < password.length; i++) {
			password[i] = (char) ('a' + r.nextInt(26));
		}
		return new StubServer(store, selfSignedKeyStore(password), password);
	}

	/** A key pair and certificate for 127.0.0.1, made now with the JDK's keytool in a temp keystore. */
	private static KeyStore selfSignedKeyStore(char[] password) throws Exception {
		Path dir = Files.createTempDirectory("psoho-stub-tls");
		Path file = dir.resolve("stub.p12");
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		List<String> cmd = new ArrayList<>(List.of(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "7", "-dname", "CN=127.0.0.1, OU=server stand-in, O=psoho tests", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
				"-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", new String(password), "-keypass", new String(password), "-noprompt"));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new IllegalStateException("keytool failed: " + out);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			ks.load(in, password);
		}
		try (Stream<Path> s = Files.walk(dir)) {
			s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
		}
		return ks;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The URL the app posts to (its test URL is https://127.0.0.1:port/test.html, derived by the app). */
	public String baseUrl() {
		return "https://127.0.0.1:" + port() + "/app/endpoint.aspx";
	}

	public X509Certificate certificate() {
		return certificate;
	}

	public X509TrustManager trustManager() {
		return trustManager;
	}

	/** An SSLContext that trusts the stand-in's certificate (only). */
	public SSLContext clientSslContext() {
		return clientContext;
	}

	public SSLSocketFactory clientSocketFactory() {
		return clientContext.getSocketFactory();
	}

	/** The folder holding the stand-in's current data (see StubStore). */
	public Path stateDir() {
		return store.stateDir();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if (path.equals("/test.html") && (method.equals("HEAD") || method.equals("GET"))) {
				byte[] body = "OK".getBytes(StandardCharsets.US_ASCII);
				ex.getResponseHeaders().set("Content-Type", "text/html");
				if (method.equals("HEAD")) {
					ex.sendResponseHeaders(200, -1);
				} else {
					ex.sendResponseHeaders(200, body.length);
					ex.getResponseBody().write(body);
				}
				return;
			}
			if (!method.equals("POST")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
			String text = decodeRequest(form.getOrDefault("actionstr", ""));
			byte[] reply = answer(form.getOrDefault("keystr", ""), text);
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = encodeReply(reply).getBytes(StandardCharsets.US_ASCII);
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** actionstr as the app makes it: Base64 URL_SAFE (with line breaks) of gzip of the UTF-8 text. */
	static String decodeRequest(String actionstr) throws IOException {
		String std = actionstr.replace('-', '+').replace('_', '/');
		byte[] gz = Base64.getMimeDecoder().decode(std);
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A reply as the app reads it: Base64 of gzip of the bytes. */
	static String encodeReply(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (OutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(data);
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	private static final Pattern TOKEN = Pattern.compile("<(key|str)>(.*?)</\\1>", Pattern.DOTALL);

	/** The request text: lines of &lt;key&gt;NAME&lt;/key&gt; and &lt;str&gt;VALUE&lt;/str&gt;; the first key is the action. */
	private byte[] answer(String serverKey, String text) throws Exception {
		Map<String, String> values = new LinkedHashMap<>();
		String action = null;
		String key = null;
		Matcher m = TOKEN.matcher(text);
		while (m.find()) {
			if (m.group(1).equals("key")) {
				key = m.group(2).trim();
				if (action == null) {
					action = key;
				}
			} else if (key != null && !values.containsKey(key)) {
				values.put(key, m.group(2));
			}
		}
		if (action == null) {
			return utf8("Error: empty request");
		}
		String v = values.getOrDefault(action, "");
		switch (action) {
		case "serverstatus":
			return utf8(store.serverStatus());
		case "filename":
			return utf8(store.receivePart(v, values.getOrDefault("lastfile", "0"), values.getOrDefault("comparam", "")));
		case "filestatus":
			return utf8(store.fileStatus(v));
		case "fileget":
			return store.fileGet(v);
		case "syncack":
			return utf8(store.syncAck(v));
		case "colors":
			return utf8(store.colors(v.length() > 0 ? v : serverKey));
		case "quickcomms":
			return utf8(store.quickComms(field(v, "device"), msg(v)));
		case "chgpw":
			return utf8(store.resetPassword(field(v, "device"), msg(v)));
		case "chkpw":
			return utf8(store.checkPassword(field(v, "device"), msg(v)));
		case "updatepw":
			return utf8(store.updatePassword(field(v, "device"), msg(v)));
		case "softlock":
			return utf8(store.softLock(field(v, "device"), msg(v)));
		case "webcall":
			return utf8(store.webCall(v));
		case "actionalert":
		case "erralert":
			return utf8(store.alert(action, v));
		case "smspayload":
			return utf8(store.smsPayload(msg(v)));
		case "smsack":
			return utf8(store.smsAck(msg(v)));
		default:
			return utf8("Error: unknown action " + action);
		}
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** The text after ", msg: " ("device: &lt;id&gt;, msg: &lt;text&gt;"). */
	private static String msg(String v) {
		int i = v.indexOf(", msg: ");
		return i < 0 ? v : v.substring(i + ", msg: ".length());
	}

	private static String field(String v, String name) {
		Matcher m = Pattern.compile("(?:^|, )" + name + ": ([^,]*)").matcher(v);
		return m.find() ? m.group(1) : "";
	}

	/** Makes every HttpsURLConnection of this JVM trust the stand-in (for a launcher or test). */
	public void installAsDefault() {
		HttpsURLConnection.setDefaultSSLSocketFactory(clientSocketFactory());
	}
}
