package stubs.beacon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Stand-in for the beacon endpoint of the monitoring server, for local runs and tests: an HTTP
 * server on 127.0.0.1 that decodes and records the beacons it accepts (agent beacons by
 * {@link AgentBeaconDecoder}; further decoders can be added) and answers each with the server
 * configuration of its settings as JSON, or refuses them with the error status its settings name.
 * <p>
 * Settings (properties; defaults in beacon-server.properties on the class path): port (0 = any
 * free port), status (answer code, 200 or e.g. 403/429/503), capture, serverId, maxBeaconSizeKb,
 * sendIntervalSec, selfMonitoring, replay.capture, replay.retentionTimeInMinutes,
 * replay.protocolVersion, replay.selfMonitoring, replay.pixelCopy, replay.colorMasking,
 * replay.compose, print (log each beacon to stdout). Settings may be changed while it runs.
 */
public class BeaconServer {

	private final Properties settings;
	private final List<BeaconDecoder> decoders = new CopyOnWriteArrayList<>();
	private final List<Beacon> beacons = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public BeaconServer(Properties settings) throws IOException {
		this.settings = settings;
		decoders.add(new AgentBeaconDecoder());
		decoders.add(0, new SessionReplayBeaconDecoder());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(settings.getProperty("port", "0"))), 0);
		server.createContext("/", this::handle);
	}

	public static Properties defaultSettings() throws IOException {
		final Properties settings = new Properties();
		try (InputStream in = BeaconServer.class.getResourceAsStream("/beacon-server.properties")) {
			settings.load(in);
		}
		return settings;
	}

	public static void main(String[] args) throws IOException {
		final Properties settings = defaultSettings();
		if (args.length > 0) {
			try (InputStream in = new FileInputStream(args[0])) {
				settings.load(in);
			}
		}
		settings.setProperty("print", "true");
		final BeaconServer beaconServer = new BeaconServer(settings);
		beaconServer.start();
		System.out.println("beacon server listening on " + beaconServer.getBeaconUrl());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void addDecoder(BeaconDecoder decoder) {
		decoders.add(0, decoder);
	}

	public Properties settings() {
		return settings;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBeaconUrl() {
		return "http://127.0.0.1:" + getPort() + "/mbeacon";
	}

	public List<Beacon> getBeacons() {
		return new ArrayList<>(beacons);
	}

	/**
	 * @return all records of the received beacons that match, waiting up to timeoutMs for a first one
	 */
	public List<Map<String, String>> awaitRecords(Predicate<Map<String, String>> filter, long timeoutMs)
			throws InterruptedException {
		final long end = System.currentTimeMillis() + timeoutMs;
		final List<Map<String, String>> found = new ArrayList<>();
		do {
			for (Beacon beacon : beacons) {
				for (Map<String, String> record : beacon.records) {
					if (filter.test(record)) {
						found.add(record);
					}
				}
			}
			if (!found.isEmpty()) {
				break;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			final Map<String, String> query = AgentBeaconDecoder.parseQuery(exchange.getRequestURI().getRawQuery());
			final byte[] body = exchange.getRequestBody().readAllBytes();
			final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			final int status = Integer.parseInt(settings.getProperty("status", "200"));
			for (BeaconDecoder decoder : decoders) {
				if (status == 200 && decoder.accepts(query, contentType)) {
					final Beacon beacon = decoder.decode(query, body);
					beacons.add(beacon);
					if (Boolean.parseBoolean(settings.getProperty("print", "false"))) {
						System.out.println(beacon);
					}
					break;
				}
			}
			final byte[] answer = (status == 200 ? configurationJson() : "{\"status\":" + status + "}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}

	private String configurationJson() {
		return "{\"capture\":" + bool("capture")
				+ ",\"serverId\":" + integer("serverId")
				+ ",\"maxBeaconSizeKb\":" + integer("maxBeaconSizeKb")
				+ ",\"sendIntervalSec\":" + integer("sendIntervalSec")
				+ ",\"selfMonitoring\":" + bool("selfMonitoring")
				+ ",\"replay\":{\"capture\":" + bool("replay.capture")
				+ ",\"retentionTimeInMinutes\":" + integer("replay.retentionTimeInMinutes")
				+ ",\"protocolVersion\":" + integer("replay.protocolVersion")
				+ ",\"selfMonitoring\":" + integer("replay.selfMonitoring")
				+ ",\"pixelCopy\":" + bool("replay.pixelCopy")
				+ ",\"colorMasking\":" + bool("replay.colorMasking")
				+ ",\"compose\":" + bool("replay.compose") + "}}";
	}

	private boolean bool(String key) {
		return Boolean.parseBoolean(settings.getProperty(key, "false"));
	}

	private int integer(String key) {
		return Integer.parseInt(settings.getProperty(key, "0").trim());
	}
}
