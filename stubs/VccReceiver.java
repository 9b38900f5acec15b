// VccReceiver: a plain receiver standing in for the customer's VCC web app (the target of the service's
// "PUT <vccUrl><restUrl>" hangup relay in EventsController). It is NOT the VCC: it records every request
// and answers 200 "OK".
// Start (plain JDK 17, no dependencies):  java stubs/VccReceiver.java --port 9090 127.0.0.1
// GET /log lists the requests received, one a line: "<METHOD> <path?query> <body>" (CR/LF in the body shown
// as \r \n); DELETE /log clears it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class VccReceiver {
    static final List<String> log = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = 9090;
        String address = "127.0.0.1";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else address = args[i];
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.createContext("/", VccReceiver::handle);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        System.out.println("VccReceiver (not the VCC) listening on " + address + " port " + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), target = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String out = "OK";
            synchronized (log) {
                if (target.equals("/log") && method.equals("GET")) {
                    out = log.isEmpty() ? "" : String.join("\n", log) + "\n";
                } else if (target.equals("/log") && method.equals("DELETE")) {
                    log.clear();
                } else {
                    if (query != null) target += "?" + query;
                    log.add(method + " " + target + " " + body.replace("\r", "\\r").replace("\n", "\\n"));
                }
            }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }
}
