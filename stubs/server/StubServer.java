/*
 * Stand-in for the API servers whose URLs the app names, on loopback (stubs/hosts points their
 * names at 127.0.0.1; stub.p12 is the self-signed certificate for them):
 *   https://api.workouts.example/index.json?exfilter=TOOL  the exercise catalogue (data/index.json),
 *       only the exercises whose "tools" name TOOL; HTTP Basic auth; If-Modified-Since gives 304
 *       when the data file is not newer, else 200 with Last-Modified.
 *   https://api.appcatalog.example/apps.json?store=S       the app catalogue (data/apps.json),
 *       only the entries with a store listing for S, each with only its listings for S.
 *   http://m1.api-host.example/resources/KEY               data/resources/KEY.png (exercise thumbnail)
 *   http://m1.api-host.example/resources/KEY/thumbnail/WxH data/resources/KEY.png (app icon)
 *   http://m1.api-host.example/videos/ID                   data/videos/ID.mp4
 * The data files hold one entry per line, so filtering keeps or drops whole lines.
 *
 * Run from the project's root: java stubs/server/StubServer.java (JDK 17; ports 80 and 443 need
 * root). Prints "ready" once both ports listen and exits when its stdin closes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	static final Path DATA = Path.of("stubs/server/data");
	static final char[] KEY_PASSWORD = "stubstub".toCharArray();
	// R.string.api_user and R.string.api_password, which DownloaderFragment's Authenticator gives.
	static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("bosu-app:API_PASSWORD".getBytes(StandardCharsets.UTF_8));
	static final Pattern RESOURCE = Pattern.compile("/resources/([\\w-]+)(/thumbnail/\\d+x\\d+)?");
	static final Pattern VIDEO = Pattern.compile("/videos/(\\d+)");

	public static void main(String[] args) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/server/stub.p12")) {
			ks.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", StubServer::api);
		https.setExecutor(Executors.newCachedThreadPool());
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", StubServer::media);
		http.setExecutor(Executors.newCachedThreadPool());
		https.start();
		http.start();
		System.out.println("ready");
		System.out.flush();

		while (System.in.read() != -1) {
		}
		System.exit(0);
	}

	static void api(HttpExchange ex) throws IOException {
		String host = host(ex);
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		if (host.equals("api.workouts.example") && path.equals("/index.json")) {
			if (!AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"workouts\"");
				send(ex, 401, null, null);
				return;
			}
			Path file = DATA.resolve("index.json");
			long modified = Files.getLastModifiedTime(file).toMillis() / 1000;
			String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
			if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= modified) {
				send(ex, 304, null, null);
				return;
			}
			ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(modified).atZone(ZoneOffset.UTC)));
			String tool = param(query, "exfilter");
			Pattern tagged = Pattern.compile("\"tools\":\\s*\\[[^\\]]*\"" + Pattern.quote(tool) + "\"");
			send(ex, 200, "application/json", ("{\"exercises\": [\n" + lines(file, tagged) + "\n]}\n").getBytes(StandardCharsets.UTF_8));
		} else if (host.equals("api.appcatalog.example") && path.equals("/apps.json")) {
			String store = Pattern.quote(param(query, "store"));
			Pattern listed = Pattern.compile("\"store\":\\s*\"" + store + "\"");
			// Drops each listing for another store with its comma, then a comma left before "]".
			String apps = lines(DATA.resolve("apps.json"), listed)
					.replaceAll("\\{\"store\":\\s*\"(?!" + store + "\")[^{}]*\\}(,\\s*)?", "").replaceAll(",\\s*\\]", "]");
			send(ex, 200, "application/json", ("[\n" + apps + "\n]\n").getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, null, null);
		}
	}

	static void media(HttpExchange ex) throws IOException {
		Matcher resource = RESOURCE.matcher(ex.getRequestURI().getPath());
		Matcher video = VIDEO.matcher(ex.getRequestURI().getPath());
		boolean media = host(ex).equals("m1.api-host.example");
		Path file = null;
		if (media && resource.matches()) {
			file = DATA.resolve("resources/" + resource.group(1) + ".png");
		} else if (media && video.matches()) {
			file = DATA.resolve("videos/" + video.group(1) + ".mp4");
		}
		if (file == null || !Files.isRegularFile(file)) {
			send(ex, 404, null, null);
		} else {
			send(ex, 200, file.toString().endsWith(".png") ? "image/png" : "video/mp4", Files.readAllBytes(file));
		}
	}

	/** The data file's entry lines that match, joined as JSON array elements. */
	static String lines(Path file, Pattern keep) throws IOException {
		List<String> kept = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.strip();
			if (line.startsWith("{\"id\"") && keep.matcher(line).find()) {
				kept.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
			}
		}
		return String.join(",\n", kept);
	}

	static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return "";
	}

	static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host.replaceFirst(":\\d+$", "");
	}

	/** Sends the status with the body and its Content-Length, or with no body when body is null. */
	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
