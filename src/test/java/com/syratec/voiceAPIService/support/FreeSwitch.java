package com.syratec.voiceAPIService.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The FreeSWITCH stand-in of stubs/, started once for all tests on the port that
 * conf/voiceAPIService.properties names. The first address is the farm's media server.
 */
public final class FreeSwitch {

	/** The media servers, from -Dfs.addresses (default 127.0.0.11 and 127.0.0.12). */
	public static final List<String> ADDRESSES = Arrays
			.asList(System.getProperty("fs.addresses", "127.0.0.11,127.0.0.12").split(","));

	private static final int PORT = 8088;
	private static final HttpClient http = HttpClient.newHttpClient();
	private static Process process;

	private FreeSwitch() {
	}

	public static synchronized void start() throws IOException {
		if (process != null) {
			return;
		}
		List<String> command = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/FreeSwitchStandIn.java", "--port", String.valueOf(PORT)));
		command.addAll(ADDRESSES);
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IOException("The FreeSWITCH stand-in did not start: " + line);
		}
	}

	/** Sends an API command as FreeSWITCH's own dialplan or a person would, and returns the reply. */
	public static String api(String address, String command) throws Exception {
		String[] parts = command.split(" ", 2);
		String args = parts.length > 1 ? URLEncoder.encode(parts[1], StandardCharsets.UTF_8).replace("+", "%20") : "";
		return request(address, "/webapi/" + parts[0] + "?" + args, "GET");
	}

	/** Creates a parked channel with this uuid, as an inbound call would. */
	public static void channel(String address, String uuid) throws Exception {
		api(address, "originate {origination_uuid=" + uuid + "}sofia/sipinterface/caller@127.0.0.1 &park()");
	}

	/** The commands this media server received since the last clear, one a line. */
	public static List<String> log(String address) throws Exception {
		String log = request(address, "/log", "GET");
		return log.isEmpty() ? List.of() : Arrays.asList(log.split("\n"));
	}

	public static void clearLog(String address) throws Exception {
		request(address, "/log", "DELETE");
	}

	private static String request(String address, String path, String method) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + address + ":" + PORT + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).build();
		return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
}
