package com.syratec.voiceAPIService.support;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * Records the requests another party gets from the service (another region's front end, the
 * customer's VCC) as "METHOD uri body", and answers each with the given body.
 */
public class HttpRecorder implements AutoCloseable {

	public final List<String> received = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public HttpRecorder(String address, int port, String answer) throws IOException {
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/** http://address:port of the recorder */
	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
